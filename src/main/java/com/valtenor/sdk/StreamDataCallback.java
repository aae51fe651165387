/*
 * Handles the BLE replies while the firmware image is streamed. Bulk-data acknowledgements drive
 * the next chunk until the offset reaches the total length, and then the DFU opcode is written. An
 * indicator value reports either a retransmission request, which is only logged, or an alignment
 * error, which fails the command. The following control write acknowledgement disconnects the
 * peripheral.
 */
package com.valtenor.sdk;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

class StreamDataCallback implements BCBeaconCommand.BCBeaconResponseHandler {
    private static final String TAG = "BCBeaconFirmwareUnencryptedUpdateCommand";

    final FirmwareUnencryptedUpdateCommand owner;

    StreamDataCallback(final FirmwareUnencryptedUpdateCommand firmwareCommand) {
        owner = firmwareCommand;
    }
    @Override
    public void dispatchResponse(final Object object) {

        // Descriptor writes carry no stream step and are skipped.
        if (object instanceof BluetoothGattDescriptor) {
            return;
        }

        final BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic)object;
        if (characteristic.getUuid().compareTo(BCBeaconCommand.BULK_DATA_CHARACTERISTIC_UUID) == 0) {
            if (owner.bulkOffset >= owner.totalLength) {
                BCLog.Log.d(TAG, "stream data finished1.");
                owner.writeDfuOpcode();
            } else {
                // Example: an offset of 480 out of 1600 bytes gives 30 percent.
                int dataPercentage = ((owner.bulkOffset * 100) / owner.totalLength);
                owner.notifyLoginProgress(dataPercentage, null);
                owner.writeNextStreamChunk();
            }
        }
        else if (characteristic.getUuid().compareTo(BCBeaconCommand.INDICATOR_CHARACTERISTIC_UUID) == 0) {
            final byte[] valueData = characteristic.getValue();

            BCLog.Log.d(TAG, "rspIndicator :%s", HexUtils.toHexString(valueData));
            // At least two bytes are needed to form the code, so shorter values are ignored.
            if (valueData.length < 2) {
                return;
            }

            // The code is built big-endian from the first two bytes; for example, 0x01 0x02 gives
            // 258.
            final int notifyCode = (valueData[0] << 8) + valueData[1];
            if (notifyCode == BCBeaconCommand.BCBeaconIndicatorResponse.OTA_RETRANS_REQ.getValue() && valueData.length >= 4) {
                // The byte index is built the same way from bytes 2 and 3. It is logged beside the
                // index times 16, the same 16 that was passed to prepareStreamWrite.
                final int byteIndex = (valueData[2] << 8) + valueData[3];
                BCLog.Log.d(TAG, "byteIndex %d, dataIndex %d, dataWorkout %d", byteIndex, owner.bulkOffset, byteIndex * 16);
            } else if (notifyCode == BCBeaconCommand.BCBeaconIndicatorResponse.OTA_ALIGN_ERROR.getValue()) {
                BCLog.Log.d(TAG, "OTA Alignment Error.notifyCode %d", notifyCode);
                owner.fail("OTA alignment error.");
            }
        }
        else if (characteristic.getUuid().compareTo(BCBeaconCommand.CONTROL_CHARACTERISTIC_UUID) == 0) {
            BCLog.Log.d(TAG, "write dfu data done.");
            owner.disconnectPeripheral();
        }
    }
}
