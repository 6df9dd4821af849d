/*
 * Checks ShellCommand's result: the output it gathers, the exit code, and the code it gives when a
 * command outlasts its timeout.
 */
package com.seldetra.serversultimate.packf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShellCommandTest {

    @Test
    public void givesTheOutputAndExitCodeOfACommandList() {
        ShellCommand scmd = ShellCommand.runCommands(new String[]{"echo one", "echo two", "(exit 3)",}, false, true);

        // Each output line comes after a newline, and the exit code is the last command's.
        assertEquals("\none\ntwo", scmd.output);
        assertEquals(3, scmd.exitCode);
    }

    @Test
    public void givesOutputLargerThanThePipeBuffer() {
        ShellCommand scmd = ShellCommand.runCommands(new String[]{"seq 30000",}, false, true);

        assertEquals(0, scmd.exitCode);
        assertTrue(scmd.output.endsWith("\n29999\n30000"));
    }

    @Test
    public void givesExitCode800PastItsTimeout() {
        // The 300 ms limit is shorter than the 2 s sleep.
        ShellCommand scmd = ShellCommand.runCommandsTimeout(new String[]{"sleep 2",}, false, true, 300);

        assertEquals(800, scmd.exitCode);
        assertEquals("Process hangs", scmd.output);
    }
}
