// Stand-in for the maker's gmssl library, which can't be had here: only the members that
// SafeKey calls.
package com.ralvalor.pki.gmssl.core.utils;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;

public class GMSSLByteArrayUtils {

    /**
     * Drops zero bytes at the head while the array is longer than len.
     */
    public static byte[] filterByteArrayZeroInHead(byte[] in, int len) {
        int start = 0;
        while (in.length - start > len && in[start] == 0) {
            start++;
        }
        byte[] out = new byte[in.length - start];
        System.arraycopy(in, start, out, 0, out.length);
        return out;
    }

    /**
     * Exactly len bytes: head bytes dropped, or zeros padded in front.
     */
    public static byte[] changeByteArrayLength(byte[] in, int len) {
        byte[] out = new byte[len];
        int n = Math.min(in.length, len);
        System.arraycopy(in, in.length - n, out, len - n, n);
        return out;
    }

    /**
     * Prints the label and the hex of data to the logger, or to standard out when it is null.
     */
    public static void printHexBinary(Logger logger, String label, byte[] data) {
        if (logger == null) {
            System.out.println(label + Hex.toHexString(data));
        } else {
            logger.info(label + Hex.toHexString(data));
        }
    }
}
