/*
 * Writes the next piece of the current request part to the data characteristic: a three-byte
 * header followed by up to 17 bytes from sentOffset.
 */
package com.valtenor.sdk;

import android.bluetooth.BluetoothGattCharacteristic;

class SendPartTask implements Runnable {
    final RequestDataCommand command;
    final BluetoothGattCharacteristic characteristic;

    SendPartTask(RequestDataCommand cmd, BluetoothGattCharacteristic characteristic) {
        command = cmd;
        this.characteristic = characteristic;
    }

    @Override
    public void run() {
        try {
            int partLength = Math.min(17, command.requestBytes.length - command.sentOffset);
            byte[] packet = new byte[(partLength + 3)];
            packet[0] = (byte) BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_REQUEST_DATA.getValue();
            packet[1] = -16;
            // The third header byte carries the length of the whole part. Example: a 40-byte part
            // goes out as pieces of 17, 17 and 6 bytes, in packets of 20, 20 and 9.
            packet[2] = (byte) command.requestBytes.length;
            System.arraycopy(command.requestBytes, command.sentOffset, packet, 3, partLength);
            BCLog.Log.d("BCBeaconRequestDataCommand", "[%s] total %d,offset %d,len %d,real len %d", HexUtils.toHexString(command.requestBytes), Integer.valueOf(command.requestBytes.length), Integer.valueOf(command.sentOffset), Integer.valueOf(partLength), Integer.valueOf(partLength + 3));
            characteristic.setValue(packet);
            // A refused write returns quietly, and nothing here schedules another attempt.
            if (!command.gatt.writeCharacteristic(characteristic)) {
                return;
            }
            // Advanced only once the write has been accepted by writeCharacteristic.
            command.sentOffset += partLength;
            command.sentBytes += partLength;
            command.notifyReadProgress((int) (((float) command.sentBytes) * 100.0f / ((float) command.totalBytes)), "Sending...");
        } catch (Exception e) {
            // Exceptions are only printed, and no command state changes.
            e.printStackTrace();
        }
    }
}
