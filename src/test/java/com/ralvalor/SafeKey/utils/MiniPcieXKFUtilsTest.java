/*
 * Exercises the card utilities against one card whose state carries over between tests, so each
 * test uses its own file, certificate and key IDs. Results are checked by a round trip through the
 * card or against Bouncy Castle running the same algorithm in software, and most refusals are
 * expected as null or false.
 */
package com.ralvalor.SafeKey.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.ralvalor.SafeKey.MiniPcieFile;
import com.ralvalor.SafeKey.Sm2PrivateKey;
import com.ralvalor.SafeKey.Sm2PublicKey;
import com.ralvalor.SafeKey.XkfApiCode;
import com.ralvalor.SafeKey.utils.pool.MiniPcieConnection;
import com.ralvalor.SafeKey.utils.pool.MiniPcieConnectionPool;
import com.ralvalor.pki.gmssl.core.utils.GMSSLECUtils;

import java.security.KeyPair;
import java.security.Signature;
import java.util.Arrays;

import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MiniPcieXKFUtilsTest {

    private static final String PIN = "111111";
    private static final byte[] DATA = "data signed and encrypted on the card".getBytes();
    private static final byte[] PUB_KEY_ID = {0x06, 0x01};
    private static final byte[] PRI_KEY_ID = {0x06, 0x02};
    private static Sm2PublicKey publicKey;

    /**
     * Runs once before all tests; the pair it makes and the public key it reads back are shared by
     * the encryption and signature tests, so those need this to succeed first.
     */
    @BeforeAll
    static void cardKeyPair() throws Exception {
        MiniPcieXKFUtils.generateSm2KeyPairInContent(PUB_KEY_ID, PRI_KEY_ID);
        publicKey = MiniPcieXKFUtils.readSm2PublicKey(PUB_KEY_ID);
    }

    @Test
    void generateRandom() throws Exception {
        byte[] a = MiniPcieXKFUtils.generateRandom(32);
        assertEquals(32, a.length);
        assertFalse(Arrays.equals(a, MiniPcieXKFUtils.generateRandom(32)));
    }

    @Test
    void sm3MatchesTheStandardVector() {
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
                Hex.toHexString(MiniPcieXKFUtils.sm3("abc".getBytes())));
    }

    @Test
    void sm4EcbAndCbc() throws Exception {
        byte[] key = Hex.decode("0123456789abcdeffedcba9876543210");
        // copyOf pads the key with 16 zeros and arraycopy overwrites them with the key again,
        // giving two equal 16-byte blocks.
        byte[] data = Arrays.copyOf(key, 32);
        System.arraycopy(key, 0, data, 16, 16);
        byte[] ecb = MiniPcieXKFUtils.sm4(key, data, 1, null);
        // ECB encrypts equal blocks alike, which is why the expected hex repeats its first 16
        // bytes.
        assertEquals("681edf34d206965e86b3e94f536e4246681edf34d206965e86b3e94f536e4246", Hex.toHexString(ecb));
        assertArrayEquals(data, MiniPcieXKFUtils.sm4(key, ecb, 0, null));
        // With a zero IV, CBC's first block is the plain block XOR zero, so it must equal ECB's
        // first block, while the second is chained on the first cipher block and must differ.
        byte[] cbc = MiniPcieXKFUtils.sm4(key, data, 1, new byte[16]);
        assertArrayEquals(Arrays.copyOf(ecb, 16), Arrays.copyOf(cbc, 16));
        assertFalse(Arrays.equals(ecb, cbc));
        assertArrayEquals(data, MiniPcieXKFUtils.sm4(key, cbc, 0, new byte[16]));
        // the card refuses the length: no zeroed buffer comes back as cipher
        assertNull(MiniPcieXKFUtils.sm4(key, new byte[15], 1, null));
    }

    @Test
    void sm1RoundTripAndItsChecks() throws Exception {
        byte[] key = MiniPcieXKFUtils.generateRandom(16);
        byte[] data = MiniPcieXKFUtils.generateRandom(32);
        byte[] cipher = MiniPcieXKFUtils.sm1(key, data, 1, null);
        assertFalse(Arrays.equals(data, cipher));
        assertArrayEquals(data, MiniPcieXKFUtils.sm1(key, cipher, 0, null));
        // Unlike sm4 with 15 bytes of data, which gives null, sm1 must throw for a 15-byte key and
        // for 17 bytes of data.
        assertThrows(IllegalArgumentException.class, () -> MiniPcieXKFUtils.sm1(new byte[15], data, 1, null));
        assertThrows(IllegalArgumentException.class, () -> MiniPcieXKFUtils.sm1(key, new byte[17], 1, null));
    }

    @Test
    void verifyPin() {
        assertFalse(MiniPcieXKFUtils.verifyPin("123456".getBytes()));
        // The right PIN is tried after a wrong one, so one failed try must not block it.
        assertTrue(MiniPcieXKFUtils.verifyPin(PIN.getBytes()));
    }

    @Test
    void cardFiles() throws Exception {
        MiniPcieFile file = new MiniPcieFile();
        file.id = new byte[]{0x0a, 0x01};
        file.type = 2;
        file.room = 1024;
        file.read_Acl = 0x0f;
        assertTrue(MiniPcieXKFUtils.createFile(file));
        // Compared by toString, so the file read back must print as the one created did.
        assertEquals(file.toString(), MiniPcieXKFUtils.getFileInfo(file.id).toString());
        // Creating an existing ID again must fail, and after deletion both reading and deleting it
        // again must fail.
        assertFalse(MiniPcieXKFUtils.createFile(file));
        assertTrue(MiniPcieXKFUtils.deleteFile(file.id));
        assertNull(MiniPcieXKFUtils.getFileInfo(file.id));
        assertFalse(MiniPcieXKFUtils.deleteFile(file.id));
    }

    @Test
    void certificates() throws Exception {
        byte[] cert = MiniPcieXKFUtils.generateRandom(700);
        // 700 random bytes serve as the certificate; they must come back byte for byte, and an ID
        // never written must give null.
        assertTrue(MiniPcieXKFUtils.writeCert(cert, new byte[]{0x0b, 0x01}, PIN));
        assertArrayEquals(cert, MiniPcieXKFUtils.readCert(new byte[]{0x0b, 0x01}));
        assertNull(MiniPcieXKFUtils.readCert(new byte[]{0x0b, 0x02}));
    }

    @Test
    void sm2KeyPairs() throws Exception {
        KeyPair pair = MiniPcieXKFUtils.generateSm2KeyPair();
        Signature signer = Signature.getInstance("SM3withSM2", new BouncyCastleProvider());
        signer.initSign(pair.getPrivate());
        signer.update(DATA);
        byte[] sign = signer.sign();
        signer.initVerify(pair.getPublic());
        signer.update(DATA);
        assertTrue(signer.verify(sign));

        byte[] pubKeyId = {0x03, 0x01};
        // This null needs ID 0x0301 to be empty when the test starts, so no other test or earlier
        // run on the same card may store a key there.
        assertNull(MiniPcieXKFUtils.readSm2PublicKey(pubKeyId));
        assertTrue(MiniPcieXKFUtils.generateSm2KeyPairInContent(pubKeyId, new byte[]{0x03, 0x02}));
        assertNotNull(MiniPcieXKFUtils.readSm2PublicKey(pubKeyId));
    }

    @Test
    void keyImport() throws Exception {
        KeyPair pair = MiniPcieXKFUtils.generateSm2KeyPair();
        Sm2PublicKey imported = new Sm2PublicKey(pair.getPublic());
        byte[] keyId = {0x04, 0x01};
        assertTrue(MiniPcieXKFUtils.writeSm2PublicKey(keyId, PIN, imported));
        Sm2PublicKey read = MiniPcieXKFUtils.readSm2PublicKey(keyId);
        assertArrayEquals(imported.getX(), read.getX());
        assertArrayEquals(imported.getY(), read.getY());

        Sm2PrivateKey privateKey = new Sm2PrivateKey();
        // asUnsignedByteArray(32, d) left-pads d with zeros, so a scalar shorter than 32 bytes
        // still fills the field.
        privateKey.d = BigIntegers.asUnsignedByteArray(32, ((BCECPrivateKey) pair.getPrivate()).getD());
        assertTrue(MiniPcieXKFUtils.writeSm2PrivateKey(new byte[]{0x04, 0x02}, PIN, privateKey));
        byte[] cipher = MiniPcieXKFUtils.sm2Encrypt(DATA, imported);
        // Encrypting with the imported public half and decrypting on the card by ID 0x0402 proves
        // both halves were written as one pair.
        assertArrayEquals(DATA, MiniPcieXKFUtils.sm2Decrypt(cipher, new byte[]{0x04, 0x02}, PIN));
    }

    @Test
    void sm2Encryption() throws Exception {
        byte[] cipher = MiniPcieXKFUtils.sm2Encrypt(DATA, publicKey);
        assertArrayEquals(DATA, MiniPcieXKFUtils.sm2Decrypt(cipher, PRI_KEY_ID, PIN));
        // Flipping one bit of the last byte must make decryption give null, not altered plaintext.
        cipher[cipher.length - 1] ^= 1;
        assertNull(MiniPcieXKFUtils.sm2Decrypt(cipher, PRI_KEY_ID, PIN));

        KeyPair pair = MiniPcieXKFUtils.generateSm2KeyPair();
        byte[] gm = MiniPcieXKFUtils.sm2EncryptGM(DATA, new Sm2PublicKey(pair.getPublic()));
        // Bouncy Castle in C1C3C2 mode can decrypt sm2EncryptGM's output only if it is laid out in
        // that order.
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, ECUtil.generatePrivateKeyParameter(pair.getPrivate()));
        assertArrayEquals(DATA, engine.processBlock(gm, 0, gm.length));
    }

    @Test
    void signatureWithInternalHash() throws Exception {
        byte[] sign = MiniPcieXKFUtils.sm2SignWithInternalHash(DATA, PUB_KEY_ID, PRI_KEY_ID, PIN);
        assertTrue(MiniPcieXKFUtils.sm2VerifyWithInternalHash(DATA, sign, publicKey));
        assertFalse(MiniPcieXKFUtils.sm2VerifyWithInternalHash("other data".getBytes(), sign, publicKey));

        // Software verification proves the card's signature is standard SM3withSM2, encoded as
        // Bouncy Castle's verifier expects.
        Signature verifier = Signature.getInstance("SM3withSM2", new BouncyCastleProvider());
        verifier.initVerify(publicKey.getPublicKey(GMSSLECUtils.SM2p256));
        verifier.update(DATA);
        assertTrue(verifier.verify(sign));

        // a malformed signature fails before a handle is taken from the pool
        MiniPcieConnectionPool pool = MiniPcieConnectionPool.getInstance();
        MiniPcieConnection handle = pool.getCalculateHandle();
        pool.release(handle);
        assertThrows(IllegalArgumentException.class, () -> MiniPcieXKFUtils.sm2VerifyWithInternalHash(DATA, new byte[3], publicKey));
        MiniPcieConnection next = pool.getCalculateHandle();
        pool.release(next);
        // assertSame holds only if the throwing call leaves the pooled handle idle: a handle taken
        // and never released would make this take open a new one.
        assertSame(handle, next);
    }

    @Test
    void signatureOnAHash() throws Exception {
        byte[] hash = MiniPcieXKFUtils.sm3(DATA);
        byte[] sign = MiniPcieXKFUtils.sm2SignWithOutInternalHash(hash, PRI_KEY_ID, PIN);
        assertTrue(MiniPcieXKFUtils.sm2VerifyWithOutInternalHash(hash, sign, publicKey));
        hash[0] ^= 1;
        // One flipped bit in the hash must make the verification fail.
        assertFalse(MiniPcieXKFUtils.sm2VerifyWithOutInternalHash(hash, sign, publicKey));
    }

    @Test
    void privateKeyCallVerifiesThePinAndRetries() throws Exception {
        // a wrong PIN leaves the handle without rights
        assertFalse(MiniPcieXKFUtils.verifyPin("000000".getBytes()));
        // The sign call must check the PIN it is given: the wrong one gives null, and the right
        // one then succeeds.
        assertNull(MiniPcieXKFUtils.sm2SignWithInternalHash(DATA, PUB_KEY_ID, PRI_KEY_ID, "000000"));
        assertNotNull(MiniPcieXKFUtils.sm2SignWithInternalHash(DATA, PUB_KEY_ID, PRI_KEY_ID, PIN));
    }

    @Test
    void errorCodes() {
        assertEquals("权限不够", XkfApiCode.getErrorMessage(-15));
        // -17 has no message, so getErrorMessage throws for a code it does not know.
        assertThrows(IllegalArgumentException.class, () -> XkfApiCode.getErrorMessage(-17));
    }
}
