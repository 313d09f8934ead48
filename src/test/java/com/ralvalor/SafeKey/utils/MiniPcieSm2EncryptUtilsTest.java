/*
 * Generates a card key pair whose private half sits at KEY_2's ID 0x0102, then checks that encrypt
 * and decrypt by index 2 round-trip in both forms. With the flag true the ciphertext must parse as
 * an ASN.1 sequence of four elements, and with false it is the raw form. An index outside the
 * enum, 99, must throw IllegalArgumentException.
 */
package com.ralvalor.SafeKey.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.ralvalor.SafeKey.bean.MiniPcieIndexEnum;
import com.ralvalor.pki.gmssl.core.utils.GMSSLECUtils;

import java.security.PublicKey;

import org.bouncycastle.asn1.ASN1Sequence;
import org.junit.jupiter.api.Test;

class MiniPcieSm2EncryptUtilsTest {

    private static final byte[] DATA = "encrypted by key index".getBytes();

    @Test
    void encryptAndDecryptByKeyIndex() throws Exception {
        byte[] pubKeyId = {0x09, 0x01};
        MiniPcieXKFUtils.generateSm2KeyPairInContent(pubKeyId, MiniPcieIndexEnum.KEY_2.getEncPrivateIndex());
        PublicKey publicKey = MiniPcieXKFUtils.readSm2PublicKey(pubKeyId).getPublicKey(GMSSLECUtils.SM2p256);

        byte[] asn1 = MiniPcieSm2EncryptUtils.encrypt(DATA, publicKey, true);
        assertEquals(4, ASN1Sequence.getInstance(asn1).size());
        assertArrayEquals(DATA, MiniPcieSm2EncryptUtils.decrypt(asn1, 2, "111111", true));

        byte[] raw = MiniPcieSm2EncryptUtils.encrypt(DATA, publicKey, false);
        assertArrayEquals(DATA, MiniPcieSm2EncryptUtils.decrypt(raw, 2, "111111", false));
    }

    @Test
    void unknownKeyIndexThrows() {
        assertThrows(IllegalArgumentException.class, () -> MiniPcieSm2EncryptUtils.decrypt(new byte[200], 99, "111111", false));
    }
}
