// Stand-in for the maker's gmssl library, which can't be had here: only the members that
// SafeKey calls, handed on to Bouncy Castle.
package com.ralvalor.pki.gmssl.core.utils;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;

public class GMSSLECUtils {

    public static final String SM2p256 = "sm2p256v1";

    public static PublicKey convertECPublicKey(byte[] x, byte[] y, String stdName) throws Exception {
        ECParameterSpec spec = ECNamedCurveTable.getParameterSpec(stdName);
        ECPublicKeySpec keySpec = new ECPublicKeySpec(
                spec.getCurve().createPoint(new BigInteger(1, x), new BigInteger(1, y)), spec);
        return new BCECPublicKey("EC", keySpec, BouncyCastleProvider.CONFIGURATION);
    }

    public static PrivateKey convertECPrivateKey(byte[] d, String stdName) throws Exception {
        ECParameterSpec spec = ECNamedCurveTable.getParameterSpec(stdName);
        ECPrivateKeySpec keySpec = new ECPrivateKeySpec(new BigInteger(1, d), spec);
        return new BCECPrivateKey("EC", keySpec, BouncyCastleProvider.CONFIGURATION);
    }
}
