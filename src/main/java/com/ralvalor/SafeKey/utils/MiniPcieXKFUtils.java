/*
 * Wraps a native device API (JNIAPI) in static methods for random bytes, symmetric ciphers,
 * hashing, device files, stored SM2 keys, certificates, signing and verifying. Each method borrows
 * a connection from one shared pool: the calculate handle for most stateless work and the sm2
 * handle for work on stored keys and files. Most methods call the native function, and if it
 * returns XKR_NO_HANDLE they close that handle, take a fresh one and call once more. Methods that
 * touch protected keys or files also retry once after a PIN check on XKR_NO_POWER. Every borrowed
 * handle ends in checkRet, which logs the code and releases it, and a non-zero code becomes null
 * or false.
 */
package com.ralvalor.SafeKey.utils;

import com.ralvalor.SafeKey.JNIAPI;
import com.ralvalor.SafeKey.MiniPcieFile;
import com.ralvalor.SafeKey.Sm2PrivateKey;
import com.ralvalor.SafeKey.Sm2PublicKey;
import com.ralvalor.SafeKey.XkfApiCode;
import com.ralvalor.SafeKey.utils.pool.MiniPcieConnection;
import com.ralvalor.SafeKey.utils.pool.MiniPcieConnectionPool;
import com.ralvalor.pki.gmssl.core.utils.GMSSLByteArrayUtils;
import com.ralvalor.pki.gmssl.core.utils.GMSSLECUtils;
import com.ralvalor.pki.gmssl.core.utils.GMSSLX509Utils;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.util.Arrays;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MiniPcieXKFUtils {
    /**
     * One native binding shared by every method. Each native call takes the device handle from a
     * pooled connection as its first argument.
     */
    private static JNIAPI jniapi = new JNIAPI();
    /**
     * Singleton pool that gives out both kinds of handle. A handle returns to it either through
     * checkRet (release) or, after XKR_NO_HANDLE, through closeHandle.
     */
    private static MiniPcieConnectionPool connectionPool = MiniPcieConnectionPool.getInstance();
    private static Logger logger = LoggerFactory.getLogger(MiniPcieXKFUtils.class);
    // 不带口令参数的调用所用的用户口令, 由 -Dsafekey.pin 设置
    private static String userPin = System.getProperty("safekey.pin", "111111");

    /**
     * Fills a buffer of exactly len bytes from the device. For example, len 16 returns a 16-byte
     * array on code 0, or null after logging on any other code.
     */
    public static byte[] generateRandom(int len) throws Exception {
        int ret = 0;
        MiniPcieConnection calculateHandle = connectionPool.getCalculateHandle();
        byte[] out = new byte[len];
        ret = jniapi.GenRandom(calculateHandle.getHandle(), len, out);
        // A handle reported as XKR_NO_HANDLE is discarded with closeHandle instead of release, and
        // one fresh handle is tried once. A second failure falls through to checkRet like any
        // other error.
        if (ret == XkfApiCode.XKR_NO_HANDLE.getCode()) {
            connectionPool.closeHandle(calculateHandle);
            calculateHandle = connectionPool.getCalculateHandle();
            ret = jniapi.GenRandom(calculateHandle.getHandle(), len, out);
        }
        // checkRet releases the handle on both outcomes, so from here on only the local result
        // buffer is used.
        checkRet("generateRandom", ret, calculateHandle);
        if (ret == 0){
            return out;
        }
        return null;
    }

    /**
     * Both checks run before a handle is borrowed, so bad input throws without taking a pool
     * connection. For example, 20 bytes of data gives 20 % 16 = 4 and throws, while empty data
     * passes because 0 % 16 is 0. The output has the input's length. flag and iv go to the native
     * call unchanged.
     */
    public static byte[] sm1(byte[] key,byte[] data,int flag,byte[] iv) throws Exception{
        int ret = 0;
        if (key.length != 16){
            throw new IllegalArgumentException("sm1 requires a 128 bit key and the key is " + Hex.toHexString(key));
        }
        if (data.length % 16 != 0){
            throw new IllegalArgumentException("sm1 encrypt data is not multiple of 16 and the data length is " + data.length);
        }
        MiniPcieConnection calculateHandle = connectionPool.getCalculateHandle();
        byte[] out = new byte[data.length];
        ret = jniapi.SM1KEY(calculateHandle.getHandle(),key,data,data.length,flag,out,iv);
        if (ret == XkfApiCode.XKR_NO_HANDLE.getCode()) {
            connectionPool.closeHandle(calculateHandle);
            calculateHandle = connectionPool.getCalculateHandle();
            ret = jniapi.SM1KEY(calculateHandle.getHandle(),key,data,data.length,flag,out,iv);
        }
        checkRet("sm1", ret, calculateHandle);
        if (ret == 0){
            return out;
        }
        return null;
    }

    /**
     * The output buffer is fixed at 32 bytes, the size of an SM3 digest, whatever the input
     * length. This method declares no checked exceptions, unlike most of its neighbours.
     */
    public static byte[] sm3(byte[] data){
        int ret = 0;
        MiniPcieConnection calculateHandle = connectionPool.getCalculateHandle();
        byte[] out = new byte[32];
        ret = jniapi.SM3Ex(calculateHandle.getHandle(),data,data.length,out);
        if (ret == XkfApiCode.XKR_NO_HANDLE.getCode()) {
            connectionPool.closeHandle(calculateHandle);
            calculateHandle = connectionPool.getCalculateHandle();
            ret = jniapi.SM3Ex(calculateHandle.getHandle(),data,data.length,out);
        }
        checkRet("sm3", ret, calculateHandle);
        if (ret == 0){
            return out;
        }
        return null;
    }

    /**
     * Uses the sm2 handle because it creates a file on the device from the descriptor object. It
     * returns true only on code 0 and has no PIN retry.
     */
    public static boolean createFile(MiniPcieFile file) throws Exception{
        int ret = 0;
        MiniPcieConnection calculateHandle = connectionPool.getSm2Handle();
        ret = jniapi.CreateFile(calculateHandle.getHandle(),file);
        if (ret == XkfApiCode.XKR_NO_HANDLE.getCode()) {
            connectionPool.closeHandle(calculateHandle);
            calculateHandle = connectionPool.getSm2Handle();
            ret = jniapi.CreateFile(calculateHandle.getHandle(),file);
        }
        checkRet("createFile", ret, calculateHandle);
        if (ret == 0){
            return true;
        }
        return false;
    }

    /**
     * The buffer holds data.length + 97 bytes: a 65-byte curve point (1 + 32 + 32) and a 32-byte
     * hash in addition to the ciphertext body. For example, a 16-byte plaintext gives a 113-byte
     * buffer, and the whole buffer is returned.
     */
    public static byte[] sm2Encrypt(byte[] data, Sm2PublicKey sm2PublicKey) throws Exception {
        int ret = 0;
        MiniPcieConnection calculateHandle = connectionPool.getCalculateHandle();
        byte[] out = new byte[data.length + 32 + 32 + 32 + 1];
        int[] length = new int[out.length];
        ret = jniapi.SM2Encrypt(calculateHandle.getHandle(), Hex.decode("0000"), sm2PublicKey, data, data.length, out, length);
        checkRet("sm2Encrypt", ret, calculateHandle);
        if (ret == 0){
            return out;
        }
        return null;
    }

    /**
     * Same buffer sizing, handle type and result handling as sm2Encrypt, but through the
     * SM2EncryptGM native entry point. Any difference in output layout between the two is decided
     * in native code.
     */
    public static byte[] sm2EncryptGM(byte[] data, Sm2PublicKey sm2PublicKey) throws Exception {
        int ret = 0;
        MiniPcieConnection calculateHandle = connectionPool.getCalculateHandle();
        byte[] out = new byte[data.length + 32 + 32 + 32 + 1];
        int[] length = new int[out.length];
        ret = jniapi.SM2EncryptGM(calculateHandle.getHandle(), Hex.decode("0000"), sm2PublicKey, data, data.length, out, length);
        checkRet("sm2Encrypt", ret, calculateHandle);
        if (ret == 0){
            return out;
        }
        return null;
    }


    /**
     * The plaintext buffer is the inverse of the encrypt sizing: cipher.length - 97, so a 113-byte
     * cipher gives 16 bytes. A cipher shorter than 97 bytes makes a negative size and throws
     * before any handle is borrowed. The private key is named by its device id, and password is
     * used only if the device answers XKR_NO_POWER.
     */
    public static byte[] sm2Decrypt(byte[] cipher,byte[] priKeyId,String password) throws Exception {
        int ret = 0;
        byte[] out = new byte[cipher.length - 32 - 32 - 32 - 1];
        MiniPcieConnection calculateHandle = connectionPool.getSm2Handle();
        int[] length = new int[out.length];
        ret = jniapi.SM2Decrypt(calculateHandle.getHandle(), priKeyId, cipher, cipher.length, out, length);
        if (ret == XkfApiCode.XKR_NO_HANDLE.getCode()){
            connectionPool.closeHandle(calculateHandle);
            calculateHandle = connectionPool.getSm2Handle();
            ret = jniapi.SM2Decrypt(calculateHandle.getHandle(), priKeyId, cipher, cipher.length, out, length);
        }
        // The PIN is checked on the same handle the retry uses, which may be the replacement from
        // the branch above. The outcome comes only from the retried call's return code.
        if (ret == XkfApiCode.XKR_NO_POWER.getCode()){
            verifyPin(password.getBytes(),calculateHandle.getHandle());
            ret = jniapi.SM2Decrypt(calculateHandle.getHandle(), priKeyId, cipher, cipher.length, out, length);
        }
        checkRet("sm2Decrypt", ret, calculateHandle);
        if (ret == 0){
            return out;
        }
        return null;
    }

    /**
     * Borrows its own sm2 handle, checks the PIN, and gives the handle back through checkRet. The
     * literal 1 is passed through to the native call as given. A non-zero code returns false and
     * is also logged at error level.
     */
    public static boolean verifyPin(byte[] pin) {
        int ret = 0;
        MiniPcieConnection calculateHandle = connectionPool.getSm2Handle();
        ret = jniapi.VerifyPIN(calculateHandle.getHandle(), 1, pin, pin.length);
        if (ret == XkfApiCode.XKR_NO_HANDLE.getCode()){
            connectionPool.closeHandle(calculateHandle);
            calculateHandle = connectionPool.getSm2Handle();
            ret =  jniapi.VerifyPIN(calculateHandle.getHandle(), 1, pin,pin.length);
        }
        checkRet("verifyPin", ret, calculateHandle);
        if (ret == 0){
            return true;
        }else {
            return false;
        }
    }

    /**
     * Works on a handle the caller already holds and neither borrows from nor releases to the
     * pool. That is why the XKR_NO_POWER branches use this overload: the PIN state then applies to
     * the handle that repeats the operation. It logs at info level on both outcomes.
     */
    public static boolean verifyPin(byte[] pin, long handle) {
        int ret = jniapi.VerifyPIN(handle, 1, pin, pin.length);
        if (ret == 0){
            logger.info("verify pin success handle = " + handle);
            return true;
        }else {
            logger.info("verify pin failed handle = " + handle);
            return false;
        }
    }

    /**
     * The native call fills a fresh MiniPcieFile. That object is returned on code 0, and otherwise
     * the method returns null.
     */
    public static MiniPcieFile getFileInfo(byte[] fileId) throws Exception{
        int ret = 0;
        MiniPcieFile miniPcieFile = new MiniPcieFile();
        MiniPcieConnection calculateHandle = connectionPool.getSm2Handle();
        ret =  jniapi.GetFileInfo(calculateHandle.getHandle(),fileId,miniPcieFile);
        if (ret == XkfApiCode.XKR_NO_HANDLE.getCode()){
            connectionPool.closeHandle(calculateHandle);
            calculateHandle = connectionPool.getSm2Handle();
            ret = jniapi.GetFileInfo(calculateHandle.getHandle(),fileId,miniPcieFile);
        }
        checkRet("getFileInfo", ret, calculateHandle);
        if (ret ==0){
            return miniPcieFile;
        }
        return null;
    }

    /**
     * Writes the public key into the keyId slot over the sm2 handle. password is used only for the
     * one retry after XKR_NO_POWER.
     */
    public static boolean writeSm2PublicKey(byte[] keyId,String password,Sm2PublicKey publicKey) throws Exception{
        int ret = 0;
        MiniPcieConnection calculateHandle = connectionPool.getSm2Handle();
        ret = jniapi.WriteSm2PubKey(calculateHandle.getHandle(),keyId,publicKey);
        if (ret == XkfApiCode.XKR_NO_HANDLE.getCode()){
            connectionPool.closeHandle(calculateHandle);
            calculateHandle = connectionPool.getSm2Handle();
            ret = jniapi.WriteSm2PubKey(calculateHandle.getHandle(),keyId,publicKey);
        }
        if (ret == XkfApiCode.XKR_NO_POWER.getCode()){
            verifyPin(password.getBytes(),calculateHandle.getHandle());
            ret = jniapi.WriteSm2PubKey(calculateHandle.getHandle(),keyId,publicKey);
        }
        checkRet("writeSm2PublicKey", ret, calculateHandle);
        if (ret ==0){
            return true;
        }
        return false;
    }

    /**
     * Same retry sequence as writeSm2PublicKey, applied to the private key slot.
     */
    public static boolean writeSm2PrivateKey(byte[] keyId,String password,Sm2PrivateKey privateKey) throws Exception{
        int ret = 0;
        MiniPcieConnection calculateHandle = connectionPool.getSm2Handle();
        ret = jniapi.WriteSm2PriKey(calculateHandle.getHandle(),keyId,privateKey);
        if (ret == XkfApiCode.XKR_NO_HANDLE.getCode()){
            connectionPool.closeHandle(calculateHandle);
            calculateHandle = connectionPool.getSm2Handle();
            ret = jniapi.WriteSm2PriKey(calculateHandle.getHandle(),keyId,privateKey);
        }
        if (ret == XkfApiCode.XKR_NO_POWER.getCode()){
            verifyPin(password.getBytes(),calculateHandle.getHandle());
            ret = jniapi.WriteSm2PriKey(calculateHandle.getHandle(),keyId,privateKey);
        }
        checkRet("writeSm2PrivateKey", ret, calculateHandle);
        if (ret == 0){
            return true;
        }
        return false;
    }

    /**
     * Takes no password, so the XKR_NO_POWER retry uses the configured userPin. A fresh
     * Sm2PublicKey is filled by the native call and returned only on code 0.
     */
    public static Sm2PublicKey readSm2PublicKey(byte[] keyId) throws Exception {
        int ret = 0;
        Sm2PublicKey sm2PublicKey = new Sm2PublicKey();
        MiniPcieConnection calculateHandle = connectionPool.getSm2Handle();
        ret = jniapi.ReadSm2PubKey(calculateHandle.getHandle(),keyId, sm2PublicKey);
        if (ret == XkfApiCode.XKR_NO_HANDLE.getCode()){
            connectionPool.closeHandle(calculateHandle);
            calculateHandle = connectionPool.getSm2Handle();
            ret = jniapi.ReadSm2PubKey(calculateHandle.getHandle(),keyId, sm2PublicKey);
        }
        if (ret == XkfApiCode.XKR_NO_POWER.getCode()){
            verifyPin(userPin.getBytes(),calculateHandle.getHandle());
            ret = jniapi.ReadSm2PubKey(calculateHandle.getHandle(),keyId, sm2PublicKey);
        }
        checkRet("readSm2PublicKey", ret, calculateHandle);
        if (ret ==0 ){
            return sm2PublicKey;
        }
        return null;

    }

    /**
     * The device hashes data itself, with both the public and private key ids passed in. It writes
     * a raw 64-byte r||s into sign, which getSignatureEncode turns into DER. signLen is never
     * read, and a failed call returns null.
     */
    public static byte[] sm2SignWithInternalHash(byte[] data,byte[] pubKeyId,byte[] priKeyId,String password) throws Exception{
        int ret = 0;
        MiniPcieConnection calculateHandle = connectionPool.getSm2Handle();
        byte[] sign = new byte[64];
        int[] signLen = new int[1];
        ret = jniapi.SM2SignEx(calculateHandle.getHandle(), pubKeyId, priKeyId, data, data.length, sign, signLen);
        if (ret == XkfApiCode.XKR_NO_HANDLE.getCode()){
            connectionPool.closeHandle(calculateHandle);
            calculateHandle = connectionPool.getSm2Handle();
            ret = jniapi.SM2SignEx(calculateHandle.getHandle(), pubKeyId, priKeyId, data, data.length, sign, signLen);
        }
        if (ret == XkfApiCode.XKR_NO_POWER.getCode()){
            verifyPin(password.getBytes(),calculateHandle.getHandle());
            ret = jniapi.SM2SignEx(calculateHandle.getHandle(), pubKeyId, priKeyId, data, data.length, sign, signLen);

        }
        checkRet("sm2SignWithInternalHash", ret, calculateHandle);
        return getSignatureEncode(ret, sign);
    }

    /**
     * The DER signature becomes raw r||s before a handle is borrowed, so malformed DER throws
     * without using the pool. The key is passed as an object with a two-byte id of zeros on the
     * calculate handle. Any PIN retry uses userPin.
     */
    public static boolean sm2VerifyWithInternalHash(byte[] data,byte[]sign,Sm2PublicKey sm2PublicKey) throws Exception {
        int ret = 0;
        byte[] signature  = getRealSign(sign);
        MiniPcieConnection calculateHandle = connectionPool.getCalculateHandle();
        byte[] pubfids= {0x00,0x00};
        ret = jniapi.SM2SignVerifyEx(calculateHandle.getHandle(), pubfids, sm2PublicKey, data, data.length, signature);
        if (ret == XkfApiCode.XKR_NO_HANDLE.getCode()){
            connectionPool.closeHandle(calculateHandle);
            calculateHandle = connectionPool.getCalculateHandle();
            ret = jniapi.SM2SignVerifyEx(calculateHandle.getHandle(), pubfids, sm2PublicKey, data, data.length, signature);
        }
        if (ret == XkfApiCode.XKR_NO_POWER.getCode()){
            verifyPin(userPin.getBytes(),calculateHandle.getHandle());
            ret = jniapi.SM2SignVerifyEx(calculateHandle.getHandle(), pubfids, sm2PublicKey, data, data.length, signature);
        }
        checkRet("sm2VerifyWithInternalHash", ret, calculateHandle);
        if(ret ==0){
            return true;
        }
        // Runs after checkRet has released the handle and uses only local values. It logs the key
        // coordinates and the raw signature to help diagnose a failed verification.
        logger.error("public key x " + Hex.toHexString(sm2PublicKey.getX()));
        logger.error("public key y " + Hex.toHexString(sm2PublicKey.getY()));
        logger.error("signature   signature.length : " + signature.length + "  code " + Hex.toHexString(signature));

        return false;
    }


    /**
     * Splits the device's raw 64-byte signature into r (bytes 0 to 31) and s (bytes 32 to 63) and
     * DER-encodes them through GMSSLX509Utils. A non-zero ret gives null, so both signing methods
     * pass failure on as null.
     */
    private static byte[] getSignatureEncode(int ret, byte[] sign) throws IOException {
        if(ret == 0){
            byte[] r = new byte[32];
            byte[] s = new byte[32];
            System.arraycopy(sign,0,r,0,32);
            System.arraycopy(sign,32,s,0,32);
            logger.info("sign " + Hex.toHexString(sign));
            return GMSSLX509Utils.derSignatureEncode(r,s);
        }
        return null;
    }

    /**
     * The caller supplies an already computed hash. A null public key id and 0 go to the native
     * call as given, and the private key is named by id. The retry and DER encoding match the
     * internal-hash variant.
     */
    public static byte[] sm2SignWithOutInternalHash(byte[] hash,byte[] priKeyId,String password) throws Exception {
        int ret = 0;
        MiniPcieConnection calculateHandle = connectionPool.getSm2Handle();
        byte[] sign = new byte[64];
        int[] signLen = new int[1];
        ret = jniapi.SM2Sign(calculateHandle.getHandle(), null, priKeyId,0, hash, hash.length, sign, signLen);
        if (ret == XkfApiCode.XKR_NO_HANDLE.getCode()){
            connectionPool.closeHandle(calculateHandle);
            calculateHandle = connectionPool.getSm2Handle();
            ret = jniapi.SM2Sign(calculateHandle.getHandle(), null, priKeyId,0, hash, hash.length, sign, signLen);
        }
        if (ret == XkfApiCode.XKR_NO_POWER.getCode()){
            verifyPin(password.getBytes(),calculateHandle.getHandle());
            ret = jniapi.SM2Sign(calculateHandle.getHandle(), null, priKeyId,0, hash, hash.length, sign, signLen);

        }
        checkRet("sm2SignWithOutInternalHash", ret, calculateHandle);

        return getSignatureEncode(ret, sign);
    }

    /**
     * Converts the DER signature first, then verifies a caller-supplied hash against the given key
     * object. Any PIN retry uses userPin. It returns true only on code 0.
     */
    public static boolean sm2VerifyWithOutInternalHash(byte[] hash,byte[]sign,Sm2PublicKey sm2PublicKey) throws Exception {
        int ret = 0;
        byte[] signature  = getRealSign(sign);
        MiniPcieConnection calculateHandle = connectionPool.getSm2Handle();
        byte[] pubfids = Hex.decode("0000");
        ret = jniapi.SM2SignVerify(calculateHandle.getHandle(),pubfids,0,sm2PublicKey, hash,hash.length,signature);
        if (ret == XkfApiCode.XKR_NO_HANDLE.getCode()){
            connectionPool.closeHandle(calculateHandle);
            calculateHandle = connectionPool.getCalculateHandle();
            ret = jniapi.SM2SignVerify(calculateHandle.getHandle(),pubfids,0,sm2PublicKey, hash,hash.length,signature);
        }
        if (ret == XkfApiCode.XKR_NO_POWER.getCode()){
            verifyPin(userPin.getBytes(),calculateHandle.getHandle());
            ret = jniapi.SM2SignVerify(calculateHandle.getHandle(),pubfids,0,sm2PublicKey, hash,hash.length,signature);
        }
        checkRet("sm2VerifyWithOutInternalHash", ret, calculateHandle);
        if(ret ==0){
            return true;
        }
        return false;
    }

    /**
     * Reverses getSignatureEncode. BigInteger.toByteArray is two's-complement, so a value with its
     * top bit set comes out as 33 bytes with a leading zero, and a small value comes out shorter
     * than 32. Each part goes through changeByteArrayLength with target 32 before being copied
     * into fixed halves, giving the r||s layout the native verify calls receive.
     */
    private static byte[] getRealSign(byte[] sign) throws Exception {
        BigInteger[] bigIntegers = GMSSLX509Utils.derSignatureDecode(sign);
        byte[] signature = new byte[64];
        byte[] r = GMSSLByteArrayUtils.changeByteArrayLength(bigIntegers[0].toByteArray(), 32);
        byte[]s = GMSSLByteArrayUtils.changeByteArrayLength(bigIntegers[1].toByteArray(), 32);
        GMSSLByteArrayUtils.printHexBinary(null,"r ",r);
        GMSSLByteArrayUtils.printHexBinary(null,"s ",s);
        System.arraycopy(r,0,signature,0,32);
        System.arraycopy(s,0,signature,32,32);
        return signature;
    }

    /**
     * Generates an ephemeral pair: both key ids are two zero bytes and the curve name is
     * GMSSLECUtils.SM2p256.
     */
    public static KeyPair generateSm2KeyPair() throws Exception {
        return generateEcKeyPair(Hex.decode("0000"),Hex.decode("0000"),GMSSLECUtils.SM2p256);
    }

    /**
     * Generates a pair stored under the given ids over the sm2 handle. The filled key objects stay
     * local and only the success flag is returned.
     */
    public static boolean generateSm2KeyPairInContent(byte[] pubKeyId,byte[] priKeyId) throws Exception {
        int ret = 0;
        Sm2PublicKey sm2PublicKey = new Sm2PublicKey();
        Sm2PrivateKey sm2PrivateKey = new Sm2PrivateKey();
        MiniPcieConnection calculateHandle = connectionPool.getSm2Handle();
        ret = jniapi.GenSM2KeyPair(calculateHandle.getHandle(), pubKeyId, priKeyId, sm2PublicKey, sm2PrivateKey);
        if (ret == XkfApiCode.XKR_NO_HANDLE.getCode()){
            connectionPool.closeHandle(calculateHandle);
            calculateHandle = connectionPool.getSm2Handle();
            ret = jniapi.GenSM2KeyPair(calculateHandle.getHandle(), pubKeyId, priKeyId, sm2PublicKey, sm2PrivateKey);
        }
        checkRet("generateEcKeyPair", ret, calculateHandle);
        if (ret==0){
            return true;
        }
        return false;
    }

    /**
     * Uses the calculate handle, then converts the native key objects into JCA keys for the curve
     * named by stdName. On any non-zero code it returns null instead of a KeyPair.
     */
    public static KeyPair generateEcKeyPair(byte[] pubKeyId,byte[] priKeyId, String stdName) throws Exception{
        int ret = 0;
        Sm2PublicKey sm2PublicKey = new Sm2PublicKey();
        Sm2PrivateKey sm2PrivateKey = new Sm2PrivateKey();
        MiniPcieConnection calculateHandle = connectionPool.getCalculateHandle();
        ret = jniapi.GenSM2KeyPair(calculateHandle.getHandle(), pubKeyId, priKeyId, sm2PublicKey, sm2PrivateKey);
        if (ret == XkfApiCode.XKR_NO_HANDLE.getCode()){
            connectionPool.closeHandle(calculateHandle);
            calculateHandle = connectionPool.getCalculateHandle();
            ret = jniapi.GenSM2KeyPair(calculateHandle.getHandle(), pubKeyId, priKeyId, sm2PublicKey, sm2PrivateKey);
        }
        checkRet("generateEcKeyPair", ret, calculateHandle);
        if(ret == 0){
            return new KeyPair(sm2PublicKey.getPublicKey(stdName),sm2PrivateKey.getPrivateKey(stdName));
        }
        return null;

    }

    /**
     * Unlike sm1, no key or length checks run here, so any size rules are left to the native call.
     * The output has the input's length.
     */
    public static byte[] sm4(byte[] key,byte[] data,int flag,byte[] iv) throws Exception{
        int ret = 0;
        MiniPcieConnection calculateHandle = connectionPool.getCalculateHandle();
        byte[] out = new byte[data.length];
        ret = jniapi.SM4KEYEx(calculateHandle.getHandle(), key, data, data.length, flag, out, iv);
        if (ret == XkfApiCode.XKR_NO_HANDLE.getCode()){
            connectionPool.closeHandle(calculateHandle);
            calculateHandle = connectionPool.getCalculateHandle();
            ret = jniapi.SM4KEYEx(calculateHandle.getHandle(), key, data, data.length, flag, out, iv);
        }
        checkRet("sm4", ret, calculateHandle);
        if (ret == 0){
            return out;
        }
        return null;
    }

    /**
     * Stores the encoded certificate under fidId, with password used only for the XKR_NO_POWER
     * retry. Success means a return code equal to XKR_OK.
     */
    public static boolean writeCert(byte[] certEncode,byte[]fidId,String password)throws Exception{
        int ret = 0;
        MiniPcieConnection calculateHandle = connectionPool.getSm2Handle();
        ret = jniapi.WriteCert(calculateHandle.getHandle(),fidId,certEncode,certEncode.length);
        if (ret == XkfApiCode.XKR_NO_HANDLE.getCode()){
            connectionPool.closeHandle(calculateHandle);
            calculateHandle = connectionPool.getSm2Handle();
            ret = jniapi.WriteCert(calculateHandle.getHandle(),fidId,certEncode,certEncode.length);
        }
        if (ret == XkfApiCode.XKR_NO_POWER.getCode()){
            verifyPin(password.getBytes(),calculateHandle.getHandle());
            ret = jniapi.WriteCert(calculateHandle.getHandle(),fidId,certEncode,certEncode.length);
        }
        checkRet("writeCert", ret, calculateHandle);
        if (ret == XkfApiCode.XKR_OK.getCode()){
            return true;
        }
        return false;
    }


    /**
     * The buffer is 2048 bytes, and certLen starts at that capacity. After the call certLen[0] is
     * read as the certificate length and the copy is trimmed to it, so an 812-byte certificate
     * returns an 812-byte array.
     */
    public static byte[] readCert(byte[]fidId)throws Exception{
        int ret = 0;
        byte[] certbuff = new byte[2048];
        int[] certLen = {2048};
        MiniPcieConnection calculateHandle = connectionPool.getSm2Handle();
        ret = jniapi.ReadCert(calculateHandle.getHandle(),fidId,certbuff,certLen);
        if (ret == XkfApiCode.XKR_NO_HANDLE.getCode()){
            connectionPool.closeHandle(calculateHandle);
            calculateHandle = connectionPool.getSm2Handle();
            ret = jniapi.ReadCert(calculateHandle.getHandle(),fidId,certbuff,certLen);
        }
        checkRet("readCert", ret, calculateHandle);
        if (ret == XkfApiCode.XKR_OK.getCode()){
            return Arrays.copyOf(certbuff, certLen[0]);
        }
        return null;
    }


    /**
     * Deletes a device file by id over the sm2 handle. It takes no password, so the XKR_NO_POWER
     * retry uses userPin.
     */
    public static boolean deleteFile(byte[] fileId) throws Exception {
        MiniPcieConnection calculateHandle = connectionPool.getSm2Handle();
        int ret = jniapi.DeleteFile(calculateHandle.getHandle(),fileId);
        if (ret == XkfApiCode.XKR_NO_HANDLE.getCode()){
            connectionPool.closeHandle(calculateHandle);
            calculateHandle = connectionPool.getSm2Handle();
            ret = jniapi.DeleteFile(calculateHandle.getHandle(),fileId);
        }
        if (ret == XkfApiCode.XKR_NO_POWER.getCode()){
            verifyPin(userPin.getBytes(),calculateHandle.getHandle());
            ret = jniapi.DeleteFile(calculateHandle.getHandle(),fileId);
        }
        checkRet("deleteFile", ret, calculateHandle);
        if (ret == 0){
            return true;
        }
        return false;

    }


    //检验返回值是否为0.如果不为0，打印相关错误信息，并且释放句柄回到连接池
    private static void checkRet(String method,int ret,MiniPcieConnection calculateHandle){
        // A non-zero code is logged at error level with the text from XkfApiCode.getErrorMessage,
        // and zero is logged at info level along with its hex form.
        if (ret != 0){
            logger.error(method + " error! use dev  = "+ calculateHandle.getDevNum() + " handle = " + calculateHandle.getHandle() + " ret = " + ret + " error message  " + XkfApiCode.getErrorMessage(ret));
        }else {
            logger.info(method + " success! use dev  = "+ calculateHandle.getDevNum() + " handle = " + calculateHandle.getHandle() + " ret = " + ret + " HEX = " + Integer.toHexString(ret));
        }
        // Release runs on both branches, so every caller must finish using the handle before this
        // call. Handles dropped with closeHandle in the XKR_NO_HANDLE branches never reach this
        // point.
        connectionPool.release(calculateHandle);
    }

}
