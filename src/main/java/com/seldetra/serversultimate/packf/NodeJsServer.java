/*
 * Runs a Node.js script as a native child process through a shell, optionally as root, and stops
 * it with a shell kill command. startServer launches a server thread that prepares the binaries
 * and the script, builds the command line and hands it to runProcess. runProcess starts its own
 * thread, which opens the shell, looks up the node PID through findPid and relays output to the
 * logger. The threads and stopServer coordinate through the volatile running flag and killCommand:
 * clearing running ends both loops, and killCommand holds either "kill <pid>" or a killall
 * fallback on the binary name. restartServer joins both threads before starting again.
 */
package com.seldetra.serversultimate.packf;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.seldetra.serversultimate.R;
import com.seldetra.serversultimate.library.dataserializable.DataOther;
import com.seldetra.serversultimate.library.dataserializable.DataSaveServers;
import com.seldetra.serversultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.serversultimate.library.dataserializable.DataStatic;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class NodeJsServer {

    public NodeJsRunner runner;
    public ServerLogger logger;
    Thread serverThread, processThread;
    String logTag = "ClassThreadNodejs";
    /**
     * Shared with both worker threads: startServer sets it, stopServer clears it, and both loops
     * poll it.
     */
    volatile boolean running = false;

    public Context context;
    public DataSaveServers servers;
    public DataSaveSettings settings;

    /**
     * Path prefix from DataOther that is placed before kill, ps and grep; it stays empty until the
     * server thread has read it.
     */
    volatile String execPath = "";
    boolean useRoot = true;
    String nodeJsDir = "";

    /**
     * Empty means no PID is known yet. findPid sets it to "kill <pid>", and stopServer or
     * runProcess fall back to killall on binaryName.
     */
    volatile String killCommand = "";

    /**
     * The default "node-pie" is the killall target if stopServer runs before the binary has been
     * chosen.
     */
    volatile String binaryName = "node-pie";

    public NodeJsServer(Context context, DataSaveSettings settings, DataSaveServers servers) {
        super();

        this.context = context;
        this.servers = servers;
        this.settings = settings;

        logger = new ServerLogger(this.context, this.settings, this.servers, logTag);
        runner = new NodeJsRunner(this.context, this.settings, this.servers, logger);

        // Port forwarding also forces root, so the node shell and the kill and ps commands all run
        // through su.
        if (this.servers.general_useroot || this.servers.general_ports_portforwarding) {
            useRoot = true;
        } else {
            useRoot = false;
        }

        // Points to a "nodejs" folder beside the app's files directory. For example, a parent of
        // "/x" gives "/x/nodejs/", with the trailing separator that file names are appended to.
        nodeJsDir = this.context.getFilesDir().getParent() + File.separator + "nodejs" + File.separator;
    }

    public void stopAndLog(String msg, String toast) {
        stopServer();
        logger.logFailure(msg, toast);
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Returns true whether or not the new run comes up, because startServer only launches its
     * thread.
     */
    public boolean restartServer() {
        logger.updateStatus("Restarting server", "restarting");
        logger.restarting = true;
        if (running) {
            stopServer();

            try {
                Thread.sleep(200);
            } catch (Exception e) {
            }
        }
        // Waits for the last run's threads to end, so none of them sees the new run's flag.
        try {
            serverThread.join();
            processThread.join();
        } catch (Exception e) {
        }
        startServer();
        logger.restarting = false;
        logger.updateStatus("Server restarted", "restarted");

        return true;
    }

    /**
     * Returns true as soon as the server thread is started, before any file is prepared or node is
     * launched. Failures show up later through the logger and stopServer.
     */
    public boolean startServer() {
        logger.updateStatus("Starting server", "starting");
        running = true;
        // Cleared so a PID from a previous run is not killed; until findPid fills it, stopServer
        // uses killall.
        killCommand = "";

        serverThread = new Thread(new Runnable() {
            public void run() {

                try {
                    logger.logInfo("Preparing.", null);

                    // An empty or blank script path ends the run before anything is extracted.
                    if (servers._nodejs_scriptlocation.trim().equals("")) {
                        logger.logError("Error, Node.js config not found.", null);
                        stopServer();
                        return;
                    }

                    DataOther others = runner.getDataOther();
                    execPath = others._exec_path_escaped_inclspace;

                    //check if running
                    if (!running)
                        return;

                    // Extraction runs when either the sample script or the version marker file
                    // named by DataStatic._version_nodejs is missing, so a new marker name forces
                    // a fresh copy. The chmod calls make the script and both binaries executable.
                    if (!new File(nodeJsDir + "helloworld.js").exists() || !new File(nodeJsDir + DataStatic._version_nodejs).exists()) {
                        logger.logInfo("Copying Node.js data.", null);
                        ResourceExtractor.extractRaw(context, R.raw.datanodejs, "nodejs", DataStatic._version_nodejs);
                        FileHelper.chmod(nodeJsDir + "helloworld.js", "777");
                        FileHelper.chmod(nodeJsDir + "node-pie", "777");
                        FileHelper.chmod(nodeJsDir + "node-nopie", "777");
                    }

                    // A missing script is seeded with the bundled helloworld.js, and its parent
                    // folders are created first, so the first start has something to run.
                    if (!new File(servers._nodejs_scriptlocation).exists()) {
                        if (!new File(servers._nodejs_scriptlocation).getParentFile().exists()) {
                            new File(servers._nodejs_scriptlocation).getParentFile().mkdirs();
                        }
                        FileHelper.copyFile(new File(nodeJsDir + "helloworld.js"), new File(servers._nodejs_scriptlocation));
                    }

                    String binaryPath;

                    String cmdFull;
                    String cmdPath;
                    String cmdCS = "";

                    // "type1-nopie-arm" and "type2-pie-arm" force a binary, and any other type
                    // decides by API level: API 19 (KitKat) takes node-nopie and API 21 takes
                    // node-pie. binaryName is set to match, so the killall fallback targets the
                    // same executable.
                    if (servers._nodejs_servertype.equals("type1-nopie-arm")) {
                        binaryPath = nodeJsDir + "node-nopie";
                        binaryName = "node-nopie";

                        logger.logInfo("Using no pie.", null);
                    } else if (servers._nodejs_servertype.equals("type2-pie-arm")) {
                        binaryPath = nodeJsDir + "node-pie";
                        binaryName = "node-pie";

                        logger.logInfo("Using pie.", null);
                    } else {
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                            binaryPath = nodeJsDir + "node-nopie";
                            binaryName = "node-nopie";

                            logger.logInfo("Using no pie.", null);
                        } else {
                            binaryPath = nodeJsDir + "node-pie";
                            binaryName = "node-pie";

                            logger.logInfo("Using pie.", null);
                        }
                    }

                    cmdPath = FileHelper.escapePath(servers._nodejs_scriptlocation);

                    if (servers._nodejs_customstartcommand_enable) {
                        // %locationscript% is replaced by the escaped script path, so the custom
                        // command "--inspect %locationscript%" becomes node-pie --inspect followed
                        // by that path. Without a custom command, the command line is just the
                        // binary and the path.
                        cmdCS = servers._nodejs_customstartcommand_data.replace("%locationscript%", cmdPath);

                        cmdFull = binaryPath + " " + cmdCS;
                    } else {
                        cmdFull = binaryPath + " " + cmdPath;
                    }

                    logger.logInfo("Node.js native loading.", null);

                    String[] exe = new String[]{cmdFull,};
                    // Returns as soon as the process thread is started, so the starting and
                    // started callbacks below fire without waiting for node to print anything.
                    runProcess(exe, useRoot, "Node.js");

                    runner.onServerStarting();
                    runner.onServerStarted();

                    logger.logInfo("Listening for connections.", null);

                    // Keeps this thread alive until running is cleared, either by stopServer or by
                    // runProcess on a fatal line, and then fires the stopping and stopped
                    // callbacks.
                    while (running) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {

                        }
                    }

                    runner.onServerStopping();
                    runner.onServerStopped();

                    if (running)
                        stopServer();
                } catch (Exception e) {
                    // Any exception here, for example from extraction or copying, stops the server
                    // and logs the message.
                    stopAndLog("Error: " + e.getMessage(), "");
                }
            }
        });
        serverThread.start();
        logger.updateStatus("Server started", "started");
        return true;
    }

    public boolean stopServer() {
        logger.updateStatus("Stopping server", "stopping");
        // Cleared first so that both worker loops end even if the kill command fails.
        running = false;

        // Waits 100 ms once for findPid to fill killCommand, then falls back to killing every
        // process with the chosen binary name.
        if (killCommand.equals("")) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }

            if (killCommand.equals(""))
                killCommand = "killall " + binaryName;
        }

        try {
            // A null result from runCommands throws inside this block, and the catch reports it
            // and returns false. Success means no error text and exit code 0.
            ShellCommand scmd = ShellCommand.runCommands(new String[]{execPath + killCommand,}, useRoot, true);
            String errors = scmd.error;
            int exitCode = scmd.exitCode;
            String returned = scmd.output;
            if (errors == null && exitCode == 0) {
                logger.logInfo("Quit command ok, returned: \"" + returned + "\"", "");
            } else {
                logger.logError("Quit command error: \"" + errors + "\" - Exit code: " + exitCode + " - Returned: \"" + returned + "\"", "");
            }
        } catch (Exception e) {
            logger.logError("Quit command error: " + e.getMessage(), "");
            return false;
        }

        logger.updateStatus("Server stopped", "stopped");
        return true;
    }

    /**
     * Writes the command to a shell, then relays its output into the log until running is cleared,
     * and ends the shell.
     */
    public void runProcess(final String[] cmdFull, final boolean root, final String name) throws Exception {
        // processThread is replaced on each call, and restartServer joins only the most recent
        // one.
        processThread = new Thread(new Runnable() {
            public void run() {
                Process process = null;
                try {

                    String[] cmds = new String[]{"sh",};
                    // With root the shell is "su -c sh", so the node binary inherits root.
                    if (root) {
                        logger.logInfo("Started " + name + " server as root.", null);
                        cmds = new String[]{"su", "-c", "sh",};
                    } else {
                        logger.logInfo("Started " + name + " server.", null);
                    }

                    // Stderr is merged into stdout, so the filter below sees error lines from both
                    // node and the shell.
                    process = new ProcessBuilder()
                            .command(cmds)
                            .redirectErrorStream(true)
                            .start();

                    DataOutputStream stdin = new DataOutputStream(
                            process.getOutputStream());

                    for (String line : cmdFull) {
                        stdin.writeBytes(line + "\n");
                    }

                    stdin.writeBytes("exit\n");
                    stdin.flush();

                    // Runs after the command has been written, so the node process may already be
                    // listed. If it fails, killCommand falls back to killall on the binary.
                    if (!findPid()) {
                        killCommand = "killall " + binaryName;
                        logger.logError("Couldn't get process PID. This will only give problems if multiple servers of this type are running.", "");
                    }

                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while (running) {
                        // Polls ready() instead of blocking on readLine, so the loop notices
                        // within 200 ms that running has been cleared.
                        if (reader.ready()) {
                            line = reader.readLine();
                            if (line == null || line.trim().equals(""))
                                continue;
                            // Fatal markers are checked first, so "already in use" stops the
                            // server even though it also appears in the error list. The
                            // "permission denied" match ignores case.
                            if (line.contains("CANNOT LINK EXECUTABLE")
                                    || line.contains("not executable")
                                    || line.contains("Segmentation fault")
                                    || line.contains("Aborting")
                                    || line.contains("already in use")
                                    || line.toLowerCase().contains("permission denied")) {
                                logger.logError(line, null);
                                stopServer();
                                break;
                            } else if (line.contains("can't open")
                                    || line.contains("No such device")
                                    || line.contains("already in use")
                                    || line.toLowerCase().contains("error")
                                    || line.toLowerCase().contains("denied")) {
                                // Non-fatal problems are logged as errors and the run continues.
                                logger.logError(line, null);
                            } else {
                                logger.logInfo(line, null);
                            }
                        } else {
                            try {
                                Thread.sleep(200);
                            } catch (Exception e) {
                            }
                        }
                    }
                } catch (Exception e) {

                    stopAndLog("Error " + name + ": " + e.getMessage(), null);
                } finally {
                    // Destroys the shell when the loop ends, whether through a stop, a fatal line
                    // or an exception.
                    if (process != null)
                        process.destroy();
                }
            }
        });
        processThread.start();
    }

    /**
     * Sets killCommand to "kill <pid>" for the node process and returns true. It returns false
     * when either ps call fails or prints nothing, no PID column is found, or no node line parses.
     */
    public boolean findPid() {
        try {
            // The bracket in "[P]ID" keeps grep from matching its own command line while still
            // matching the ps header. This call allows 16 seconds.
            ShellCommand scmd = ShellCommand.runCommandsTimeout(
                    new String[]{execPath + "ps | " + execPath + "grep [P]ID",}, useRoot, true, 16000);
            String errors = scmd.error;
            int exitCode = scmd.exitCode;
            String returned = scmd.output;

            if (!(errors == null && exitCode == 0)) {
                logger.logError("Executing PID command error 1: \"" + errors + "\" - Exit code: " + exitCode + " - Returned: \"" + returned + "\"", "");
                return false;
            } else if (returned == null || returned.trim().equals("")) {
                return false;
            }

            String[] lines = scmd.output.split("\n");
            int pidIndex = -1;
            int timeIndex = -1;
            String line;
            StringTokenizer st;
            int i = 0;
            int j = 0;

            // Finds column positions from the header line: "USER PID PPID VSIZE RSS WCHAN PC NAME"
            // gives pidIndex 1. timeIndex is recorded, but it only serves to stop the scan early.
            for (j = 0; j < lines.length; j++) {
                line = lines[j].trim();
                st = new StringTokenizer(line, " ", false);
                for (i = 0; i < st.countTokens(); i++) {
                    String s = st.nextToken();
                    if ("PID".equals(s)) {
                        if (pidIndex == -1)
                            pidIndex = i;
                    } else if ("TIME".equals(s)) {
                        if (timeIndex == -1)
                            timeIndex = i;
                    }
                    if ((pidIndex != -1) && (timeIndex != -1))
                        break;
                }
                if ((pidIndex != -1) && (timeIndex != -1))
                    break;
            }
            if (pidIndex == -1)
                return false;

            int pref = -1;

            // The second listing keeps only lines containing "node", using the same bracket trick,
            // with the default 8 second timeout.
            ShellCommand scmd2 = ShellCommand.runCommands(
                    new String[]{execPath + "ps | " + execPath + "grep \"[n]ode\"",}, useRoot, true);
            String errors2 = scmd2.error;
            int exitCode2 = scmd2.exitCode;
            String returned2 = scmd2.output;
            if (!(errors2 == null && exitCode2 == 0)) {
                logger.logError("Executing PID command error 2: \"" + errors2 + "\" - Exit code: " + exitCode2 + " - Returned: \"" + returned2 + "\"", "");
                return false;
            } else if (returned2 == null || returned2.trim().equals("")) {
                return false;
            }

            ArrayList<Integer> nodePids = new ArrayList<Integer>();

            String[] lines2 = scmd2.output.split("\n");
            // Each line takes the token under the PID header, so "u0_a5 4321 ..." with pidIndex 1
            // yields 4321. Lines whose token is not a number are skipped.
            for (String ln : lines2) {
                try {
                    StringTokenizer st2 = new StringTokenizer(ln, " ", false);
                    String column = st2.nextToken();
                    // Skips pidIndex tokens, so column holds the one under the PID header; a
                    // missing token keeps the last one read.
                    for (j = 0; j < pidIndex; j++) {
                        try {
                            column = st2.nextToken();
                        } catch (Exception e) {
                        }
                    }

                    int nodePid = -1;
                    try {
                        nodePid = Integer.parseInt(column);
                    } catch (Exception e) {
                    }

                    if (nodePid != -1) {
                        // A line that names the escaped script path is preferred as the target;
                        // when several lines do, the last one wins.
                        if (ln.contains(FileHelper.escapePath(servers._nodejs_scriptlocation))) {
                            pref = nodePid;
                        }
                        nodePids.add(nodePid);
                    }
                } catch (Exception e) {

                }
            }

            if (nodePids.size() == 0)
                return false;

            String pid;
            // Without a match on the script path, the last node PID listed is used: PIDs 300 and
            // 412 give "kill 412".
            if (pref != -1) {
                pid = "" + pref;
            } else {
                pid = "" + nodePids.get(nodePids.size() - 1);
            }
            killCommand = "kill " + pid;
            logger.logInfo("Got PID '" + pid + "'", "");
            return true;
        } catch (Exception e) {
            Log.e("pid err", "pid err", e);
            logger.logError("Error getting PID: " + e.getMessage(), "");
        }
        return false;
    }

}
