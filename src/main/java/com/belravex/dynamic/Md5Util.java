/*
 * Computes the MD5 of a file as a lowercase hex string, using one MessageDigest created when the
 * class loads and shared by all calls.
 */
package com.belravex.dynamic;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
    protected static char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
    protected static MessageDigest digest = null;
    static {
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException nsaex) {
            System.err.println(Md5Util.class.getName() + "初始化失败，MessageDigest不支持MD5Util。");
            nsaex.printStackTrace();
        }
    }

    /**
     * Synchronized because the shared digest keeps state between update and digest; digest()
     * resets it, so the next call starts fresh. An IOException from reading propagates after the
     * stream is closed.
     */
    public static synchronized String md5OfFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        byte buffer[] = new byte[1024];
        int r = 0;
        try {
            while ((r = in.read(buffer)) > 0) {
                digest.update(buffer, 0, r);
            }
        } finally {
            in.close();
        }
        return toHex(digest.digest());
    }

    private static String toHex(byte hash[]) {
        return toHexRange(hash, 0, hash.length);
    }

    private static String toHexRange(byte hash[], int index, int len) {
        StringBuffer buf = new StringBuffer(len * 2);
        int end = index + len;
        for (int i = index; i < end; i++)
            appendHexByte(hash[i], buf);

        return buf.toString();
    }

    private static void appendHexByte(byte b, StringBuffer buf) {
        // Splits the byte into high and low nibbles, e.g. 0x3c gives "3" then "c"; masking first
        // avoids sign extension for negative bytes.
        char ms = HEX_DIGITS[(b & 0xf0) >> 4];
        char ls = HEX_DIGITS[b & 0xf];
        buf.append(ms);
        buf.append(ls);
    }

}
