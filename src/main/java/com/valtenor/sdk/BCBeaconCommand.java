package com.valtenor.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Per-command state holder whose handler fields are swapped as each step completes; equality rests
 * on the beacon when one is set, otherwise on the peripheral identifier ignoring case.
 */
@TargetApi(18)
class BCBeaconCommand {
    /**
     * Replies arrive on this characteristic; whether the service has it decides between indicator
     * login and legacy login, and whether writeMilk waits for a reply.
     */
    public static final UUID INDICATOR_CHARACTERISTIC_UUID = UUID.fromString("EB459771-C9D6-4841-8748-DF477740AC0B");
    /**
     * Read by the legacy login; its value must be at least 8 bytes for readWaterCallback to accept
     * it.
     */
    public static final UUID READ_WATER_CHARACTERISTIC_UUID = UUID.fromString("9993F233-AC1E-4139-84C2-62DB29EA081C");
    /**
     * Receives the milk buffer at the end of either login path.
     */
    public static final UUID PASSCODE_CHARACTERISTIC_UUID = UUID.fromString("233E302C-8BD5-42C7-9868-2F8D67555051");
    /**
     * Takes every opcode-prefixed command and every bulk chunk.
     */
    public static final UUID CONTROL_CHARACTERISTIC_UUID = UUID.fromString("67A29537-CA4A-4536-ABEC-8B5C0A5B425B");
    /**
     * Takes the Eddystone URL stream chunks, which go through writeServiceCharacteristic instead
     * of writeCharacteristic.
     */
    public static final UUID BULK_DATA_CHARACTERISTIC_UUID = UUID.fromString("fc2bfb4c-bc72-4382-8dfc-91fe7d05c335");
    /**
     * Standard Client Characteristic Configuration descriptor UUID, the descriptor a client writes
     * to switch notifications or indications on for a characteristic.
     */
    public static final UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    protected BCBeaconInternal beacon;
    protected String identifier;
    /**
     * Only setActive and isActive touch this flag.
     */
    protected boolean active = false;
    /**
     * Guards indicatorOn and nothing else; the other fields are read and written without a lock.
     */
    private Object stateLock = new Object();
    protected Handler mainHandler;
    /**
     * Buffer, offset, total length and chunk size are shared by bulk and stream writes, so a
     * stream prepared while a bulk write is in progress overwrites it.
     */
    protected byte[] pendingData;
    /**
     * Advances only after a chunk was posted, so it counts queued bytes, not confirmed ones.
     */
    protected int bulkOffset;
    protected int totalLength;
    protected int chunkSize;
    /**
     * Starts as an empty array; requestMilk sends it Base64-encoded, and writeMilkWithPasscode
     * copies at most 16 bytes of it.
     */
    protected byte[] passcode = new byte[0];
    protected boolean indicatorOn = false;
    protected BluetoothDevice device;
    private BCBeaconCommandCallback callback;
    protected BCBeaconCommand.BCBeaconIndicatorResponse indicatorResponse;
    BCBeaconCommand.BCBeaconResponseHandler defaultCallback = new BCBeaconCommand.BCBeaconResponseHandler() {
        @Override
        public void dispatchResponse(Object obj) {
            BCLog.Log.d("BCBeaconCommand", "default callback version line1");
            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) obj;
            // A null characteristic or value fails the command before any byte is read.
            if (characteristic == null || characteristic.getValue() == null) {
                fail("Error in data from indicator output.");
                return;
            }
            byte[] value = characteristic.getValue();
            // A reply needs at least the status and opcode bytes.
            if (value.length < 2) {
                fail("Error in data from indicator output.");
                return;
            }
            // Bytes are signed, so a status of 0xFF becomes -1 and matches neither 0 nor 1, which
            // sends it to the last branch.
            int statusCode = value[0];
            int opcode = value[1];
            int updateFirst = 0;
            // A settings-string-end response ends the command either way. An error status goes
            // straight to the command callback as code -3, and the state is not set to failed;
            // with no command callback set, the command fails instead.
            if (opcode == BCBeaconOpcode.BC_BEACON_OPCODE_SETTINGS_STRING_END.getValue()) {
                if (statusCode == 1) {
                    if (getCallback() != null) {
                        getCallback().onDidComplete(new BCError(-3, String.format(Locale.US, "Beacon provided an invalid settings string end")));
                    } else {
                        fail("Beacon provided an invalid settings string end");
                    }
                    return;
                } else {
                    // Any status other than 1, not just 0, counts as a completed settings write.
                    finish();
                    return;
                }
            }

            BCLog.Log.d("BCBeaconCommand", "default callback version line2");
            if (opcode == BCBeaconOpcode.BC_BEACON_OPCODE_WRITE_VERSION_LINE_1.getValue() && statusCode == 1) {
                fail("User error: Can't write beacon settings to locked beacon");
            } else if (opcode == BCBeaconOpcode.BC_BEACON_OPCODE_WRITE_VERSION_LINE_1.getValue() && statusCode == 0) {
                // The update flag byte is optional; a two-byte reply means no update.
                if (characteristic.getValue().length > 2) {
                    byte updateFlag = characteristic.getValue()[2];
                    // Mask 8 tests bit 3; a flag of 0x0C also sets it, while 0x04 does not.
                    if ((updateFlag & 8) != 0) {
                        BCLog.Log.d("BCBeaconCommand", "update required.");
                        updateFirst = 1;
                    }
                }
                if (updateFirst == 1) {
                    // Both writes are posted one after the other without waiting for a reply; the
                    // reply to the string end then returns here and finishes the command.
                    writeDfuOpcode();
                    writeSettingsStringEnd();
                } else {
                    // uuidToBytes gives 16 bytes for a well-formed UUID, or an empty array, in
                    // which case only the opcode byte is sent.
                    writeOpcode(BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_WRITE_VERSION_LINE_2, uuidToBytes(beacon.getProximityUUIDString()));
                }
            } else if (opcode == BCBeaconOpcode.BC_BEACON_OPCODE_WRITE_VERSION_LINE_2.getValue() && statusCode == 0) {
                BCLog.Log.d("BCBeaconCommand", "Write version line 2 success.");
                // This handler reads the status from byte 0 and the opcode from byte 1, the
                // same order as the handler above.
                BCBeaconCommand.BCBeaconResponseHandler nextHandler = new BCBeaconCommand.BCBeaconResponseHandler() {
                    @Override
                    public void dispatchResponse(Object o) {
                        BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) o;
                        if (characteristic == null || characteristic.getValue() == null || characteristic.getValue().length < 2) {
                            fail("Error in data from indicator output.");
                            return;
                        }
                        byte status = characteristic.getValue()[0];
                        byte opcode = characteristic.getValue()[1];
                        if (opcode == BCBeaconOpcode.BC_BEACON_OPCODE_WRITE_VERSION_LINE_3.getValue() && status == 0) {
                            if (beacon.isEddystoneUrl()) {
                                BCLog.Log.d("BCBeaconCommand", "Eddystone URL");
                                // Chunks are 20 bytes; only the first chunk is posted here, and
                                // bulkOffset records how far the stream has got.
                                prepareStreamWrite(beacon.getEddystone().getEncodedUrlData(), 20);
                                writeNextStreamChunk();
                                return;
                            }
                            BCLog.Log.d("BCBeaconCommand", "Eddystone Regular");
                            writeSettingsStringEnd();
                        } else if (opcode == BCBeaconOpcode.BC_BEACON_OPCODE_WRITE_VERSION_LINE_3.getValue() && status == 1) {
                            if (beacon.isEddystoneUrl()) {
                                BCLog.Log.d("BCBeaconCommand", "Eddystone URL write gravy");
                                prepareStreamWrite(beacon.getEddystone().getEncodedUrlData(), 20);
                                writeNextStreamChunk();
                                return;
                            }
                            failWithError(new BCError(-11, "Firmware update required."));
                        } else {
                            fail("Failed to write settings string.");
                        }
                    }
                };
                BCLog.Log.d("BCBeaconCommand", "Write bulk data");
                setCurrentCallback(nextHandler);
                // With sendControl true, prepareBulkWrite stores the data and posts an indicator
                // enable; no chunk is written at this point.
                writeBulkData(beacon.getVersionLine3Bytes(), 20);
            } else {
                fail("Failed to write settings");
            }
        }
    };

    /**
     * Holds the last nativeConverter result; processMilk writes it to the passcode characteristic
     * when it is not null.
     */
    byte[] milk = null;

    /**
     * Current handler during legacy login, set by startLegacyLogin after the water read has been
     * posted.
     */
    BCBeaconCommand.BCBeaconResponseHandler readWaterCallback = new BCBeaconCommand.BCBeaconResponseHandler() {
        @Override
        public void dispatchResponse(Object obj) {
            // instanceof also rejects null, so a null response fails here rather than throwing.
            if (!(obj instanceof BluetoothGattCharacteristic)) {
                fail("wrong object in read water");
                return;
            }

            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) obj;

            // At least 8 bytes are needed; writeMilkWithPasscode uses the same first 8 bytes.
            if (characteristic.getValue() == null || characteristic.getValue().length < 8) {
                fail("Data error in read water");
                return;
            }

            byte[] water = characteristic.getValue();
            // requestMilk Base64-encodes passcode directly; it stays empty, as nothing sets it.
            requestMilk(water, passcode);
        }
    };

    /**
     * On any response, it prepares an empty bulk write with a chunk size of 0 and posts an
     * indicator enable.
     */
    BCBeaconCommand.BCBeaconResponseHandler setupCallback = new BCBeaconCommand.BCBeaconResponseHandler() {
        @Override
        public void dispatchResponse(Object obj) {
            prepareBulkWrite(new byte[0], 0, true);
        }
    };


    /**
     * Becomes current once indicatorEnableCallback has run, taking the indicator path of the
     * login.
     */
    BCBeaconCommand.BCBeaconResponseHandler loginStatusCallback = new LoginStatusHandler(this);

    /**
     * Every response goes to this handler; it starts as defaultCallback and moves as each step
     * completes.
     */
    protected BCBeaconCommand.BCBeaconResponseHandler currentCallback = defaultCallback;
    /**
     * Handler to resume after login. beginIndicatorLogin and startLegacyLogin set it, and
     * writeMilk clears it only when it makes it current at once.
     */
    BCBeaconCommand.BCBeaconResponseHandler pendingCallback = null;
    byte[] responseData = null;
    /**
     * Runs on the first response after the indicator enable was posted, then moves the command to
     * the login wait state.
     */
    BCBeaconCommand.BCBeaconResponseHandler indicatorEnableCallback = new BCBeaconCommand.BCBeaconResponseHandler() {
        @Override
        public void dispatchResponse(Object obj) {
            BCLog.Log.d("BCBeaconCommand", "indicator enabled.");
            setState(BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_LOGIN_INDICATOR_WAIT_FOR_BLE);
            setCurrentCallback(loginStatusCallback);
        }
    };

    /**
     * Current only when writeMilk waits for a reply; it forwards a null response to
     * pendingCallback.
     */
    BCBeaconCommand.BCBeaconResponseHandler milkResponseCallback = new BCBeaconCommand.BCBeaconResponseHandler() {
        @Override
        public void dispatchResponse(Object o) {
            // pendingCallback is still set in this branch because writeMilk left it in place when
            // it chose to wait.
            pendingCallback.dispatchResponse(null);
        }
    };

    /**
     * Null until setConnection; every GATT helper returns false while it is null.
     */
    BCGattConnection gattConnection;
    /**
     * Null until the first assignment; setState logs a null old state as "null".
     */
    protected BCBeaconCommand.BCBeaconCommandState state;
    /**
     * Only setState updates this, and only on a real change; failWithError, finish,
     * markPreparingForConnection and disconnectPeripheral assign state without touching it.
     */
    protected Date stateTimestamp;
    public int commandFlags;

    /**
     * The handler is bound to the main looper, so every posted GATT call runs on the main thread;
     * state stays null here.
     */
    public BCBeaconCommand(BCBeaconInternal beacon, String peripheralIdentifier) {
        mainHandler = new Handler(Looper.getMainLooper());
        this.beacon = beacon;
        this.identifier = peripheralIdentifier;
    }

    /**
     * Expects upper-case input: 'C' gives 12, while 'c', 'G' and any other character give 0.
     */
    private static byte hexNibble(char src) {
        if ('0' <= src && src <= '9') {
            return (byte) ((src - '0'));
        } else if ('A' <= src && src <= 'F') {
            return (byte) ((src - 'A') + 10);
        } else {
            return 0;
        }
    }

    /**
     * A null result from nativeConverter fails the command before anything is written; otherwise
     * the notify flag goes on to writeMilk.
     */
    private void processMilk(byte[] passcodeMilk, final boolean notify) {
        milk = (byte[]) SecurityUtils.nativeConverter(passcodeMilk, "".getBytes());

        if (milk == null) {
            fail("Milk is null.");
            return;
        }

        writeMilk(milk, notify);
    }

    /**
     * Sends a GET-milk request to beacons/<beacon id>/milk with the water as "water" and the
     * passcode as "status", both Base64 with no line wraps. The "milk" field of the reply is
     * decoded and passed to processMilk with notify set.
     */
    private void requestMilk(byte[] water, byte[] passcode) {
        String path = String.format(Locale.US, "beacons/%s/milk", beacon.getBeaconID());
        final String waterString = new String(Base64.encode(water, Base64.NO_WRAP));
        final String passcodeString = new String(Base64.encode(passcode, Base64.NO_WRAP));

        CacheRequestOperation getMilkOp = new CacheRequestOperation();
        getMilkOp.setEndpoint(path);
        getMilkOp.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_MILK);
        Map<String, String> parameters = new HashMap<>();
        parameters.put("water", waterString);
        parameters.put("status", passcodeString);
        getMilkOp.setParams(parameters);

        BCLog.Log.d("BCBeaconCommand", "get milk api:%s, path: %s", GsonHolder.getGson().toJson(parameters), getMilkOp.getEndpoint());

        getMilkOp.execute(new CacheRequestOperation.CacheRequestOperationCallback() {
            @Override
            public void onDidFind(CacheRequestOperation operation, JsonElement responseObject) {
                JsonObject responseDictionary = responseObject.getAsJsonObject();
                if (responseDictionary != null) {
                    String milkBase64 = responseDictionary.get("milk").getAsString();
                    byte[] milkBytes = null;
                    if (milkBase64 != null) {
                        milkBytes = Base64.decode(milkBase64, Base64.NO_WRAP);
                    }

                    // Notify is true here, so writeMilk hands control back to pendingCallback
                    // without waiting for a reply.
                    processMilk(milkBytes, true);
                } else {
                    fail("failed to retrieve encrypted passcode");
                }
            }

            @Override
            public void onDidComplete(BCError operationError) {
                // A null error means success, which onDidFind has already handled, so only a
                // non-null error fails the command.
                if (operationError != null) {
                    fail("failed to retrieve encrypted passcode");
                }
            }
        });
    }

    /**
     * Posts the milk to the passcode characteristic. If notify is set, or the service or indicator
     * is missing, pendingCallback becomes current at once and is cleared. Otherwise
     * milkResponseCallback waits for the reply. A failed post fails the command.
     */
    private void writeMilk(byte[] milkBuffer, final boolean notify) {
        if (writeCharacteristic(milkBuffer, PASSCODE_CHARACTERISTIC_UUID)) {
            setState(BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_LOGIN_WRITE_MILK);

            BluetoothGattService service = gattConnection.getService();
            BluetoothGattCharacteristic indicator = null;
            if (null != service) {
                indicator = service.getCharacteristic(INDICATOR_CHARACTERISTIC_UUID);
            }
            // With notify false and an indicator present, the pending handler must wait for the
            // beacon's reply to the milk write.
            if (notify || null == service || null == indicator) {
                setCurrentCallback(pendingCallback);
                pendingCallback = null;
                BCLog.Log.d("BCBeaconCommand", "write milk.");
            } else {
                setCurrentCallback(milkResponseCallback);
                BCLog.Log.d("BCBeaconCommand", "waiting for milk response.");
            }
        } else {
            fail("Milk mixed passcode fail.");
        }
    }

    /**
     * Same as the server path, except that notify is false, so writeMilk waits for a reply when an
     * indicator exists.
     */
    private void handleMilkWithoutWait(byte[] passcodeMilk) {
        processMilk(passcodeMilk, false);
    }

    private void writeMilkNoIndicator(byte[] milkBuffer) {
        writeMilk(milkBuffer, false);
    }

    /**
     * Builds the milk locally. The first 8 bytes of water and up to 16 bytes of passcode go into
     * zero-padded 16-byte buffers, nativeTransform runs with an all-zero 16-byte IV, and its first
     * 8 bytes are written. A 4-byte passcode, for example, leaves bytes 4 to 15 as zero.
     */
    private void writeMilkWithPasscode(byte[] water) {
        byte[] waterbytes = new byte[16];
        byte[] passcodebytes = new byte[16];
        byte[] iv = new byte[16];
        byte[] dataToWrite = new byte[8];

        // Water shorter than 8 bytes leaves the rest of the buffer zero; bytes past 8 are dropped.
        System.arraycopy(water, 0, waterbytes, 0, Math.min(8, water.length));
        if (passcode != null) {
            System.arraycopy(passcode, 0, passcodebytes, 0, Math.min(16, passcode.length));
        }

        BCLog.Log.d("BCBeaconCommand", "waterbytes: %s, passcodebytes:%s,iv:%s", GsonHolder.getGson().toJson(waterbytes), "<hidden>", GsonHolder.getGson().toJson(iv));
        byte[] milkwithpasscode = SecurityUtils.nativeTransform(waterbytes, passcodebytes, iv);

        BCLog.Log.d("BCBeaconCommand", "milk with passcode: %s, passcode: %s", GsonHolder.getGson().toJson(milkwithpasscode), "<hidden>");
        // Fewer than 8 result bytes cannot fill dataToWrite, so the command fails instead.
        if (milkwithpasscode == null || milkwithpasscode.length < 8) {
            fail("writeMilkForPasscodeWaterData failed.");
            return;
        }

        System.arraycopy(milkwithpasscode, 0, dataToWrite, 0, 8);
        BCLog.Log.d("BCBeaconCommand", "dataToWrite with milk:%s", GsonHolder.getGson().toJson(dataToWrite));

        writeMilkNoIndicator(dataToWrite);
    }

    public void writeOpcodeByte(byte opcode) {
        byte[] buff = new byte[1];
        buff[0] = opcode;
        writeOpcode(BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_WRITE_VERSION_LINE_3, buff);
    }

    public void writeAdvertisingSettings(byte loudness, int targetSpeedMs, byte measuredPowerAt1Meter, byte beaconMode, int major, int minor, int businessUUID) {
        BCLog.Log.d("BCBeaconCommand", "loudness: %d,targetSpeedMs:%d,measuredPowerAt1Meter:%d,beaconMode:%d,major:%d,minor:%d"
                , loudness, targetSpeedMs, measuredPowerAt1Meter, beaconMode, major, minor);

        int PASSCODE_LENGTH = 10000;
        byte[] data = (byte[]) SecurityUtils.nativeCompositor(loudness, targetSpeedMs, measuredPowerAt1Meter, beaconMode, major, minor, businessUUID, PASSCODE_LENGTH);
        writeOpcode(BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_WRITE_VERSION_LINE_1, data);
    }

    /**
     * Passes progress to the command callback, if one is set, with kind 256; read progress uses
     * 258 and login progress 257.
     */
    protected void notifyWriteProgress(int progress, String description) {
        if (getCallback() != null) {
            getCallback().onDidUpdateProgress(256, progress, description);
        }
    }

    /**
     * Setting the state it already has keeps the old timestamp, so timeouts count from the first
     * entry into a state; the change is logged on every call.
     */
    public void setState(BCBeaconCommand.BCBeaconCommandState newState) {
        BCBeaconCommand.BCBeaconCommandState oldState = state;
        if (newState != state) {
            state = newState;
            stateTimestamp = new Date();
        }
        BCLog.Log.d("BCBeaconCommand", "Beacon command state changed from %s to %s", oldState == null ? "null" : oldState.getDisplayName(), newState.getDisplayName());
    }

    public void writeOpcode(BCBeaconCommand.BCBeaconOpcode opcode, byte[] data) {
        BCLog.Log.d("BCBeaconCommand", "writeOpcode %s", opcode);
        byte[] buff;

        byte oc = (byte) opcode.getValue();
        if (data != null) {
            buff = new byte[data.length + 1];
            buff[0] = oc;
            System.arraycopy(data, 0, buff, 1, data.length);
        } else {
            buff = new byte[1];
            buff[0] = oc;
        }
        if (!writeCharacteristic(buff, CONTROL_CHARACTERISTIC_UUID)) {
            fail("Write control data fail");
        }
    }

    public void setCurrentCallback(BCBeaconCommand.BCBeaconResponseHandler currentCallback) {
        this.currentCallback = currentCallback;
    }

    public void setCallback(BCBeaconCommandCallback callback) {
        this.callback = callback;
    }

    /**
     * Sets FAILED directly, leaving the timestamp as it was, and reports the error to the
     * connection if one is set; without a connection nothing else happens.
     */
    public void failWithError(BCError error) {
        state = BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
        if (null != gattConnection) {
            gattConnection.onCommandFailed(this, error);
        }
    }

    public void setConnection(BCGattConnection connection) {
        this.gattConnection = connection;
    }

    /**
     * Entry point for every GATT result; with no current handler the result is dropped.
     */
    public void dispatchResponse(Object data) {
        if (null != currentCallback) {
            currentCallback.dispatchResponse(data);
        }
    }

    /**
     * Goes through setState so the timestamp records the failure, then reports the message as
     * BCError code -1.
     */
    public void fail(String errorMsg) {
        setState(BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED);
        failWithError(new BCError(-1, errorMsg));
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Sends 17 bytes, opcode 0x07 followed by the first 16 bytes of iv; an iv shorter than 16
     * bytes makes arraycopy throw.
     */
    protected void writeInitializationVector(byte[] iv) {
        byte[] ivBytes = new byte[17];
        ivBytes[0] = (byte) BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_SECURE_SETTINGS_INITIALIZATION_VECTOR.getValue();
        System.arraycopy(iv, 0, ivBytes, 1, 16);
        writeCharacteristic(ivBytes, CONTROL_CHARACTERISTIC_UUID);
        BCLog.Log.d("BCBeaconCommand", "writing iv...[%s]", HexUtils.toHexString(ivBytes));
    }

    /**
     * Always takes the indicator-enable path of prepareBulkWrite.
     */
    protected void writeBulkData(byte[] data, int chunkSize) {
        prepareBulkWrite(data, chunkSize, true);
    }

    /**
     * bulk数据写入蓝牙设备中；sendControl为true时先开启indicator
     */
    protected void prepareBulkWrite(byte[] data, int chunkSize, boolean sendControl) {
        // Resets the shared transfer fields, so a new bulk write restarts at offset 0.
        bulkOffset = 0;
        totalLength = data.length;
        this.chunkSize = chunkSize;
        pendingData = data;
        BCLog.Log.d("BCBeaconCommand", "bulk data to write: [%s]", HexUtils.toHexString(data));
        // With sendControl true no chunk is written here; writeNextBulkChunk has to be called once
        // the indicator is on.
        if (sendControl) {
            enableIndicator(sendControl);
        } else {
            writeNextBulkChunk();
        }
    }

    public boolean isActive() {
        return this.active;
    }

    /**
     * 读取设备中的数据
     *
     * @param serviceUuid 特征id
     * @return 是否成功
     */
    public boolean readCharacteristic(UUID serviceUuid) {
        boolean success = true;
        if (null != gattConnection) {
            final BluetoothGatt gatt = gattConnection.getGatt();
            if (null != gatt) {
                final BluetoothGattService service = gattConnection.getService();
                // A missing service sets FAILED directly without calling fail, so the connection
                // is not told.
                if (null == service) {
                    state = BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
                    return false;
                }
                // The lookup can return null when the service lacks this characteristic; the read
                // is posted anyway.
                final BluetoothGattCharacteristic characteristic = service.getCharacteristic(serviceUuid);
                // The read runs later on the main thread, and its result comes back through
                // dispatchResponse.
                mainHandler.post(new Runnable() {
                    public void run() {
                        gatt.readCharacteristic(characteristic);
                    }
                });
            } else {
                success = false;
            }
        } else {
            // Without a connection the method returns false and the state is left as it was.
            success = false;
        }
        return success;
    }

    /**
     * 写入数据到指定特征之中
     *
     * @param data        写入的具体数据
     * @param serviceUuid 特征id
     * @return 是否成功
     */
    public boolean writeCharacteristic(final byte[] data, final UUID serviceUuid) {
        if (null != gattConnection) {
            final BluetoothGatt gatt = gattConnection.getGatt();
            if (null != gatt) {
                final BluetoothGattService service = gattConnection.getService();
                if (null != service) {
                    // The characteristic is looked up when the task runs on the main thread, not
                    // when the write is queued.
                    mainHandler.post(new Runnable() {
                        public void run() {
                            BluetoothGattCharacteristic characteristic = service.getCharacteristic(serviceUuid);
                            characteristic.setValue(data);
                            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            gatt.writeCharacteristic(characteristic);
                        }
                    });
                    // True means only that the write was queued; the GATT result arrives later
                    // through dispatchResponse.
                    return true;
                }
            }
            // A missing gatt or service sets FAILED directly, without notifying the connection.
            state = BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
            return false;
        }
        return false;
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * A valid UUID string gives a 17-byte write: opcode 0x01 followed by its 16 bytes.
     */
    public void writeUuidOpcode(String uuid) {
        writeOpcode(BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_WRITE_VERSION_LINE_2, uuidToBytes(uuid));
    }

    /**
     * Checks connection, gatt and service first; if any is missing the command fails. With an
     * indicator it enables it and waits in indicatorEnableCallback; without one it falls back to
     * the legacy water read.
     */
    public void beginIndicatorLogin(BCBeaconCommand.BCBeaconResponseHandler cb) {
        boolean valid = false;
        BluetoothGatt gatt = null;
        BluetoothGattService service = null;
        if (gattConnection != null) {
            gatt = gattConnection.getGatt();
            if (gatt != null) {
                service = gattConnection.getService();
                if (service != null) {
                    valid = true;
                }
            }
        }

        if (!valid) {
            setState(BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED);
            fail("Read water failed.");
            return;
        }

        BluetoothGattCharacteristic indicator = service.getCharacteristic(INDICATOR_CHARACTERISTIC_UUID);
        BCLog.Log.d("BCBeaconCommand", "CH_UUID_INDICATOR is %s, mPasscode: %s", indicator == null ? "null" : indicator.getUuid().toString(), passcode == null ? "null" : "<hidden>");
        setIndicatorOn(indicator != null);

        // Stored before either path runs, so writeMilk or milkResponseCallback can restore it once
        // login ends.
        pendingCallback = cb;
        if (indicator != null) {
            enableIndicator(true);
            // State and handler are set after the enable is posted; the reply arrives later and
            // reaches indicatorEnableCallback.
            setState(BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_ENABLE_INDICATOR);
            setCurrentCallback(indicatorEnableCallback);
        } else {
            BCLog.Log.d("BCBeaconCommand", "call legacy login 2.");
            startLegacyLogin(cb);
        }
    }

    /**
     * Sends 17 bytes, opcode 0x09 followed by the first 16 bytes of macData.
     */
    protected void writeMacData(byte[] macData) {
        byte[] cmdBuff = new byte[17];
        cmdBuff[0] = (byte) BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_SECURE_SETTINGS_MAC.getValue();
        System.arraycopy(macData, 0, cmdBuff, 1, 16);
        writeCharacteristic(cmdBuff, CONTROL_CHARACTERISTIC_UUID);
        BCLog.Log.d("BCBeaconCommand", "writing mac data...[%s]", HexUtils.toHexString(cmdBuff));
    }

    /**
     * Sets the same transfer fields as prepareBulkWrite, but posts nothing and enables no
     * indicator; the caller starts the stream with writeNextStreamChunk.
     */
    protected void prepareStreamWrite(byte[] data, int chunkSize) {
        bulkOffset = 0;
        totalLength = data.length;
        this.chunkSize = chunkSize;
        pendingData = data;
        BCLog.Log.d("BCBeaconCommand", "stream data to write: %d bytes, %s", data.length, GsonHolder.getGson().toJson(data));
    }

    protected void notifyReadProgress(int progress, String description) {
        if (getCallback() != null) {
            getCallback().onDidUpdateProgress(258, progress, description);
        }
    }

    /**
     * Posts an IndicatorSwitchTask and returns true only when the indicator characteristic exists.
     * A missing gatt, service or indicator sets FAILED directly and returns false.
     */
    protected boolean enableIndicator(final boolean enable) {
        if (null != gattConnection) {
            BluetoothGatt gatt = gattConnection.getGatt();
            if (null != gatt) {
                BluetoothGattService service = gattConnection.getService();
                if (null != service) {
                    BluetoothGattCharacteristic charIndicator = service.getCharacteristic(INDICATOR_CHARACTERISTIC_UUID);
                    if (null != charIndicator) {
                        mainHandler.post(new IndicatorSwitchTask(this, gatt, charIndicator, enable));
                        return true;
                    }
                }
            }
            state = BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
            return false;
        }
        return false;
    }

    /**
     * 向一个确定的{@link UUID}的特征中写入数据
     *
     * @param data 写入的数据
     * @param uuid 特征id
     * @return 是否成功
     */
    public boolean writeServiceCharacteristic(final byte[] data, final UUID uuid) {
        if (null != gattConnection) {
            final BluetoothGatt gatt = gattConnection.getGatt();
            if (null != gatt) {
                final BluetoothGattService service = gattConnection.getService();
                if (null != service) {
                    // Works the same way as writeCharacteristic, with the same queued-only meaning
                    // for true; stream chunks use it to reach the bulk data characteristic.
                    mainHandler.post(new Runnable() {
                        public void run() {
                            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
                            characteristic.setValue(data);
                            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            gatt.writeCharacteristic(characteristic);
                        }
                    });
                    return true;
                }
            }
            state = BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED;
            return false;
        }
        return false;
    }

    public BCBeaconCommand.BCBeaconCommandState getState() {
        return this.state;
    }

    protected void notifyLoginProgress(int progress, String description) {
        if (getCallback() != null) {
            getCallback().onDidUpdateProgress(257, progress, description);
        }
    }

    /**
     * The water read is posted before the state and handler change; the result arrives later
     * through dispatchResponse, where readWaterCallback takes it.
     */
    public void startLegacyLogin(BCBeaconCommand.BCBeaconResponseHandler cb) {
        if (!readCharacteristic(READ_WATER_CHARACTERISTIC_UUID)) {
            fail("Read water failed.");
            return;
        }
        setState(BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_LOGIN_READ_WATER);
        setCurrentCallback(readWaterCallback);
        pendingCallback = cb;
        BCLog.Log.d("BCBeaconCommand", "read water");
    }

    protected void setIndicatorOn(boolean indOn) {
        synchronized (stateLock) {
            indicatorOn = indOn;
        }
    }

    /**
     * Removes dashes, requires exactly 32 characters and upper-cases them, then packs each pair of
     * hex digits into one byte: "9a" becomes 0x9A. Any other length gives an empty array.
     */
    protected byte[] uuidToBytes(String uuidString) {
        String uuidNoDash = uuidString.replace("-", "");
        if (uuidNoDash.length() != 32) {
            return new byte[0];
        }

        String hex = uuidNoDash.toUpperCase(Locale.US);
        byte[] bytes = new byte[16];

        for (int i = 0; i < 16; i++) {
            // The high nibble goes first; the cast keeps values such as 0xF0 as negative bytes,
            // and the OR below fills the low nibble.
            bytes[i] = (byte) (hexNibble(hex.charAt(i * 2)) << 4);
            bytes[i] = (byte) (bytes[i] | hexNibble(hex.charAt(1 + i * 2)));
        }

        return bytes;
    }

    public Date getStateTimestamp() {
        return stateTimestamp;
    }

    public BCBeaconCommandCallback getCallback() {
        return callback;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BCBeaconCommand)) {
            return false;
        }
        BCBeaconCommand other = (BCBeaconCommand) o;
        // When this beacon is set, the beacon alone decides equality and the identifiers are
        // ignored.
        if (null != beacon) {
            return null != other.beacon ? beacon.equals(other.beacon) : false;
        } else if (null != other.beacon) {
            return false;
        }
        // Reached only when both beacons are null; identifiers then match ignoring case, and two
        // null identifiers are equal.
        if (null != identifier) {
            return null != other.identifier ? identifier.equalsIgnoreCase(other.identifier) : false;
        }
        return null == other.identifier;
    }

    public BCGattConnection getConnection() {
        return this.gattConnection;
    }

    public void refreshBeaconInternal() {
        // A cached match replaces both the beacon and the identifier, which changes equals and
        // hashCode for this command.
        BCBeaconInternal cachedBeacon = ServiceLocator.getInstance().getHandler().findCachedBeacon(this.beacon);
        if (null != cachedBeacon) {
            this.beacon = cachedBeacon;
            this.identifier = cachedBeacon.getPeripheralIdentifier();
        }
    }

    public void markPreparingForConnection() {
        // Assigned directly, so the timestamp is not refreshed and the 30 s preparing timeout
        // counts from the last setState change.
        this.state = BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION;
    }


    @Override
    public int hashCode() {
        // Seed 31 plus the beacon hash, or, when there is no beacon, a fold over the lower-cased
        // identifier so case-insensitive equal identifiers hash alike. "Ab" gives 31*31+97 = 1058,
        // then 31*1058+98 = 32896; with neither set the hash is 31.
        int hash = 31;
        if (null != beacon) {
            hash += beacon.hashCode();
        } else if (null != identifier) {
            for (int i = 0; i < identifier.length(); i++) {
                hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(identifier.charAt(i)));
            }
        }
        return hash;
    }

    public void connectPeripheral() {
        if (null != gattConnection) {
            // Looks the device up by the beacon's peripheral identifier; without a connection the
            // method does nothing and the state does not change.
            device = gattConnection.findPeripheral(beacon.getPeripheralIdentifier());
            // check for valid device
            if (null != device) {
                setState(BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTING);
                gattConnection.connectPeripheral(device);
            } else {
                fail("Peripheral is null.");
            }
        }
    }

    public void disconnectPeripheral() {
        // Assigned directly, leaving the timestamp unchanged; device is still null if
        // connectPeripheral never found one.
        state = BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_DISCONNECTING;
        if (null != gattConnection) {
            gattConnection.disconnectPeripheral(device);
        }
    }

    /**
     * Sets FINISHED directly and reports to the connection if one is set.
     */
    public void finish() {
        state = BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED;
        if (null != gattConnection) {
            gattConnection.onCommandFinished(this);
        }
    }

    /**
     * Every state times out after more than 30000 ms since stateTimestamp; exactly 30000 ms is not
     * a timeout. Only READY and CONNECTING report to the callback, with codes -4 and -1; the other
     * states, and those two with no callback, just return true. For example, CONNECTING checked
     * 31000 ms after entry calls onDidComplete with code -1.
     */
    public boolean isTimedOut() {
        final int TIMEOUT_MS = 30000;
        BCError error = null;
        if (getState() == BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_READY) {
            long now = System.currentTimeMillis();
            if ((now - getStateTimestamp().getTime()) > TIMEOUT_MS) {
                BCLog.Log.d("BCBeaconCommand", "BeaconCommandM did canceling command with Ready timeout");
                if (getCallback() == null) {
                    return true;
                }
                error = new BCError(-4, "command ready timeout(30s), check bluetooth.");
            } else {
                return false;
            }
        } else if (getState() == BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION) {
            long now = System.currentTimeMillis();
            if ((now - getStateTimestamp().getTime()) > TIMEOUT_MS) {
                return true;
            } else {
                return false;
            }
        } else if (getState() == BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTING) {
            long now = System.currentTimeMillis();
            if ((now - getStateTimestamp().getTime()) > TIMEOUT_MS) {
                BCLog.Log.d("BCBeaconCommand", "BeaconCommandM did canceling command with connecting timeout");
                if (getCallback() == null) {
                    return true;
                }
                error = new BCError(-1, "connecting timeout(30s)");
            } else {
                return false;
            }
        } else {
            long now = System.currentTimeMillis();
            if ((now - getStateTimestamp().getTime()) > TIMEOUT_MS) {
                BCLog.Log.d("BCBeaconCommand", "BeaconCommandM did cancelling command with command state timeout");
                return true;
            } else {
                return false;
            }
        }
        // Reached only from the READY and CONNECTING branches, after getCallback was checked to be
        // non-null.
        getCallback().onDidComplete(error);
        return true;
    }

    protected boolean isIndicatorOn() {
        synchronized (stateLock) {
            return indicatorOn;
        }
    }


    protected void writeNextBulkChunk() {
        // Takes whatever remains, capped at chunkSize: 45 bytes in 20-byte chunks go out as 20, 20
        // and 5. Once bulkOffset equals totalLength, the size is 0 and an empty write is posted.
        int size = Math.min(chunkSize, totalLength - bulkOffset);
        byte[] buffer = new byte[size];
        System.arraycopy(pendingData, bulkOffset, buffer, 0, size);
        BCLog.Log.d("BCBeaconCommand", "writing bulk data: [%s]", HexUtils.toHexString(buffer));
        // The offset moves only when the post succeeds, so a failed chunk stays at the same offset
        // while the command fails.
        if (writeCharacteristic(buffer, CONTROL_CHARACTERISTIC_UUID)) {
            bulkOffset += size;
        } else {
            fail("Write bulk data failed.");
        }
    }

    /**
     * A one-byte write of opcode 0x03; when its reply arrives at defaultCallback with a status
     * other than 1, the command finishes.
     */
    protected void writeSettingsStringEnd() {
        byte[] cmdBuff = new byte[1];
        cmdBuff[0] = (byte) BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_SETTINGS_STRING_END.getValue();
        if (!writeCharacteristic(cmdBuff, CONTROL_CHARACTERISTIC_UUID)) {
            BCLog.Log.d("BCBeaconCommand", "Write settings string end opcode failed.");
            fail("Write settings string end opcode failed.");
        }
    }

    /**
     * Same slicing as writeNextBulkChunk, but the chunks go to the bulk data characteristic
     * through writeServiceCharacteristic.
     */
    protected void writeNextStreamChunk() {
        int size = Math.min(chunkSize, totalLength - bulkOffset);
        byte[] buffer = new byte[size];
        System.arraycopy(pendingData, bulkOffset, buffer, 0, size);
        BCLog.Log.d("BCBeaconCommand", "writing stream data: %s", HexUtils.toHexString(buffer));
        if (writeServiceCharacteristic(buffer, BCBeaconCommand.BULK_DATA_CHARACTERISTIC_UUID)) { //gravy
            bulkOffset += size;
        } else {
            fail("Write gravy data failed.");
        }
    }

    protected void writeDfuOpcode() {
        byte[] bytes = new byte[1];
        bytes[0] = (byte) BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_GO_DFU.getValue();
        if (!writeCharacteristic(bytes, BCBeaconCommand.CONTROL_CHARACTERISTIC_UUID)) {
            BCLog.Log.d("BCBeaconCommand", "DFU write status op fail.");
            fail("Write DFU OP failed.");
        }
    }

    /**
     * Steps of a command, in the order a command passes through them. setState logs the display
     * names.
     */
    public enum BCBeaconCommandState {
        BC_BEACON_COMMAND_STATE_READY("Ready"),
        BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION("Preparing for connection"),
        BC_BEACON_COMMAND_STATE_CONNECTING("Connecting"),
        BC_BEACON_COMMAND_STATE_CONNECTED("Connected"),
        BC_BEACON_COMMAND_STATE_ENABLE_INDICATOR("Enable indicator"),
        BC_BEACON_COMMAND_STATE_LOGIN_INDICATOR_WAIT_FOR_BLE("Login indicator wait for BLE"),
        BC_BEACON_COMMAND_STATE_LOGIN_READ_WATER("Login read water"),
        BC_BEACON_COMMAND_STATE_LOGIN_WRITE_MILK("Login write milk"),
        BC_BEACON_COMMAND_STATE_WRITE_CONTROL_DATA("Write control data"),
        BC_BEACON_COMMAND_STATE_WRITE_UUID("Write UUID"),
        BC_BEACON_COMMAND_STATE_WRITE_VERSION("Write version"),
        BC_BEACON_COMMAND_STATE_KEEP_ALIVE("Keep alive"),
        BC_BEACON_COMMAND_STATE_WRITE_FIRMWARE("Write firmware"),
        BC_BEACON_COMMAND_STATE_CONTINUE_BLOCK_DATA("Continue block data"),
        BC_BEACON_COMMAND_STATE_DISCONNECTING("Disconnecting"),
        BC_BEACON_COMMAND_STATE_FINISHED("Finished"),
        BC_BEACON_COMMAND_STATE_FAILED("Failed");

        private final String displayName;

        BCBeaconCommandState(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * First byte of a write to the control characteristic. The beacon answers on the indicator
     * with [status, opcode]; defaultCallback reads 0 to 3 as the replies to version lines 1 to 3
     * and to the settings string end. The code gives no number for the other opcodes: they take
     * the next free values.
     */
    public enum BCBeaconOpcode {
        BC_BEACON_OPCODE_WRITE_VERSION_LINE_1(0x00),
        BC_BEACON_OPCODE_WRITE_VERSION_LINE_2(0x01),
        BC_BEACON_OPCODE_WRITE_VERSION_LINE_3(0x02),
        BC_BEACON_OPCODE_SETTINGS_STRING_END(0x03),
        BC_BEACON_OPCODE_SETTINGS_STRING_BULK(0x04),
        BC_BEACON_OPCODE_GET_UNENCRYPTED_STATUS(0x05),
        BC_BEACON_OPCODE_GET_ENCRYPTED_STATUS(0x06),
        BC_BEACON_OPCODE_SECURE_SETTINGS_INITIALIZATION_VECTOR(0x07),
        BC_BEACON_OPCODE_SECURE_SETTINGS_BULK_DATA(0x08),
        BC_BEACON_OPCODE_SECURE_SETTINGS_MAC(0x09),
        BC_BEACON_OPCODE_PREPARE_FUTURE_SETTINGS_UPDATE(0x0A),
        BC_BEACON_OPCODE_PREPARE_OTA(0x0B),
        BC_BEACON_OPCODE_OTA_HEADER_WRITE(0x0C),
        BC_BEACON_OPCODE_GO_DFU(0x0D),
        BC_BEACON_OPCODE_POWER_ON(0x0E),
        BC_BEACON_OPCODE_ERASE_BLOCK_0(0x0F),
        BC_BEACON_OPCODE_ERASE_BLOCK_1(0x10),
        BC_BEACON_OPCODE_ERASE_POINTER(0x11),
        BC_BEACON_OPCODE_REQUEST_DATA(0x12);

        private final int value;

        BCBeaconOpcode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Codes the beacon indicates while firmware is streamed, read as (byte 0 << 8) + byte 1. The
     * code gives no numbers; both keep bytes below 0x80 so the signed sum stays positive.
     */
    public enum BCBeaconIndicatorResponse {
        OTA_RETRANS_REQ(0x0F01),
        OTA_ALIGN_ERROR(0x0F02);

        private final int value;

        BCBeaconIndicatorResponse(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Takes the next GATT result for a command: a characteristic that was read, written or
     * indicated, a descriptor that was written, or null after service discovery and login.
     */
    interface BCBeaconResponseHandler {
        void dispatchResponse(Object response);
    }

    /**
     * A response handler for one step of the firmware update and request-data commands.
     */
    interface CommandCallback extends BCBeaconResponseHandler {
    }
}
