/*
 * Computes a 16-byte AES-CMAC over the whole input with the built-in key, building a new CMac on
 * each call so no state carries over between calls.
 */
package com.valnora.sensorKit.util;

import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

public class CmacHelper {

    private static final byte[] KEY = "AES_KEY_16_BYTES".getBytes();

    public static byte[] computeCmac(byte[] input) {
        Mac cmac = new CMac(new AESEngine(), 128);
        cmac.init(new KeyParameter(KEY));

        // The 128-bit MAC size given to the constructor means doFinal writes exactly these 16
        // bytes.
        byte[] output = new byte[16];
        cmac.update(input, 0, input.length);
        cmac.doFinal(output, 0);
        return output;
    }
}
