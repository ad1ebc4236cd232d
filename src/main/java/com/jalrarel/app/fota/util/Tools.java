/*
 * Two helpers: one runs an external process and collects its standard output as text, the other
 * strips control characters from a string.
 */
package com.jalrarel.app.fota.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class Tools {

    /**
     * Runs the command in the directory and returns what it printed, or null when it cannot run.
     */
    public static String runCommand(String[] command, String directory) {
        try {
            Process process = new ProcessBuilder(command).directory(new File(directory)).start();
            InputStream in = process.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // Output is read to its end before waitFor, so the process is not blocked on a full
            // output pipe; standard error is never read.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            process.waitFor();
            // Bytes are decoded with the platform's default charset.
            return out.toString();
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            return null;
        }
    }

    /**
     * The text without its line breaks and other control characters.
     */
    public static String getCharStr(String str) {
        // Only ASCII control characters match. For example, "a\r\nb\t" becomes "ab".
        return str.replaceAll("\\p{Cntrl}", "");
    }
}
