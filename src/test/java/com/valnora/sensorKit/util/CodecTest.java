/*
 * Plain JVM tests, with no Robolectric runner, for the codec helpers. They check which advert
 * frames HexUtils.isValidFrame accepts, that EaxDecryptor opens data sealed by Bouncy Castle's EAX
 * and gives null on a bad tag, and that AesCipher's decrypt undoes its encrypt.
 */
package com.valnora.sensorKit.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.EAXBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Test;

public class CodecTest {

    @Test
    public void isValidFrameAcceptsThAndDoorAdvertsOnly() {
        // Accepted: the TH frame ending in A3, and the door frame ending in A4 even with an extra
        // trailing byte.
        assertTrue(HexUtils.isValidFrame(new byte[]{2, 1, 6, 4, (byte) 0xFF, 0x39, 0x06, (byte) 0xA3}));
        assertTrue(HexUtils.isValidFrame(new byte[]{2, 1, 6, 5, (byte) 0xFF, 0x39, 0x06, (byte) 0xA4, 1}));
        // Rejected: the frame stops before the type byte.
        assertFalse(HexUtils.isValidFrame(new byte[]{2, 1, 6, 4, (byte) 0xFF, 0x39, 0x06}));
        // Rejected: the length byte 9 claims more bytes than the array holds.
        assertFalse(HexUtils.isValidFrame(new byte[]{2, 1, 6, 9, (byte) 0xFF, 0x39, 0x06, (byte) 0xA3}));
        // Rejected: the two bytes after FF differ from 39 06.
        assertFalse(HexUtils.isValidFrame(new byte[]{2, 1, 6, 4, (byte) 0xFF, 0x4C, 0x00, (byte) 0xA3}));
        // Rejected: the type byte A5 is neither A3 nor A4.
        assertFalse(HexUtils.isValidFrame(new byte[]{2, 1, 6, 4, (byte) 0xFF, 0x39, 0x06, (byte) 0xA5}));
    }

    @Test
    public void decryptEaxReturnsRecordAndNullOnBadTag() throws Exception {
        byte[] key = "0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);
        byte[] record = "t=21.5 h=40".getBytes(StandardCharsets.US_ASCII);
        EAXBlockCipher eax = new EAXBlockCipher(new AESEngine());
        // A 32-bit MAC size gives a 4-byte tag. The round trip only passes if decryptEax uses the
        // same key, tag length and nonce bytes.
        eax.init(true, new AEADParameters(new KeyParameter(key), 32, new BigInteger("12210111", 16).toByteArray()));
        // The output size is the record length plus the 4 tag bytes.
        byte[] sealed = new byte[eax.getOutputSize(record.length)];
        // processBytes returns how many bytes it wrote, and doFinal continues at that offset,
        // appending the rest and the tag.
        eax.doFinal(sealed, eax.processBytes(record, 0, record.length, sealed, 0));
        byte[] payload = Arrays.copyOf(sealed, record.length);
        // The ciphertext and tag are split the way decryptEax takes them, as two separate arrays.
        byte[] tag = Arrays.copyOfRange(sealed, record.length, sealed.length);

        assertArrayEquals(record, EaxDecryptor.decryptEax(key, payload, tag));
        // Flipping one bit of the tag must make decryptEax return null rather than throw or return
        // data.
        tag[0] ^= 1;
        assertNull(EaxDecryptor.decryptEax(key, payload, tag));
    }

    @Test
    public void aesDecryptReturnsWhatEncryptGave() {
        byte[] plain = "password".getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = AesCipher.getInstance().encrypt(plain);
        // Guards against encrypt returning its input unchanged, which would let the round trip
        // pass trivially.
        assertFalse(Arrays.equals(plain, encrypted));
        assertArrayEquals(plain, AesCipher.getInstance().decrypt(encrypted));
    }
}
