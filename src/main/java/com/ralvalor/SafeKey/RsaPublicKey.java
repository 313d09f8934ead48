/*
 * Holds an RSA public key: bit length, 256-byte modulus buffer and int exponent.
 */
package com.ralvalor.SafeKey;

public class RsaPublicKey {
    public int bits;					//RSA密钥的模长
    public byte[] m= new byte[256];		//RSA模数
    public int e;						//RSA公钥指数
}
