/*
 * Small replacement of FastBle's HexUtil, with the two helpers this app calls.
 */
package com.clj.fastble.utils;

import java.io.File;

public class HexUtil {

    /** Lower-case hex of the bytes, without separators; "" for null. */
    public static String formatHexString(byte[] data) {
        // FastBle's HexUtil gives null for null or empty data, not "".
        StringBuilder sb = new StringBuilder();
        if (data != null) {
            for (byte b : data) {
                sb.append(String.format("%02x", b & 0xff));
            }
        }
        return sb.toString();
    }

    /** Deletes a file, or a folder with everything in it. */
    public static boolean deleteDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        return dir.delete();
    }
}
