/*
 * Sends one or more request parts to a beacon over GATT and collects one response per part.
 * markPreparingForConnection connects and installs DiscoverCallback. After discovery the first
 * part is polled, EnableNotificationTask turns on indications, and SendPartTask writes the part in
 * pieces on mainHandler. handleMilkWithoutWait joins response fragments that arrive as
 * indications. Each complete response polls and sends the next part, and when the response count
 * matches the part count the peripheral is disconnected and the command finished.
 */
package com.valtenor.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class RequestDataCommand extends BCBeaconCommand {
    /**
     * Sum of all part capacities and of bytes written so far, used for the send progress
     * percentage.
     */
    protected int totalBytes = 0;
    protected int sentBytes = 0;
    byte[] requestBytes;
    /**
     * Request data to send, one buffer per part
     */
    private List partBuffers;
    /**
     * Parts still to send; partBuffers keeps every part so its size can be compared with the
     * response count.
     */
    protected Queue requestQueue;
    public List responseDataArray;
    BluetoothGattService service;
    BluetoothGatt gatt;
    private BCGattConnection connectionManager;

    BCBeaconCommand.CommandCallback discoverCallback = new DiscoverCallback(this);
    protected BCBeaconCommand.CommandCallback dataCallback = new IndicatorCallback(this);

    public RequestDataCommand(BCBeaconInternal beaconInternal, String peripheralIdentifier) {
        super(beaconInternal, peripheralIdentifier);
        this.partBuffers = new ArrayList();
        this.requestQueue = new ConcurrentLinkedQueue();
        this.commandFlags = 5;
    }

    /**
     * data transfer characteristics
     */
    static final UUID INDICATOR_CHARACTERISTIC_UUID = UUID.fromString("EB459771-C9D6-4841-8748-DF477740AC0B");
    static final UUID DATA_CHARACTERISTIC_UUID = UUID.fromString("67A29537-CA4A-4536-ABEC-8B5C0A5B425B");

    /**
     * Reset to the number of parts by each nextRequest; DiscoverCallback spends one per
     * rediscovery.
     */
    int discoverRetries;

    void sendPart(BluetoothGattCharacteristic characteristic) {
        mainHandler.postDelayed(new SendPartTask(this, characteristic), 20);
    }

    /**
     * Uses capacity, so each part counts in full whatever its position or limit: parts of capacity
     * 20 and 10 give 30.
     */
    private void computeTotalBytes() {
        totalBytes = 0;
        Iterator partIterator = partBuffers.iterator();
        while(partIterator.hasNext()) {
            ByteBuffer part = (ByteBuffer) partIterator.next();
            totalBytes = totalBytes + part.capacity();
        }
        sentBytes = 0;
        BCLog.Log.d("BCBeaconRequestDataCommand", "total bytes: %d", this.totalBytes);
    }

    /**
     * Fetches connection, gatt and service in that order and returns false at the first missing
     * one.
     */
    final boolean initGatt() {
        connectionManager = getConnection();
        if (connectionManager == null) {
            return false;
        }
        gatt = connectionManager.getGatt();
        if (gatt == null) {
            return false;
        }
        service = connectionManager.getService();
        if (service == null) {
            return false;
        }
        return true;
    }

    public void setTimeout(int timeout) {
        commandFlags = timeout;
    }

    /**
     * partBuffers is replaced by the given parts, while the parts are appended to requestQueue;
     * both overloads reset the responses.
     */
    public void setRequestData(ByteBuffer requestData) {
        partBuffers.clear();
        partBuffers.add(requestData);
        this.requestQueue.addAll(partBuffers);
        this.responseDataArray = new ArrayList();
        this.computeTotalBytes();
    }

    public void setRequestData(List requestDataParts) {
        this.partBuffers.clear();
        this.partBuffers.addAll(requestDataParts);
        this.requestQueue.addAll(this.partBuffers);
        this.responseDataArray = new ArrayList();
        computeTotalBytes();
    }

    /**
     * 接收请求的数据
     */
    private byte[] receiveBuffer;
    /**
     * Reassembly state for the response in progress; receiveBuffer is null between responses.
     */
    private int receivedBytes;

    protected void handleMilkWithoutWait(byte[] characteristicValue) {
        if (characteristicValue == null || characteristicValue.length == 0) {
            return;
        }
        // The first byte is the response length, read as unsigned: 0xC8 is -56 as a Java byte and
        // becomes 200.
        int length = characteristicValue[0];
        if (length < 0) {
            length += 256;
        }

        // The buffer is sized by the first fragment of a response; each fragment adds at most 19
        // payload bytes and never writes past its end.
        if (receiveBuffer == null) {
            receiveBuffer = new byte[length];
            receivedBytes = 0;
        }

        int partLength = Math.min(19, characteristicValue.length - 1);
        partLength = Math.min(partLength, receiveBuffer.length - receivedBytes);
        System.arraycopy(characteristicValue, 1, receiveBuffer, receivedBytes, partLength);
        receivedBytes += partLength;
        // Progress runs from 25 to 95 across parts. With 2 parts, 1 response done and 100 of 200
        // bytes in, it is 35 + 25 + 17.5, shown as 77.
        notifyWriteProgress((int) (this.responseDataArray.size() * 70.0f / this.partBuffers.size() + 25.0f + this.receivedBytes * 70.0f / length / this.partBuffers.size()), "Sending");
        if (receivedBytes >= length) {
            // received complete data
            String currentPart = new String(receiveBuffer);
            BCLog.Log.d("BCBeaconRequestDataCommand", "%d of %d received. current part: %s", Integer.valueOf(receivedBytes), Integer.valueOf(length), currentPart);

            if (getCallback() != null) {
                byte[] partData = new byte[receiveBuffer.length];
                System.arraycopy(receiveBuffer, 0, partData, 0, receiveBuffer.length);

                ByteBuffer wrapper = ByteBuffer.wrap(partData);
                getCallback().onDidResponseData(Arrays.asList(wrapper));
            }

            receiveBuffer = null;
            receivedBytes = 0;
            this.responseDataArray.add(currentPart);
            // Each part expects exactly one response. When the counts match the command ends;
            // otherwise the next part is polled and its first piece sent.
            if (responseDataArray.size() == this.partBuffers.size()) {
                BCLog.Log.d("BCBeaconRequestDataCommand", "receive finished, responseDataArray.size: %d", Integer.valueOf(responseDataArray.size()));
                disconnectPeripheral();
                notifyWriteProgress(100, "Finished");
                finish();

            } else {
                nextRequest();
                sendPart(service.getCharacteristic(DATA_CHARACTERISTIC_UUID));
            }
        }
    }

    @Override
    public void markPreparingForConnection() {
        setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION);
        connectPeripheral();
        setCurrentCallback(discoverCallback);
    }

    @Override
    public boolean isTimedOut() {
        BCBeaconCommandState state = getState();
        if (state == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION) {
            long elapsedTime = System.currentTimeMillis() - getStateTimestamp().getTime();
            // Allows 15000 ms in the preparing state and 10000 ms while connecting; in either case
            // the callback gets an error before true is returned.
            if (elapsedTime > 5 * 1000 * 3) {
                // 超时
                if (getCallback() != null) {
                    BCError bcError = new BCError(-1, "connecting timeout(10s)");
                    getCallback().onDidComplete(bcError);
                }

                return true;
            }
        } else if (state == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTING) {
            long deltaTime = System.currentTimeMillis() - getStateTimestamp().getTime();
            if (deltaTime > 10 * 1000/*10s*/) {
                // 超时
                BCLog.Log.d("BCBeaconRequestDataCommand", "BeaconCommandM did canceling command with connecting timeout");

                if (getCallback() != null) {
                    BCError bcError = new BCError(-1, "connecting timeout(10s)");
                    getCallback().onDidComplete(bcError);
                }

                return true;
            }
        }
        return super.isTimedOut();
    }

    /**
     * Polls the next part and restarts its offset. requestBytes is the buffer's whole backing
     * array, so the part must be array-backed. An empty queue finishes the command and returns
     * false.
     */
    protected boolean nextRequest() {
        discoverRetries = this.partBuffers.size();
        ByteBuffer buffer = (ByteBuffer) this.requestQueue.poll();
        if (buffer == null) {
            BCLog.Log.d("BCBeaconRequestDataCommand", "reqQueue is empty");
            disconnectPeripheral();
            notifyWriteProgress(100, "Finished");
            finish();
            return false;
        }
        requestBytes = buffer.array();
        sentOffset = 0;
        return true;
    }

    int sentOffset;

    protected void sendRequest() {
        sendPart(service.getCharacteristic(DATA_CHARACTERISTIC_UUID));
    }
}
