package com.seldetra.serversultimate.library.dataserializable;

/**
 * Static values shared across the app. None is final, so any of them can be reassigned at run
 * time.
 */
public class DataStatic {

    // The marker file written beside the extracted Node.js data; a new name makes NodeJsServer
    // extract the data again.
    public static String _version_nodejs = "version_nodejs_1";
}
