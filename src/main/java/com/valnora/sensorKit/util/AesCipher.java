/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS7 padding, through the Bouncy
 * Castle provider. getInstance hands out one shared instance. Each encrypt or decrypt call first
 * re-runs initCipher with the built-in key, then starts the cipher with the static IV and runs
 * doFinal. The cipher and key fields are overwritten on every call. A failure is printed and gives
 * a null result instead of an exception.
 */
package com.valnora.sensorKit.util;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class AesCipher {
    /**
     * The array is public and static, so a change to its contents changes the IV of every later
     * call.
     */
    public static byte iv[] = {80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95};

    private static AesCipher instance;
    private Cipher cipher;
    private Key key;
    private byte[] defautKey = "AES_KEY_16_BYTES".getBytes();


    public static AesCipher getInstance() {
        // Created on the first call and returned on every call after that.
        if (instance == null) {
            instance = new AesCipher();
        }
        return instance;
    }

    private AesCipher() {
    }

    public void initCipher(byte[] aesKey) {
        byte[] keyByteArray = aesKey;
        // A key whose length is not a multiple of 16 is padded with zeros up to the next multiple:
        // a 20-byte key gives num = 1 + 1 = 2, so it becomes 32 bytes, 20 copied and 12 zero.
        if (keyByteArray.length % 16 != 0) {
            byte[] temp = keyByteArray;
            int num = (keyByteArray.length / 16) + ((keyByteArray.length % 16 != 0 ? 1 : 0));
            //1.1构造一个新的byte数组对象
            keyByteArray = new byte[16 * num];
            //1.2初始化过程，所有的元素都为0
            Arrays.fill(keyByteArray, (byte) 0);
            //1.3复制内容，对应的元素值复制进入
            System.arraycopy(temp, 0, keyByteArray, 0, temp.length);
        }

        // Security.addProvider returns -1 and adds nothing if a provider with that name is already
        // installed, so repeated calls register it only once.
        Security.addProvider(new BouncyCastleProvider());
        key = new SecretKeySpec(keyByteArray, "AES");
        try {
            // If the lookup fails, the exception is only printed and cipher keeps its previous
            // value, null on the first call. The cipher.init in encrypt or decrypt then throws,
            // that catch handles it, and the call returns null.
            cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        }
    }

    public byte[] encrypt(byte[] content) {
        byte[] result = null;
        // This replaces any key that was passed to initCipher directly with the built-in one.
        initCipher(defautKey);
        System.out.println("IV：" + new String(iv));
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            result = cipher.doFinal(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public byte[] decrypt(byte[] content) {
        byte[] result = null;
        initCipher(defautKey);
        System.out.println("IV：" + new String(iv));
        try {
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            // Input whose length is not a multiple of 16, or whose padding is invalid, makes
            // doFinal throw; the catch turns that into a null return.
            result = cipher.doFinal(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
