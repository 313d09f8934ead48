// Stand-in for the maker's gmssl library, which can't be had here: only the members that
// SafeKey calls, on Bouncy Castle's ASN.1.
package com.ralvalor.pki.gmssl.asn1.crypto;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;

/**
 * SM2 ciphertext: SEQUENCE { x INTEGER, y INTEGER, hash OCTET STRING, cipherText OCTET STRING }.
 */
public class ASN1SM2Cipher extends ASN1Object {

    private final BigInteger xCoordinate;
    private final BigInteger yCoordinate;
    private final byte[] hash;
    private final byte[] cipherText;

    public ASN1SM2Cipher(byte[] xCoordinate, byte[] yCoordinate, byte[] hash, byte[] cipherText) {
        this.xCoordinate = new BigInteger(1, xCoordinate);
        this.yCoordinate = new BigInteger(1, yCoordinate);
        this.hash = hash;
        this.cipherText = cipherText;
    }

    private ASN1SM2Cipher(ASN1Sequence seq) {
        this.xCoordinate = ASN1Integer.getInstance(seq.getObjectAt(0)).getValue();
        this.yCoordinate = ASN1Integer.getInstance(seq.getObjectAt(1)).getValue();
        this.hash = ASN1OctetString.getInstance(seq.getObjectAt(2)).getOctets();
        this.cipherText = ASN1OctetString.getInstance(seq.getObjectAt(3)).getOctets();
    }

    public static ASN1SM2Cipher getInstance(byte[] encoded) {
        return new ASN1SM2Cipher(ASN1Sequence.getInstance(encoded));
    }

    public BigInteger getxCoordinate() {
        return xCoordinate;
    }

    public BigInteger getyCoordinate() {
        return yCoordinate;
    }

    public byte[] getHash() {
        return hash;
    }

    public byte[] getCipherText() {
        return cipherText;
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1Integer(xCoordinate));
        v.add(new ASN1Integer(yCoordinate));
        v.add(new DEROctetString(hash));
        v.add(new DEROctetString(cipherText));
        return new DERSequence(v);
    }
}
