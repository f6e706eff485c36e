package com.valnora.sensorKit.handler;

import com.valnora.sensorKit.enums.SensorConnectionState;
import com.valnora.sensorKit.manager.ConnSensorManager;
import com.valnora.sensorKit.manager.SensorCommandSender;
import com.valnora.sensorKit.utils.DataSigner;
import com.valnora.sensorKit.utils.Logger;
import com.valnora.sensorKit.utils.PayloadCodec;

import java.util.Arrays;

/**
 * @ClassName PasswordChallengeHandler
 * @Description: 校验设备返回的数据，若一致则通知进入密码阶段并更新向量，否则关闭连接
 */
public class PasswordChallengeHandler extends ResponseHandler {

    @Override
    public void handleResponse(String mac, byte[] value) {
        byte [] temp =SensorCommandSender.reverseSwap(value);
        if (temp == null || temp.length < 16) {
            ConnSensorManager.closeConnection(mac);
            return;
        }

        byte [] originalC = new byte[8];
        byte [] originalB = new byte[8];

        System.arraycopy(temp, 0, originalC, 0, 8);
        System.arraycopy(temp, 8, originalB, 0, 8);

        byte [] originalBDeal = DataSigner.sign(originalC);

        // 只比较前一半字节
        boolean equalResult = true;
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
            if(ConnSensorManager.connectionStateListener !=null){
                ConnSensorManager.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ConnSensorManager.connectionStateListener.onUpdateConnState(mac, SensorConnectionState.Password);
                    }
                });
            }

            //修改向量B
            System.arraycopy(temp,0,ConnSensorManager.iv,8,8);
            byte [] ivB = new byte[4];
            System.arraycopy(ConnSensorManager.iv,0,ivB,0,ivB.length);
            Logger.log("ConnSensorManager","onCharacterChanged SensorSend 总向量值为：ivB:"+ Arrays.toString(ivB));
            PayloadCodec.ivB = DataSigner.sign(ivB);
            Logger.log("ConnSensorManager","onCharacterChanged SensorSend 总向量值为：new ivB:"+ Arrays.toString( PayloadCodec.ivB));
        }else {
            ConnSensorManager.closeConnection(mac);
        }

    }
}
