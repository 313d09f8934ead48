/*
 * Holds a raw SM2 private scalar and converts it to a JCA PrivateKey on the named curve.
 */
package com.ralvalor.SafeKey;

import com.ralvalor.pki.gmssl.core.utils.GMSSLECUtils;

import java.security.PrivateKey;

public class Sm2PrivateKey {

    public byte[] d = new byte[32]; //sm2私钥(大端对齐)

    public PrivateKey getPrivateKey(String stdName) throws Exception {
        return GMSSLECUtils.convertECPrivateKey(this.d, stdName);
    }
}
