/*
 * Runs a list of command lines in a fresh sh, or in su -c sh when runAsRoot is set, by writing
 * each line and a final exit to its stdin, with stderr merged into stdout. When asked to wait,
 * execute polls checkExited until the process ends or timeoutMs passes, appending output as it
 * goes. The results stay in output, error and exitCode. close shuts the streams and the process
 * and clears running, which ends the wait loop.
 */
package com.seldetra.serversultimate.packf;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;

public class ShellCommand {

    // Setup
    boolean runAsRoot = false;
    String[] commands;

    // State
    boolean running = true;
    /**
     * Overwritten by the constructor; runCommands passes 8000.
     */
    int timeoutMs = 10000;

    // Results
    String output = "";
    /**
     * Set to the exception message when the shell cannot be started or written to, and to null
     * after a normal execute, so callers test it against null.
     */
    String error = "";
    /**
     * Holds the process exit value once checkExited sees the process end. 800 marks a timeout, and
     * the value stays 0 when execute does not wait.
     */
    public int exitCode;

    Process process;
    DataOutputStream writer;
    BufferedReader reader;

    public ShellCommand(String tag, String[] commands, String startedFrom, boolean runAsRoot, int timeoutMs) {
        this.commands = commands;
        this.runAsRoot = runAsRoot;
        this.timeoutMs = timeoutMs;
    }

    public static ShellCommand runCommands(String[] commands, boolean runAsRoot, boolean waitForExit) {
        return runCommandsTimeout(commands, runAsRoot, waitForExit, 8000);
    }

    /**
     * Returns null when the command cannot be set up; otherwise it returns the command with its
     * results filled in, and error set when the shell cannot be started or written to.
     */
    public static ShellCommand runCommandsTimeout(String[] commands, boolean runAsRoot, boolean waitForExit, int timeoutMs) {
        try {
            ShellCommand scmd = new ShellCommand("", commands, "runNormalCommands", runAsRoot, timeoutMs);
            scmd.execute(waitForExit);
            return scmd;
        } catch (Exception e) {
        }
        return null;
    }

    public void close() {
        try {
            if (writer != null)
                writer.close();
        } catch (Exception e) {

        }
        try {
            if (reader != null)
                reader.close();
        } catch (Exception e) {

        }

        process.destroy();
        process = null;
        running = false;
    }

    public String readOutput() {
        if (reader == null)
            return null;

        // Each kept line is prefixed with a newline, so lines "a" and "b" give "\na\nb". An
        // IOException makes the result null.
        String c = "";
        String ret = "";
        try {
            // Reads only while ready() reports buffered data, so it returns once nothing more is
            // available yet.
            while (reader.ready()) {
                c = reader.readLine();
                if (c == null)
                    return ret;
                if (c.contains("FIX ME") || c.contains("not implemented on Android")) {
                    continue; //We can ignore these 'diagnostic' messages
                }
                ret = ret + "\n" + c;
            }
        } catch (Exception e) {
            ret = null;
        }

        return ret;
    }

    public boolean hasOutput() {
        try {
            return reader.ready();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the error message when the shell cannot be started or written to, and null
     * otherwise, including after a timeout.
     */
    public String execute(boolean waitForExit) {
        output = ""; //clear up any existing output
        running = true;
        try {
            if (runAsRoot) {
                process = new ProcessBuilder()
                        .command("su", "-c", "sh")
                        .redirectErrorStream(true)
                        .start();
            } else {
                process = new ProcessBuilder()
                        .command("sh")
                        .redirectErrorStream(true)
                        .start();
            }

            writer = new DataOutputStream(
                    process.getOutputStream());

            for (String line : commands) {
                writer.writeBytes(line + "\n");
            }

            writer.writeBytes("exit\n");
            writer.flush();
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

        } catch (Exception ioe) {
            Log.e("startNormal", "Failure starting:" + ioe.getMessage());
            error = ioe.getMessage();
            if (process != null)
                close();
            return error;
        }

        if (waitForExit) {
            long start = new Date().getTime();
            long now = new Date().getTime();
            // Polls with no sleep. running turns false when checkExited reports an exit, because
            // checkExited also calls close.
            while (running && (now - start) < timeoutMs) {
                now = new Date().getTime();
                running = !this.checkExited();
            }

            // On timeout the process is destroyed, the output collected so far is replaced by
            // "Process hangs", and the exit code is set to 800.
            if (running) {
                close();
                exitCode = 800;
                output = "Process hangs";
            }

            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }

        error = null;
        return null;
    }

    /**
     * exitValue throws while the process is still running, and the catch turns that into false.
     */
    public boolean checkExited() {
        try {
            exitCode = process.exitValue();
        } catch (Exception e) {
            // Output is also read while the process runs, so it cannot block on a full pipe.
            if (hasOutput())
                output += readOutput();
            return false;
        }

        // Drains whatever output remains after the exit before close shuts the reader.
        if (hasOutput())
            output += readOutput();

        close();
        return true;
    }
}
