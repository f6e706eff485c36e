/*
 * Verifies the device's handshake reply and derives the session IV. The byte-reversed reply must
 * hold an 8-byte random followed by an 8-byte CMAC, and the CMAC computed locally over that random
 * must match the device's in its first half, or the link is dropped. On a match the listener is
 * told Password. The random is then written into bytes 8 to 15 of SensorManager.ivBytes, and
 * AesCipher.iv is replaced by the CMAC of ivBytes' first four bytes.
 */
package com.valnora.sensorKit.response;

import com.valnora.sensorKit.enums.SensorConnectionState;
import com.valnora.sensorKit.manager.SensorCommands;
import com.valnora.sensorKit.manager.SensorManager;
import com.valnora.sensorKit.util.AesCipher;
import com.valnora.sensorKit.util.CmacHelper;
import com.valnora.sensorKit.util.Logger;

import java.util.Arrays;

/**
 * @Description 握手数据回复处理
 */
public class HandshakeHandler extends CharacteristicHandler {

    @Override
    public void handleResponse(final String address, byte[] value) {
        final byte[] reversed = SensorCommands.reverseBytes(value);
        // Fewer than 16 reversed bytes cannot hold both halves, so the device is disconnected
        // instead of parsed.
        if (reversed == null || reversed.length < 16) {
            SensorManager.disconnect(address);
            return;
        }
        byte[] sensorRandom = new byte[8];
        byte[] sensorCmac = new byte[8];
        // After reversal, bytes 0 to 7 are the device random and bytes 8 to 15 its CMAC.
        System.arraycopy(reversed, 0, sensorRandom, 0, 8);
        System.arraycopy(reversed, 8, sensorCmac, 0, 8);
        byte[] cmac = CmacHelper.computeCmac(sensorRandom);
        // 校验设备返回的CMAC前半部分
        boolean same = true;
        // Only the first half of the computed CMAC is compared with sensorCmac; with a 16-byte
        // CMAC that is indices 0 to 7, exactly the device's 8 bytes.
        for (int i = 0; i < cmac.length / 2; i++) {
            if (cmac[i] != sensorCmac[i]) {
                same = false;
                break;
            }
        }
        if (same) {
            Logger.log("ConnSensorManager", "onCharacterChanged SensorSend :" + Arrays.toString(sensorRandom));
            Logger.log("ConnSensorManager", "onCharacterChanged SensorSend deal ori:" + Arrays.toString(sensorCmac));
            Logger.log("ConnSensorManager", "onCharacterChanged SensorSend deal ori:" + Arrays.toString(cmac));

            // The state callback is posted to the main handler, while the IV update below runs
            // immediately on the calling thread.
            if (SensorManager.connStateListener != null) {
                SensorManager.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        SensorManager.connStateListener.onUpdateConnState(address, SensorConnectionState.Password);
                    }
                });
            }
            // 保存设备数据到会话缓冲区，并由其前4字节生成新的向量值
            System.arraycopy(reversed, 0, SensorManager.ivBytes, 8, 8);
            // The new IV depends only on ivBytes[0..3], so the random just copied into positions 8
            // to 15 does not affect it in this step.
            byte[] ivB = new byte[4];
            System.arraycopy(SensorManager.ivBytes, 0, ivB, 0, 4);
            Logger.log("ConnSensorManager", "onCharacterChanged SensorSend 总向量值为：ivB:" + Arrays.toString(ivB));
            AesCipher.iv = CmacHelper.computeCmac(ivB);
            Logger.log("ConnSensorManager", "onCharacterChanged SensorSend 总向量值为：new ivB:" + Arrays.toString(AesCipher.iv));
        } else {
            SensorManager.disconnect(address);
        }
    }
}
