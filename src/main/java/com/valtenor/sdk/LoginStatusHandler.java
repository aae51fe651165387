package com.valtenor.sdk;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * 监听indicatorCharacteristic写入数据的回调
 */
class LoginStatusHandler implements BCBeaconCommand.BCBeaconResponseHandler {
    final BCBeaconCommand command;

    LoginStatusHandler(BCBeaconCommand command) {
        this.command = command;
    }

    @Override
    public void dispatchResponse(Object responseObject) {
        BluetoothGattCharacteristic loginStatusCharacteristic = (BluetoothGattCharacteristic) responseObject;
        if (loginStatusCharacteristic == null || loginStatusCharacteristic.getValue() == null || loginStatusCharacteristic.getValue().length < 2) {
            command.fail("Error in data from indicator output.");
            return;
        }

        // A status other than 0 is a refused login. The opcode byte is not checked: a logged-in
        // value of 2 or more bytes hands control to pendingCallback, which must be set, and then
        // clears it.
        byte statusCode = loginStatusCharacteristic.getValue()[0];
        byte opCode = loginStatusCharacteristic.getValue()[1];
        if (statusCode != 0) {
            command.fail("Login failed with status code " + statusCode + ".");
            return;
        }
        command.mainHandler.post(new IndicatorReregisterTask(this));
        command.pendingCallback.dispatchResponse(null);
        command.pendingCallback = null;
        BCLog.Log.d("BCBeaconCommand", "mLoginStatusNotifiedCallback read indicator");
    }
}
