/*
 * Converts SM2 ciphertext between the raw byte layout that MiniPcieXKFUtils produces and consumes
 * and an ASN1SM2Cipher structure. The raw layout is a leading byte, a 32-byte X coordinate, a
 * 32-byte Y coordinate, the ciphertext body and a trailing 32-byte hash. Encryption always runs on
 * the raw form, and only afterwards re-encodes it as ASN.1 when asked. Decryption does the
 * reverse: it first rebuilds the raw form from ASN.1 input, then resolves the private key through
 * MiniPcieIndexEnum.
 */
package com.ralvalor.SafeKey.utils;

import com.ralvalor.SafeKey.Sm2PublicKey;
import com.ralvalor.SafeKey.bean.MiniPcieIndexEnum;
import com.ralvalor.pki.gmssl.asn1.crypto.ASN1SM2Cipher;
import com.ralvalor.pki.gmssl.core.utils.GMSSLByteArrayUtils;

import java.security.PublicKey;

import org.bouncycastle.util.encoders.Hex;

public class MiniPcieSm2EncryptUtils {
    /**
     * 加密
     *
     * @param data      要加密的数据
     * @param puk       加密使用的公钥
     * @param needAsn1  true 标准asn1格式    false  私有格式 Cipher=C1||C2||C3
     */
    public static byte[] encrypt(byte[] data, PublicKey puk, boolean needAsn1) throws Exception {
        if (needAsn1) {
            // The device returns the raw layout, which is split into fields before ASN.1 encoding.
            byte[] sm2Data = MiniPcieXKFUtils.sm2Encrypt(data, new Sm2PublicKey(puk));
            ASN1SM2Cipher sm2Cipher = getASN1Cipher(sm2Data);
            return sm2Cipher.getEncoded();
        } else {
            return MiniPcieXKFUtils.sm2Encrypt(data, new Sm2PublicKey(puk));
        }

    }

    /**
     * 解密
     *
     * @param sm2Data   加密的数据
     * @param keyIndex  生产密钥对的私钥在小型化密码机中的索引
     * @param passWord  密码机密码
     * @param needAsn1  true 标准asn1格式    false  私有格式 Cipher=C1||C2||C3
     */
    public static byte[] decrypt(byte[] sm2Data, int keyIndex, String passWord, boolean needAsn1) throws Exception {
        if (needAsn1) {
            byte[] srcSm2Data = getOriginalCipher(sm2Data);
            // The caller's keyIndex is mapped through its enum entry to the encryption private
            // key's index inside the device.
            return MiniPcieXKFUtils.sm2Decrypt(srcSm2Data, MiniPcieIndexEnum.getInfoFromIndex(keyIndex).getEncPrivateIndex(), passWord);
        } else {
            return MiniPcieXKFUtils.sm2Decrypt(sm2Data, MiniPcieIndexEnum.getInfoFromIndex(keyIndex).getEncPrivateIndex(), passWord);
        }
    }

    /**
     * C1||C2||C3  私有格式拼接成标准ASN1格式
     */
    private static ASN1SM2Cipher getASN1Cipher(byte[] c) {

        byte[] xCoordinate = new byte[32];
        byte[] yCoordinate = new byte[32];
        byte[] hash = new byte[32];
        // The body length is whatever remains after the leading byte and the three 32-byte fields;
        // for example, a 113-byte input leaves 113 - 1 - 96 = 16 bytes. Input shorter than 97
        // bytes gives a negative size and throws.
        byte[] cipherText = new byte[c.length - 1 - xCoordinate.length - yCoordinate.length - hash.length];
        // Reading starts at offset 1, so the leading byte is not carried into the ASN.1 structure.
        System.arraycopy(c, 1, xCoordinate, 0, xCoordinate.length);
        System.arraycopy(c, 1 + xCoordinate.length, yCoordinate, 0, yCoordinate.length);
        System.arraycopy(c, 1 + xCoordinate.length + yCoordinate.length, cipherText, 0, cipherText.length);
        // The hash sits after the variable-length body, at offset 65 plus the body length, not
        // directly after Y.
        System.arraycopy(c, 1 + xCoordinate.length + yCoordinate.length + cipherText.length, hash, 0, hash.length);
        return new ASN1SM2Cipher(xCoordinate, yCoordinate, hash, cipherText);
    }


    /**
     * ASN1格式  转  私有格式
     */
    private static byte[] getOriginalCipher(byte[] c) {
        ASN1SM2Cipher sm2Cipher = ASN1SM2Cipher.getInstance(c);
        assert sm2Cipher != null;
        // The coordinates are resized to exactly 32 bytes, so the fixed offsets below line up with
        // the raw layout.
        byte[] xCoordinate = GMSSLByteArrayUtils.changeByteArrayLength(sm2Cipher.getxCoordinate().toByteArray(), 32);
        byte[] yCoordinate = GMSSLByteArrayUtils.changeByteArrayLength(sm2Cipher.getyCoordinate().toByteArray(), 32);
        byte[] hash = sm2Cipher.getHash();
        byte[] cipherText = sm2Cipher.getCipherText();
        byte[] original = new byte[1 + xCoordinate.length + yCoordinate.length + hash.length + cipherText.length];

        // 0x04 is the uncompressed-point marker that leads the raw layout.
        original[0] = 0x04;
        System.arraycopy(xCoordinate, 0, original, 1, xCoordinate.length);
        System.arraycopy(yCoordinate, 0, original, 1 + xCoordinate.length, yCoordinate.length);
        System.arraycopy(cipherText, 0, original, 1 + xCoordinate.length + yCoordinate.length, cipherText.length);
        System.arraycopy(hash, 0, original, 1 + xCoordinate.length + yCoordinate.length + cipherText.length, hash.length);
        System.out.println(" x " + Hex.toHexString(xCoordinate));
        System.out.println(" y " + Hex.toHexString(yCoordinate));
        System.out.println(" m " + Hex.toHexString(hash));
        System.out.println(" c " + Hex.toHexString(cipherText));
        System.out.println(" original " + Hex.toHexString(original));
        return original;
    }
}
