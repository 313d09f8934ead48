// Stand-in for the MiniPCIe crypto card and its driver binding, which these machines lack: it plays
// one card in memory for the whole JVM and does the cryptography with Bouncy Castle. SM1 is not
// published and no package does it, so SM1KEY runs SM4 in its place (same key and block size).
package com.ralvalor.SafeKey;

import static com.ralvalor.SafeKey.XkfApiCode.*;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

public class JNIAPI {

    // flag of SM1KEY and SM4KEYEx
    private static final int ENCRYPT = 1;
    private static final int DECRYPT = 0;
    private static final byte[] USER_PIN = "111111".getBytes();
    private static final int MAX_TRIES = 5;
    private static final ECDomainParameters SM2 = new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"));
    private static final SecureRandom random = new SecureRandom();

    // the one card: open handles (true once the user PIN is verified on it), files, certificates and keys
    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, Boolean> handles = new ConcurrentHashMap<>();
    private static final Map<String, MiniPcieFile> files = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> certs = new ConcurrentHashMap<>();
    private static final Map<String, ECPublicKeyParameters> pubKeys = new ConcurrentHashMap<>();
    private static final Map<String, ECPrivateKeyParameters> priKeys = new ConcurrentHashMap<>();
    private static int triesLeft = MAX_TRIES;

    public int OpenDev(int devNum, long[] handle) {
        if (devNum != 0) {
            return XKR_NO_KEY.getCode();
        }
        handle[0] = nextHandle.getAndIncrement();
        handles.put(handle[0], false);
        return 0;
    }

    public int CloseDev(long handle) {
        return handles.remove(handle) == null ? XKR_NO_HANDLE.getCode() : 0;
    }

    public int GetDevInfo(long handle, DeviceInfo info) {
        int ret = check(handle, false);
        if (ret == 0) {
            // The card id, COS version and card type are fixed in this stub, where a real card
            // reports its own.
            info.cardid = "SAFEKEY-STANDIN-0001".getBytes();
            info.cosver = "STANDIN-COS-1.0".getBytes();
            info.cardtype = 1;
        }
        return ret;
    }

    public int VerifyPIN(long handle, int role, byte[] pin, int len) {
        int ret = check(handle, false);
        if (ret != 0) {
            return ret;
        }
        if (role != 1) {
            return XKR_NO_ROLE.getCode();
        }
        synchronized (JNIAPI.class) {
            boolean right = Arrays.constantTimeAreEqual(Arrays.copyOf(pin, len), USER_PIN);
            handles.replace(handle, right);
            triesLeft = right ? MAX_TRIES : Math.max(triesLeft - 1, 0);
            return right ? 0 : triesLeft > 0 ? triesLeft : XKR_PASSWORD.getCode();
        }
    }

    public int GenRandom(long handle, int len, byte[] out) {
        int ret = check(handle, false);
        if (ret == 0) {
            byte[] bytes = new byte[len];
            random.nextBytes(bytes);
            System.arraycopy(bytes, 0, out, 0, len);
        }
        return ret;
    }

    public int SM3Ex(long handle, byte[] data, int len, byte[] out) {
        int ret = check(handle, false);
        if (ret == 0) {
            SM3Digest digest = new SM3Digest();
            digest.update(data, 0, len);
            digest.doFinal(out, 0);
        }
        return ret;
    }

    public int SM4KEYEx(long handle, byte[] key, byte[] data, int len, int flag, byte[] out, byte[] iv) {
        return blockCipher(handle, key, data, len, flag, out, iv);
    }

    // SM1 runs as SM4 here
    public int SM1KEY(long handle, byte[] key, byte[] data, int len, int flag, byte[] out, byte[] iv) {
        return blockCipher(handle, key, data, len, flag, out, iv);
    }

