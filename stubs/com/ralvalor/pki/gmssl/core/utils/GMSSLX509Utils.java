// Stand-in for the maker's gmssl library, which can't be had here: only the members that
// SafeKey calls, handed on to Bouncy Castle.
package com.ralvalor.pki.gmssl.core.utils;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

public class GMSSLX509Utils {

    /**
     * The DER SEQUENCE { r INTEGER, s INTEGER } of a signature.
     */
    public static byte[] derSignatureEncode(byte[] r, byte[] s) throws IOException {
        return new DERSequence(new ASN1Integer[]{
                new ASN1Integer(new BigInteger(1, r)), new ASN1Integer(new BigInteger(1, s))}).getEncoded();
    }

    public static BigInteger[] derSignatureDecode(byte[] der) {
        ASN1Sequence seq = ASN1Sequence.getInstance(der);
        return new BigInteger[]{
                ASN1Integer.getInstance(seq.getObjectAt(0)).getValue(),
                ASN1Integer.getInstance(seq.getObjectAt(1)).getValue()};
    }
}
