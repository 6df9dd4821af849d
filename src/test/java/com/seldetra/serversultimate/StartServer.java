package com.seldetra.serversultimate;

import static com.seldetra.serversultimate.packf.ServerTestSupport.servers;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/*
 * The start, with Robolectric as the host: sends serviceAll the "start" intent for the script path
 * given on the command line (made from the sample when it does not exist), streams the log, and on
 * Enter fires the notification's Close action. See the README for the command.
 */

@RunWith(RobolectricTestRunner.class)
public class StartServer {

    /**
     * args[0] is the script path. It is made absolute and passed through the "script" property,
     * which the test reads.
     */
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("script", new File(args[0]).getAbsolutePath());
        // Runs the run test through JUnit, so Robolectric sets up the Android environment first.
        JUnitCore.main(StartServer.class.getName());
    }

    /** The "start" intent that the host sends serviceAll for a script. */
    static Intent startIntent(String script) {
        return new Intent(RuntimeEnvironment.getApplication(), serviceAll.class)
                .putExtra("type", "server")
                .putExtra("what", "start")
                .putExtra("settings", new DataSaveSettings())
                .putExtra("servers", servers(script));
    }

    /** Fires the foreground notification's Close action and hands the intent it sent to the service. */
    static void fireCloseAction(ServiceController<serviceAll> controller) throws Exception {
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        // actions[0] is the Close action, as serviceAllTest checks.
        notification.actions[0].actionIntent.send();
        // Under Robolectric the action only queues a start intent, so it is delivered by hand as
        // start id 2.
        controller.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // create and then startCommand with start id 1 deliver the start intent the way the system
        // would.
        ServiceController<serviceAll> controller = Robolectric.buildService(serviceAll.class, startIntent(System.getProperty("script"))).create().startCommand(0, 1);

        System.out.println("Press Enter to close the server.");
        // Blocks until Enter while the server keeps running.
        System.in.read();

        fireCloseAction(controller);
    }
}
