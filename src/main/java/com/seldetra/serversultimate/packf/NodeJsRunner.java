package com.seldetra.serversultimate.packf;

import android.content.Context;

import com.seldetra.serversultimate.library.dataserializable.DataOther;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

/*
 * The device's side of a Node.js server: where its shell tools are, and each step of its life.
 */

public class NodeJsRunner {

    ServerLogger logger;

    /**
     * Only the logger is kept. Context, settings and servers are not used here.
     */
    public NodeJsRunner(Context context, DataSaveSettings settings, DataSaveServers servers, ServerLogger logger) {
        super();
        this.logger = logger;
    }

    /**
     * A new DataOther each call, so its empty path makes the tools run by name.
     */
    public DataOther getDataOther() {
        // The shell tools are found on PATH here.
        return new DataOther();
    }

    /**
     * The lifecycle hooks only log, and NodeJsDispatcherTest reads these lines.
     */
    public void onServerStarting() {
        logger.logInfo("Server starting.", null);
    }

    public void onServerStarted() {
        logger.logInfo("Server started.", null);
    }

    public void onServerStopping() {
        logger.logInfo("Server stopping.", null);
    }

    /**
     * NodeJsDispatcherTest counts "Server stopped." in the log, once per restart.
     */
    public void onServerStopped() {
        logger.logInfo("Server stopped.", null);
    }
}
