package com.seldetra.serversultimate.library.dataserializable;

/**
 * Holds where the shell tools are. NodeJsRunner.getDataOther gives a fresh default one each call.
 */
public class DataOther {

    // The folder put before the shell tools (ps, grep, kill, killall), escaped and ending in a
    // space; empty means they are found on PATH.
    public String _exec_path_escaped_inclspace = "";
}
