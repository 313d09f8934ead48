/*
 * Holds RSA private key parts: modulus bits, two primes, their exponents and a coefficient, each
 * in 128 bytes.
 */
package com.ralvalor.SafeKey;

public class RsaPrivateKey {

    public int bits;//RSA密钥的模长
    public byte[] p = new byte[128];	//RSA第一个素数
    public byte[] q = new byte[128];	//RSA第二个素数
    public byte[] dp = new byte[128];	//RSA第一个素数的扩展指数
    public byte[] dq = new byte[128];	//RSA第二个素数的扩展指数
    public byte[] ce = new byte[128];	//RSA扩展系数

}
