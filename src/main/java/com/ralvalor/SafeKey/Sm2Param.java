/*
 * Six 32-byte buffers for the SM2 parameters named p, a, b, n, x and y.
 */
package com.ralvalor.SafeKey;

public class Sm2Param {

    public byte[] p = new byte[32];
    public byte[] a = new byte[32];
    public byte[] b = new byte[32];
    public byte[] n = new byte[32];
    public byte[] x = new byte[32];
    public byte[] y = new byte[32];

}
