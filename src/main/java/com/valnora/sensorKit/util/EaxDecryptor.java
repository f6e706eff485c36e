/*
 * Decrypts and checks an AES-EAX message whose ciphertext and tag arrive separately. The tag is
 * appended after the payload, because the library's EAX mode reads it from the end of its input.
 * The tag length in bits comes from the length of the tag array. A failed tag check returns null,
 * and a passing one returns the plaintext.
 */
package com.valnora.sensorKit.util;

import java.math.BigInteger;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.EAXBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

public class EaxDecryptor {

    public static byte[] decryptEax(final byte[] key, final byte[] payload, final byte[] tag) {
        final EAXBlockCipher cipher = new EAXBlockCipher(new AESEngine());

        // The nonce is fixed, the same for every call, and is made of the big-endian bytes of this
        // number.
        final byte[] nonce = new BigInteger("12210111", 16).toByteArray();
        final AEADParameters parameters = new AEADParameters(
                new KeyParameter(key),
                tag.length * 8,
                nonce
        );
        cipher.init(false, parameters);

        int totalLength = payload.length + tag.length;
        final byte[] decryptInput = new byte[totalLength];
        System.arraycopy(payload, 0, decryptInput, 0, payload.length);
        System.arraycopy(tag, 0, decryptInput, payload.length, tag.length);

        // In decrypt mode getOutputSize subtracts the tag length, so a 10-byte payload with an
        // 8-byte tag gives a 10-byte output.
        final byte[] decryptOutput = new byte[cipher.getOutputSize(decryptInput.length)];
        int len = cipher.processBytes(decryptInput, 0, decryptInput.length, decryptOutput, 0);

        try {
            // doFinal writes any plaintext still held after len and checks the tag; a mismatch
            // throws InvalidCipherTextException.
            cipher.doFinal(decryptOutput, len);
        } catch (InvalidCipherTextException e) {
            System.out.println(e.getMessage());
            return null;
        }

        return decryptOutput;
    }

}
