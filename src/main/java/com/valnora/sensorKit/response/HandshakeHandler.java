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
        final byte[] value01 = SensorCommands.reverseBytes(value);
        if (value01 == null || value01.length < 16) {
            SensorManager.disconnect(address);
            return;
        }
        byte[] valF = new byte[8];
        byte[] resu = new byte[8];
        System.arraycopy(value01, 0, valF, 0, 8);
        System.arraycopy(value01, 8, resu, 0, 8);
        byte[] deals = CmacHelper.computeCmac(valF);
        // 校验设备返回的CMAC前半部分
        boolean same = true;
        for (int i = 0; i < deals.length / 2; i++) {
            if (deals[i] != resu[i]) {
                same = false;
                break;
            }
        }
        if (same) {
            Logger.log("ConnSensorManager", "onCharacterChanged SensorSend :" + Arrays.toString(valF));
            Logger.log("ConnSensorManager", "onCharacterChanged SensorSend deal ori:" + Arrays.toString(resu));
            Logger.log("ConnSensorManager", "onCharacterChanged SensorSend deal ori:" + Arrays.toString(deals));

            if (SensorManager.connStateListener != null) {
                SensorManager.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        SensorManager.connStateListener.onUpdateConnState(address, SensorConnectionState.Password);
                    }
                });
            }
            // 保存设备数据到会话缓冲区，并由其前4字节生成新的向量值
            System.arraycopy(value01, 0, SensorManager.ivBytes, 8, 8);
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
