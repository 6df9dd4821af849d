/*
 * Sends a server's messages to Android's log under the tag given at construction: info and status
 * lines at info level, and errors and failures at error level; the tests read them back by tag.
 */
package com.seldetra.serversultimate.packf;

import android.content.Context;
import android.util.Log;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

/*
 * Writes a server's messages to the log under its tag; errors and failures as errors.
 */

public class ServerLogger {

    public boolean restarting = false;
    String tag;

    public ServerLogger(Context context, DataSaveSettings settings, DataSaveServers servers, String tag) {
        super();
        this.tag = tag;
    }

    public void logInfo(String msg, String toast) {
        Log.i(tag, msg);
    }

    public void logError(String msg, String toast) {
        Log.e(tag, msg);
    }

    public void logFailure(String msg, String toast) {
        Log.e(tag, msg);
    }

    /**
     * Only msg is logged; status does not reach the log.
     */
    public void updateStatus(String msg, String status) {
        Log.i(tag, msg);
    }
}
