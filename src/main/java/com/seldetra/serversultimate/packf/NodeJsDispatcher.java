/*
 * Forwards start, stop, restart and running queries to a NodeJsServer, but only when the
 * configured server type is "nodejs1". For any other type no server is built and every method
 * returns false.
 */
package com.seldetra.serversultimate.packf;

import android.content.Context;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

public class NodeJsDispatcher {

    public NodeJsServer nodeServer;

    public Context context;
    public DataSaveServers servers;
    public DataSaveSettings settings;

    public NodeJsDispatcher(Context context, DataSaveSettings settings, DataSaveServers servers) {
        super();

        this.context = context;
        this.servers = servers;
        this.settings = settings;

        // nodeServer stays null for other types, and each method below tests the same type string
        // before touching it, so those checks have to match this one.
        if (this.servers.general_servertype.equals("nodejs1")) {
            nodeServer = new NodeJsServer(this.context, this.settings, this.servers);
        }
    }

    public boolean isRunning() {
        if (servers.general_servertype.equals("nodejs1")) {
            return nodeServer.isRunning();
        }

        return false;
    }

    public boolean restartServer() {
        if (servers.general_servertype.equals("nodejs1")) {
            return nodeServer.restartServer();
        }

        return false;
    }

    public boolean startServer() {
        if (servers.general_servertype.equals("nodejs1")) {
            return nodeServer.startServer();
        }

        return false;
    }

    public boolean stopServer() {
        if (servers.general_servertype.equals("nodejs1")) {
            return nodeServer.stopServer();
        }

        return false;
    }
}