    public int CreateFile(long handle, MiniPcieFile file) {
        int ret = check(handle, false);
        if (ret != 0) {
            return ret;
        }
        return files.putIfAbsent(id(file.id), copyFile(file, new MiniPcieFile())) == null ? 0 : XKR_FILE_EXIST.getCode();
    }

    public int GetFileInfo(long handle, byte[] id, MiniPcieFile file) {
        int ret = check(handle, false);
        if (ret != 0) {
            return ret;
        }
        MiniPcieFile stored = files.get(id(id));
        if (stored == null) {
            return XKR_FILE_NOT_EXIST.getCode();
        }
        copyFile(stored, file);
        return 0;
    }

    public int DeleteFile(long handle, byte[] id) {
        int ret = check(handle, true);
        if (ret != 0) {
            return ret;
        }
        return files.remove(id(id)) == null ? XKR_FILE_NOT_EXIST.getCode() : 0;
    }

    public int WriteCert(long handle, byte[] id, byte[] cert, int len) {
        int ret = check(handle, true);
        if (ret == 0) {
            certs.put(id(id), Arrays.copyOf(cert, len));
        }
        return ret;
    }

    public int ReadCert(long handle, byte[] id, byte[] buf, int[] len) {
        int ret = check(handle, false);
        if (ret != 0) {
            return ret;
        }
        byte[] cert = certs.get(id(id));
        if (cert == null) {
            return XKR_FILE_NOT_EXIST.getCode();
        }
        if (cert.length > buf.length) {
            return XKR_OUTBUF_SIZE.getCode();
        }
        System.arraycopy(cert, 0, buf, 0, cert.length);
        len[0] = cert.length;
        return 0;
    }

