/*
 * Runs the card utilities once, in an order the later steps need, and prints each result in hex.
 * The SM2 key pair must be generated first: its public half at 0x0201 is read back for the
 * signature check and the software encryption, and its private half lands at KEY_1's ID, which is
 * what decrypt by index 1 uses.
 */
package com.ralvalor.SafeKey.example;

import com.ralvalor.SafeKey.Sm2PublicKey;
import com.ralvalor.SafeKey.bean.MiniPcieIndexEnum;
import com.ralvalor.SafeKey.utils.MiniPcieSm2EncryptUtils;
import com.ralvalor.SafeKey.utils.MiniPcieXKFUtils;
import com.ralvalor.pki.gmssl.core.utils.GMSSLECUtils;

import org.bouncycastle.util.encoders.Hex;

/**
 * Calls the library as a user would: random bytes, SM3, SM4, an SM2 key pair on the card,
 * a signature and the ASN.1 SM2 encryption by key index.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        System.out.println("random     " + Hex.toHexString(MiniPcieXKFUtils.generateRandom(16)));
        System.out.println("sm3(abc)   " + Hex.toHexString(MiniPcieXKFUtils.sm3("abc".getBytes())));

        byte[] key = MiniPcieXKFUtils.generateRandom(16);
        byte[] data = "SafeKey example!".getBytes();
        // The 16-byte text is exactly one SM4 block; the tests show a 15-byte input gives null,
        // and decryption needs the same key and IV argument.
        byte[] cipher = MiniPcieXKFUtils.sm4(key, data, 1, null);
        System.out.println("sm4        " + Hex.toHexString(cipher) + " -> " + new String(MiniPcieXKFUtils.sm4(key, cipher, 0, null)));

        MiniPcieIndexEnum keyIndex = MiniPcieIndexEnum.KEY_1;
        byte[] pubKeyId = {0x02, 0x01};
        byte[] priKeyId = keyIndex.getEncPrivateIndex();
        MiniPcieXKFUtils.generateSm2KeyPairInContent(pubKeyId, priKeyId);
        Sm2PublicKey publicKey = MiniPcieXKFUtils.readSm2PublicKey(pubKeyId);
        System.out.println("sm2 key    " + Hex.toHexString(publicKey.getX()) + Hex.toHexString(publicKey.getY()));

        byte[] sign = MiniPcieXKFUtils.sm2SignWithInternalHash(data, pubKeyId, priKeyId, "111111");
        System.out.println("signature  " + Hex.toHexString(sign) + " verified: " + MiniPcieXKFUtils.sm2VerifyWithInternalHash(data, sign, publicKey));

        byte[] asn1 = MiniPcieSm2EncryptUtils.encrypt(data, publicKey.getPublicKey(GMSSLECUtils.SM2p256), true);
        byte[] plain = MiniPcieSm2EncryptUtils.decrypt(asn1, 1, "111111", true);
        System.out.println("sm2 asn1   " + Hex.toHexString(asn1) + " -> " + new String(plain));
    }
}
