/*
 * Drives NodeJsDispatcher under Robolectric against a real Node.js process and judges it by what
 * port 8080 answers and by the lines logged under the server's tag. Each test builds its settings
 * with ServerTestSupport.servers, starts through start(), and then polls, because the server's
 * work runs on its own thread. All tests share port 8080, so the @After method stops a running
 * server, waits until the port goes quiet and joins the server thread before the next test.
 */
package com.seldetra.serversultimate.packf;

import static com.seldetra.serversultimate.packf.ServerTestSupport.logs;
import static com.seldetra.serversultimate.packf.ServerTestSupport.servers;
import static com.seldetra.serversultimate.packf.ServerTestSupport.waitForLogs;
import static com.seldetra.serversultimate.packf.ServerTestSupport.waitForServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NodeJsDispatcherTest {

    /**
     * A fresh folder per test, so newScript names a file that does not exist yet.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    NodeJsDispatcher dispatcher;

    void start(DataSaveServers servers) {
        dispatcher = new NodeJsDispatcher(RuntimeEnvironment.getApplication(), new DataSaveSettings(), servers);
        dispatcher.startServer();
    }

    String newScript() {
        return folder.getRoot() + "/scripts/server.js";
    }

    @After
    public void stopServer() throws Exception {
        if (dispatcher != null && dispatcher.isRunning()) {
            dispatcher.stopServer();
            waitForServer(false);
        }
        // The run's worker logs its last lines up to a second after a stop; they belong to this test.
        if (dispatcher != null)
            dispatcher.nodeServer.serverThread.join();
    }

    @Test
    public void startExtractsTheDataAndServesANewScript() throws Exception {
        // The script does not exist yet, so after the start it must be on disk and the log must
        // show the Node.js data being copied.
        start(servers(newScript()));

        assertEquals("Hello World", waitForServer(true));
        assertEquals(1, waitForLogs("Server listening on port 8080", 1).size());
        assertTrue(logs(0).contains("Copying Node.js data."));
        assertTrue(new File(newScript()).exists());
        assertTrue(dispatcher.isRunning());
    }

    @Test
    public void stopEndsTheProcess() throws Exception {
        start(servers(newScript()));
        // Waiting for the PID line makes the stop come after the process has started.
        assertEquals(1, waitForLogs("Got PID", 1).size());

        dispatcher.stopServer();

        assertFalse(dispatcher.isRunning());
        assertNull(waitForServer(false));
    }

    @Test
    public void restartServesFromANewProcessWithoutExtractingAgain() throws Exception {
        start(servers(newScript()));
        assertEquals(1, waitForLogs("Got PID", 1).size());

        dispatcher.restartServer();

        // A restart logs one stop, starts a second process with another PID and does not copy the
        // data again.
        assertEquals(1, Collections.frequency(logs(0), "Server stopped."));
        List<String> pids = waitForLogs("Got PID", 2);
        assertEquals(2, pids.size());
        assertNotEquals(pids.get(0), pids.get(1));
        assertEquals("Hello World", waitForServer(true));
        assertEquals(1, Collections.frequency(logs(0), "Copying Node.js data."));
    }

    @Test
    public void customStartCommandGetsTheEscapedScriptPath() throws Exception {
        // The space in the folder name checks that %locationscript% is replaced by the escaped
        // path: the expected line has only the two extra arguments after the script, and
        // node-nopie as the process title for type1-nopie-arm.
        File script = new File(folder.getRoot(), "my scripts/args.js");
        script.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(script);
        writer.write("console.log('args ' + process.title + ' ' + process.argv.slice(2).join(' '));\n");
        writer.close();
        DataSaveServers servers = servers(script.getPath());
        servers._nodejs_servertype = "type1-nopie-arm";
        servers._nodejs_customstartcommand_enable = true;
        servers._nodejs_customstartcommand_data = "%locationscript% first second";

        start(servers);

        assertEquals(1, waitForLogs("args node-nopie first second", 1).size());
    }

    @Test
    public void rootStartsThroughSu() throws Exception {
        DataSaveServers servers = servers(newScript());
        servers.general_useroot = true;

        start(servers);

        assertEquals("Hello World", waitForServer(true));
        assertTrue(logs(0).contains("Started Node.js server as root."));
    }

    @Test
    public void emptyScriptLocationIsAnErrorThatStops() throws Exception {
        // A blank location counts as no script: an error-level line is logged and the dispatcher
        // quits instead of running.
        start(servers(" "));

        assertEquals(1, waitForLogs("Quit command", 1).size());
        assertTrue(logs(Log.ERROR).contains("Error, Node.js config not found."));
        assertFalse(dispatcher.isRunning());
    }

    @Test
    public void addressInUseIsAnErrorThatStops() throws Exception {
        // Holding 8080 first makes Node.js fail to listen; finally frees the port for the tests
        // that follow.
        ServerSocket taken = new ServerSocket(8080);
        try {
            start(servers(newScript()));

            assertEquals(1, waitForLogs("Quit command", 1).size());
            assertTrue(logs(Log.ERROR).stream().anyMatch(msg -> msg.contains("address already in use")));
            assertFalse(dispatcher.isRunning());
        } finally {
            taken.close();
        }
    }

    @Test
    public void otherServerTypesGiveFalse() {
        DataSaveServers servers = servers(newScript());
        servers.general_servertype = "apache1";
        // This is a local variable, not the dispatcher field, so the @After method has nothing to
        // stop; a type other than "nodejs1" makes all four calls give false.
        NodeJsDispatcher other = new NodeJsDispatcher(RuntimeEnvironment.getApplication(), new DataSaveSettings(), servers);

        assertFalse(other.startServer());
        assertFalse(other.isRunning());
        assertFalse(other.restartServer());
        assertFalse(other.stopServer());
    }
}