    public int GenSM2KeyPair(long handle, byte[] pubId, byte[] priId, Sm2PublicKey pub, Sm2PrivateKey pri) {
        int ret = check(handle, false);
        if (ret != 0) {
            return ret;
        }
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(SM2, random));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        ECPublicKeyParameters publicKey = (ECPublicKeyParameters) pair.getPublic();
        ECPrivateKeyParameters privateKey = (ECPrivateKeyParameters) pair.getPrivate();
        fill(publicKey, pub);
        pri.d = BigIntegers.asUnsignedByteArray(32, privateKey.getD());
        if (!none(pubId)) {
            pubKeys.put(id(pubId), publicKey);
        }
        if (!none(priId)) {
            priKeys.put(id(priId), privateKey);
        }
        return 0;
    }

    public int WriteSm2PubKey(long handle, byte[] id, Sm2PublicKey key) {
        int ret = check(handle, true);
        if (ret == 0) {
            pubKeys.put(id(id), point(key));
        }
        return ret;
    }

    public int WriteSm2PriKey(long handle, byte[] id, Sm2PrivateKey key) {
        int ret = check(handle, true);
        if (ret == 0) {
            priKeys.put(id(id), new ECPrivateKeyParameters(new BigInteger(1, key.d), SM2));
        }
        return ret;
    }

    public int ReadSm2PubKey(long handle, byte[] id, Sm2PublicKey key) {
        ECPublicKeyParameters publicKey = pubKeys.get(id(id));
        int ret = check(handle, false, publicKey);
        if (ret != 0) {
            return ret;
        }
        fill(publicKey, key);
        return 0;
    }

    // out = 0x04||X||Y||C2||C3
    public int SM2Encrypt(long handle, byte[] pubId, Sm2PublicKey key, byte[] data, int len, byte[] out, int[] outLen) {
        return encrypt(SM2Engine.Mode.C1C2C3, handle, pubId, key, data, len, out, outLen);
    }

    // out = 0x04||X||Y||C3||C2
    public int SM2EncryptGM(long handle, byte[] pubId, Sm2PublicKey key, byte[] data, int len, byte[] out, int[] outLen) {
        return encrypt(SM2Engine.Mode.C1C3C2, handle, pubId, key, data, len, out, outLen);
    }

    public int SM2Decrypt(long handle, byte[] priId, byte[] cipher, int len, byte[] out, int[] outLen) {
        ECPrivateKeyParameters privateKey = priKeys.get(id(priId));
        int ret = check(handle, true, privateKey);
        if (ret != 0) {
            return ret;
        }
        return sm2(false, SM2Engine.Mode.C1C2C3, privateKey, cipher, len, out, outLen);
    }

    // SM2 with the internal hash e = SM3(Z||M), Z of the default user id; sign = r||s
    public int SM2SignEx(long handle, byte[] pubId, byte[] priId, byte[] data, int len, byte[] sign, int[] signLen) {
        ECPrivateKeyParameters privateKey = priKeys.get(id(priId));
        int ret = check(handle, true, privateKey);
        if (ret != 0) {
            return ret;
        }
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
        signer.init(true, new ParametersWithRandom(privateKey, random));
        signer.update(data, 0, len);
        try {
            return copySign(signer.generateSignature(), sign, signLen);
        } catch (CryptoException e) {
            return XKR_UNKNOWN.getCode();
        }
    }

    public int SM2SignVerifyEx(long handle, byte[] pubId, Sm2PublicKey key, byte[] data, int len, byte[] sign) {
        ECPublicKeyParameters publicKey = lookupPublicKey(pubId, key);
        int ret = check(handle, false, publicKey);
        if (ret != 0) {
            return ret;
        }
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
        signer.init(false, publicKey);
        signer.update(data, 0, len);
        return signer.verifySignature(sign) ? 0 : XKR_SIGN_VERIFY.getCode();
    }

    // SM2 on a hash the caller made: no Z, no hashing
    public int SM2Sign(long handle, byte[] pubId, byte[] priId, int type, byte[] hash, int len, byte[] sign, int[] signLen) {
        ECPrivateKeyParameters privateKey = priKeys.get(id(priId));
        int ret = check(handle, true, privateKey);
        if (ret != 0) {
            return ret;
        }
        BigInteger n = SM2.getN();
        BigInteger d = privateKey.getD();
        BigInteger e = new BigInteger(1, Arrays.copyOf(hash, len));
        BigInteger k;
        BigInteger r;
        BigInteger s;
        do {
            k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), random);
            r = e.add(SM2.getG().multiply(k).normalize().getAffineXCoord().toBigInteger()).mod(n);
            s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
        } while (r.signum() == 0 || r.add(k).equals(n) || s.signum() == 0);
        return copySign(Arrays.concatenate(BigIntegers.asUnsignedByteArray(32, r), BigIntegers.asUnsignedByteArray(32, s)), sign, signLen);
    }

    public int SM2SignVerify(long handle, byte[] pubId, int type, Sm2PublicKey key, byte[] hash, int len, byte[] sign) {
        ECPublicKeyParameters publicKey = lookupPublicKey(pubId, key);
        int ret = check(handle, false, publicKey);
        if (ret != 0) {
            return ret;
        }
        BigInteger n = SM2.getN();
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(sign, 0, 32));
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(sign, 32, 64));
        BigInteger t = r.add(s).mod(n);
        if (r.signum() == 0 || s.signum() == 0 || r.compareTo(n) >= 0 || s.compareTo(n) >= 0 || t.signum() == 0) {
            return XKR_SIGN_VERIFY.getCode();
        }
        ECPoint p = ECAlgorithms.sumOfTwoMultiplies(SM2.getG(), s, publicKey.getQ(), t).normalize();
        BigInteger e = new BigInteger(1, Arrays.copyOf(hash, len));
        return e.add(p.getAffineXCoord().toBigInteger()).mod(n).equals(r) ? 0 : XKR_SIGN_VERIFY.getCode();
    }

    private static int check(long handle, boolean needPin) {
        Boolean verified = handles.get(handle);
        if (verified == null) {
            return XKR_NO_HANDLE.getCode();
        }
        return needPin && !verified ? XKR_NO_POWER.getCode() : 0;
    }

    // as check(handle, needPin), then XKR_KEY_NOT_EXIST for a missing key
    private static int check(long handle, boolean needPin, Object key) {
        int ret = check(handle, needPin);
        return ret == 0 && key == null ? XKR_KEY_NOT_EXIST.getCode() : ret;
    }

    // a null iv means ECB, an iv CBC
    private static int blockCipher(long handle, byte[] key, byte[] data, int len, int flag, byte[] out, byte[] iv) {
        int ret = check(handle, false);
        if (ret != 0) {
            return ret;
        }
        if (len % 16 != 0) {
            return XKR_DATAIN_SIZE.getCode();
        }
        if (key.length != 16 || (flag != ENCRYPT && flag != DECRYPT) || (iv != null && iv.length != 16)) {
            return XKR_INVALID_PARA.getCode();
        }
        BlockCipher cipher = iv == null ? new SM4Engine() : CBCBlockCipher.newInstance(new SM4Engine());
        CipherParameters params = iv == null ? new KeyParameter(key) : new ParametersWithIV(new KeyParameter(key), iv);
        cipher.init(flag == ENCRYPT, params);
        for (int i = 0; i < len; i += 16) {
            cipher.processBlock(data, i, out, i);
        }
        return 0;
    }

    private static int encrypt(SM2Engine.Mode mode, long handle, byte[] pubId, Sm2PublicKey key, byte[] data, int len, byte[] out, int[] outLen) {
        ECPublicKeyParameters publicKey = lookupPublicKey(pubId, key);
        int ret = check(handle, false, publicKey);
        if (ret != 0) {
            return ret;
        }
        return sm2(true, mode, new ParametersWithRandom(publicKey, random), data, len, out, outLen);
    }

    private static int sm2(boolean encrypt, SM2Engine.Mode mode, CipherParameters key, byte[] in, int len, byte[] out, int[] outLen) {
        SM2Engine engine = new SM2Engine(mode);
        engine.init(encrypt, key);
        try {
            byte[] result = engine.processBlock(in, 0, len);
            if (result.length > out.length) {
                return XKR_OUTBUF_SIZE.getCode();
            }
            System.arraycopy(result, 0, out, 0, result.length);
            outLen[0] = result.length;
            return 0;
        } catch (InvalidCipherTextException e) {
            return XKR_DECRYPT_FAIL.getCode();
        }
    }

    private static int copySign(byte[] signature, byte[] sign, int[] signLen) {
        System.arraycopy(signature, 0, sign, 0, signature.length);
        signLen[0] = signature.length;
        return 0;
    }

    // the card's key at pubId, or the key passed in for 0000
    private static ECPublicKeyParameters lookupPublicKey(byte[] pubId, Sm2PublicKey key) {
        return none(pubId) ? point(key) : pubKeys.get(id(pubId));
    }

    private static ECPublicKeyParameters point(Sm2PublicKey key) {
        return new ECPublicKeyParameters(SM2.getCurve().createPoint(new BigInteger(1, key.x), new BigInteger(1, key.y)), SM2);
    }

    private static void fill(ECPublicKeyParameters publicKey, Sm2PublicKey key) {
        ECPoint q = publicKey.getQ().normalize();
        key.x = q.getAffineXCoord().getEncoded();
        key.y = q.getAffineYCoord().getEncoded();
    }

    private static MiniPcieFile copyFile(MiniPcieFile from, MiniPcieFile to) {
        to.type = from.type;
        to.room = from.room;
        to.read_Acl = from.read_Acl;
        to.write_Acl = from.write_Acl;
        to.use_Acl = from.use_Acl;
        to.id = from.id.clone();
        return to;
    }

    private static String id(byte[] id) {
        return Hex.toHexString(id);
    }

    // the id 0000 means no id
    private static boolean none(byte[] id) {
        return "0000".equals(id(id));
    }
}
