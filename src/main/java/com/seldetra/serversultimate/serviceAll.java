/*
 * Handles each start command by its "what" extra and keeps one NodeJsDispatcher and one
 * ForegroundNotifier between commands: "start" makes a new dispatcher and shows the notification,
 * "restart" and "stop" act on the dispatcher made by the last start, and "stopallexit" ends the
 * whole service.
 */
package com.seldetra.serversultimate;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.packf.ForegroundNotifier;
import com.seldetra.serversultimate.packf.NodeJsDispatcher;
import com.seldetra.serversultimate.packf.PreferenceSetup;

/*
 * The foreground service that runs the server. Intents carry "type" and "what": for type "server",
 * "start" (with "settings" and "servers"), "restart", "stop", and "stopallexit" from the
 * notification's Close action.
 */

public class serviceAll extends Service {

    ForegroundNotifier notifier;
    NodeJsDispatcher dispatcher;

    @Override
    public void onCreate() {
        super.onCreate();
        new PreferenceSetup(this);
        notifier = new ForegroundNotifier(this);
        notifier.randomizeNotificationId();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any other intent is ignored; START_NOT_STICKY keeps the system from recreating the
        // service after its process is killed.
        if (intent == null || !"server".equals(intent.getStringExtra("type")))
            return START_NOT_STICKY;

        String what = intent.getStringExtra("what");
        if ("start".equals(what)) {
            DataSaveServers servers = (DataSaveServers) intent.getSerializableExtra("servers");
            dispatcher = new NodeJsDispatcher(this, (DataSaveSettings) intent.getSerializableExtra("settings"), servers);
            dispatcher.startServer();
            // The notification shows the script path as its text.
            notifier.addNotification(getString(R.string.server_nodejs), servers._nodejs_scriptlocation, false);
        } else if ("restart".equals(what) && dispatcher != null) {
            dispatcher.restartServer();
        } else if ("stop".equals(what) && dispatcher != null) {
            dispatcher.stopServer();
            notifier.stopForegroundService();
        } else if ("stopallexit".equals(what)) {
            // Stops the server only if it is running, then cancels the notification's intents and
            // stops the service, even when nothing was started.
            if (dispatcher != null && dispatcher.isRunning())
                dispatcher.stopServer();
            notifier.cancelPendingIntents();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
