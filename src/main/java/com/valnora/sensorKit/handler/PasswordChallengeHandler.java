/*
 * Checks the sensor's challenge during connection. The reply is split into two 8-byte halves, and
 * the CMAC of the first half must match the second half. On a match, the Password state is posted
 * to the connection listener and the shared IV state is updated. On a mismatch or a short reply,
 * the device is disconnected.
 */
package com.valnora.sensorKit.handler;

import com.valnora.sensorKit.enums.SensorConnectionState;
import com.valnora.sensorKit.manager.SensorManager;
import com.valnora.sensorKit.manager.SensorCommands;
import com.valnora.sensorKit.response.CharacteristicHandler;
import com.valnora.sensorKit.util.CmacHelper;
import com.valnora.sensorKit.util.Logger;
import com.valnora.sensorKit.util.AesCipher;

import java.util.Arrays;

/**
 * @ClassName PasswordChallengeHandler
 * @Description: 校验设备返回的数据，若一致则通知进入密码阶段并更新向量，否则关闭连接
 */
public class PasswordChallengeHandler extends CharacteristicHandler {

    @Override
    public void handleResponse(String mac, byte[] value) {
        byte [] reversed =SensorCommands.reverseBytes(value);
        // Fewer than 16 bytes cannot hold both halves, so the connection is closed rather than the
        // reply being ignored.
        if (reversed == null || reversed.length < 16) {
            SensorManager.disconnect(mac);
            return;
        }

        byte [] originalC = new byte[8];
        byte [] originalB = new byte[8];

        System.arraycopy(reversed, 0, originalC, 0, 8);
        System.arraycopy(reversed, 8, originalB, 0, 8);

        byte [] originalBDeal = CmacHelper.computeCmac(originalC);

        // 只比较前一半字节
        boolean equalResult = true;
        // Only the first half of the CMAC is compared, e.g. 8 bytes when computeCmac returns 16,
        // matching the 8 bytes held in originalB.
        for(int i=0;i<originalBDeal.length/2;i++){
            if(originalBDeal[i] != originalB[i]){
                equalResult = false;
                break;
            }
        }
        if(equalResult){
            Logger.log("ConnSensorManager","onCharacterChanged SensorSend :"+ Arrays.toString(originalC));
            Logger.log("ConnSensorManager","onCharacterChanged SensorSend deal ori:"+Arrays.toString(originalB));
            Logger.log("ConnSensorManager","onCharacterChanged SensorSend deal ori:"+ Arrays.toString(originalBDeal));
            if(SensorManager.connStateListener !=null){
                SensorManager.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        SensorManager.connStateListener.onUpdateConnState(mac, SensorConnectionState.Password);
                    }
                });
            }

            //修改向量B
            System.arraycopy(reversed,0,SensorManager.ivBytes,8,8);
            // The first eight bytes, C, were just copied into SensorManager.ivBytes at offset 8;
            // the new IV is the CMAC of the first four bytes of ivBytes.
            byte [] ivB = new byte[4];
            System.arraycopy(SensorManager.ivBytes,0,ivB,0,ivB.length);
            Logger.log("ConnSensorManager","onCharacterChanged SensorSend 总向量值为：ivB:"+ Arrays.toString(ivB));
            // AesCipher.iv is static, so the new value applies across the whole process rather
            // than to one device.
            AesCipher.iv = CmacHelper.computeCmac(ivB);
            Logger.log("ConnSensorManager","onCharacterChanged SensorSend 总向量值为：new ivB:"+ Arrays.toString( AesCipher.iv));
        }else {
            SensorManager.disconnect(mac);
        }

    }
}
