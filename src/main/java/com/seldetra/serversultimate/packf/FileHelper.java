package com.seldetra.serversultimate.packf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileHelper {

    public static void chmod(String path, String mode) {
        // The path goes through escapePath, so a space in it does not split the argument.
        ShellCommand.runCommands(new String[]{"chmod " + mode + " " + escapePath(path),}, false, true);
    }

    public static void copyFile(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            // copyStream closes the output stream, so this method closes only the input.
            copyStream(in, new FileOutputStream(to));
        } finally {
            in.close();
        }
    }

    /**
     * Copies what is left of in to out, then closes out; in stays open.
     */
    static void copyStream(InputStream in, OutputStream out) throws IOException {
        try {
            // Copies 8 KB at a time. read gives -1 only at the end of the stream.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Escapes the spaces of a path for the shell; a path without spaces stays as it is.
     */
    public static String escapePath(String path) {
        return path.replace(" ", "\\ ");
    }
}
