/*
 * Holds an SM2 public key as 32-byte big-endian x and y coordinates. It is built from raw
 * coordinates or from a Bouncy Castle EC key. getPublicKey turns the coordinates back into a JCA
 * PublicKey through GMSSLECUtils for a named curve standard.
 */
package com.ralvalor.SafeKey;

import com.ralvalor.pki.gmssl.core.utils.GMSSLByteArrayUtils;
import com.ralvalor.pki.gmssl.core.utils.GMSSLECUtils;

import java.security.PublicKey;

import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;

public class Sm2PublicKey {

    public byte[] x = new byte[32]; //sm2公钥的x坐标(大端对齐)

    public byte[] y = new byte[32]; //sm2公钥的y坐标(大端对齐)

    public Sm2PublicKey(){}

    public Sm2PublicKey(byte[] x, byte[] y) {
        // Each coordinate goes through the helper with a target length of 32.
        this.x = GMSSLByteArrayUtils.filterByteArrayZeroInHead(x,32);
        this.y = GMSSLByteArrayUtils.filterByteArrayZeroInHead(y,32);
    }

    public Sm2PublicKey(PublicKey publicKey) {
        // The cast throws ClassCastException when the key is not a BCECPublicKey.
        BCECPublicKey key = (BCECPublicKey)publicKey;
        this.x = GMSSLByteArrayUtils.filterByteArrayZeroInHead(key.getQ().getAffineXCoord().getEncoded(),32);
        this.y = GMSSLByteArrayUtils.filterByteArrayZeroInHead(key.getQ().getAffineYCoord().getEncoded(),32);
    }

    public byte[] getX() {
        return x;
    }

    public void setX(byte[] x) {
        // Unlike the constructors, the setters store the array as given, with no length filtering.
        this.x = x;
    }

    public byte[] getY() {
        return y;
    }

    public void setY(byte[] y) {
        this.y = y;
    }

    public PublicKey getPublicKey(String stdName) throws Exception {
        // Passes the stored arrays unchanged, so values set through setX or setY reach the
        // converter unfiltered.
        return GMSSLECUtils.convertECPublicKey(this.x, this.y, stdName);
    }
}
