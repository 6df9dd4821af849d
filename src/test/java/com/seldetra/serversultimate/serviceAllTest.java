/*
 * Runs serviceAll under Robolectric: a start intent from StartServer must show the foreground
 * notification and bring up the server on port 8080, and its Close action must stop both the
 * server and the service; a second test calls the notifier directly. The @After method stops any
 * server left running so port 8080 is free for the next test.
 */
package com.seldetra.serversultimate;

import static com.seldetra.serversultimate.packf.ServerTestSupport.waitForLogs;
import static com.seldetra.serversultimate.packf.ServerTestSupport.waitForServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class serviceAllTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    serviceAll service;

    @After
    public void stopServer() throws Exception {
        if (service != null && service.dispatcher != null && service.dispatcher.isRunning()) {
            service.dispatcher.stopServer();
            waitForServer(false);
        }
    }

    @Test
    public void startShowsTheNotificationAndItsCloseActionStopsAll() throws Exception {
        String script = folder.getRoot() + "/server.js";

        // startCommand with start id 1 delivers the start intent to onStartCommand after onCreate.
        ServiceController<serviceAll> controller = Robolectric.buildService(serviceAll.class, StartServer.startIntent(script)).create().startCommand(0, 1);
        service = controller.get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Node.js Server", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(script, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("com.seldetra.serversultimate.node.jsserver", notification.getChannelId());
        assertEquals("Close", notification.actions[0].title.toString());
        assertEquals("Hello World", waitForServer(true));
        // Waiting for the PID line makes the close come after the process has started.
        assertEquals(1, waitForLogs("Got PID", 1).size());

        // The Close action reaches onStartCommand as start id 2; afterwards no process answers,
        // and the service has left the foreground and stopped itself.
        StartServer.fireCloseAction(controller);

        assertFalse(service.dispatcher.isRunning());
        assertNull(waitForServer(false));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void emptyTextLeavesTheContentUnsetAndVibrateAddsTheDefault() {
        // The service is only created, never started: the notifier exists but dispatcher stays
        // null, so @After has nothing to stop.
        service = Robolectric.buildService(serviceAll.class).create().get();

        service.notifier.addNotification("Title", "", true);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNull(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertTrue((notification.defaults & Notification.DEFAULT_VIBRATE) != 0);
    }
}
