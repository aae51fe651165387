package com.valtenor.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.nio.ByteBuffer;

/**
 * Writes a buffer of custom data to a beacon: connect, log in, then stream the bytes from offset to
 * the buffer's limit to the bulk data characteristic in 20-byte chunks, one chunk per write
 * acknowledgement. While chunks are written the state is CONTINUE_BLOCK_DATA, so a disconnect
 * queues the command again and the next run resumes at the last acknowledged byte.
 */
@TargetApi(18)
class BeaconBufferWriteCommand extends BCBeaconCommand {
    private static final String TAG = "BCBeaconBufferWriteCommand";

    private ByteBuffer buffer;
    /**
     * Index in the buffer up to which the beacon has acknowledged the data.
     */
    private int offset;
    private int blockStart;

    public BeaconBufferWriteCommand(BCBeaconInternal beacon, String peripheralIdentifier) {
        super(beacon, peripheralIdentifier);
    }

    public void setBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    @Override
    public void markPreparingForConnection() {
        setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION);
        notifyWriteProgress(1, "Connecting...");
        connectPeripheral();
        setCurrentCallback(connectCallback);
    }

    BCBeaconResponseHandler connectCallback = new BCBeaconResponseHandler() {
        @Override
        public void dispatchResponse(Object response) {
            // The service discovery result marks the connection; login comes next.
            setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTED);
            notifyWriteProgress(5, "Logging in...");
            BCLog.Log.d(TAG, "start logging in");
            beginIndicatorLogin(loginCallback);
        }
    };

    BCBeaconResponseHandler loginCallback = new BCBeaconResponseHandler() {
        @Override
        public void dispatchResponse(Object response) {
            // Absolute indexes: the buffer's own position is neither used nor moved.
            ByteBuffer source = buffer.duplicate();
            source.position(offset);
            byte[] data = new byte[source.remaining()];
            source.get(data);
            blockStart = offset;
            BCLog.Log.d(TAG, "logged in, writing %d bytes from offset %d", data.length, offset);
            setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONTINUE_BLOCK_DATA);
            prepareStreamWrite(data, 20);
            writeNextStreamChunk();
            setCurrentCallback(blockCallback);
        }
    };

    BCBeaconResponseHandler blockCallback = new BCBeaconResponseHandler() {
        @Override
        public void dispatchResponse(Object response) {
            if (response instanceof BluetoothGattDescriptor) {
                return;
            }
            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) response;
            if (characteristic.getUuid().compareTo(BULK_DATA_CHARACTERISTIC_UUID) == 0) {
                // Every chunk posted so far is acknowledged.
                offset = blockStart + bulkOffset;
                if (bulkOffset < totalLength) {
                    notifyWriteProgress((int) ((100.0f * bulkOffset) / totalLength), "Writing...");
                    writeNextStreamChunk();
                } else {
                    BCLog.Log.d(TAG, "buffer written.");
                    disconnectPeripheral();
                    notifyWriteProgress(100, "Finished");
                    finish();
                }
            }
        }
    };
}
