/*
 * Receives the GATT callbacks for the manager's connection and routes them to the current command.
 * Most successful events are posted to the main looper as small tasks that call dispatchResponse.
 * Failures either fail the command, retry it, or tear down the gatt when no command is current.
 * For connection and discovery failures, commandFlags works as a remaining-retry count: it is
 * decremented and the command is re-queued with the duplicate check skipped.
 */
package com.valtenor.sdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.Locale;

class GattEventHandler extends BluetoothGattCallback {
    final BeaconCommandManager owner;

    GattEventHandler(BeaconCommandManager manager) {
        this.owner = manager;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {

        // The notification is dispatched later on the main looper, in order with the other posted
        // tasks.
        this.owner.handler.post(new CharacteristicChangedTask(this, characteristic));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic, int status) {
        // Unlike writes and notifications, a successful read is dispatched directly in this
        // callback rather than posted.
        BCBeaconCommand cmd = this.owner.currentCommand;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (cmd != null) {
                this.owner.currentCommand.dispatchResponse(characteristic);
            }
        } else {

            if (cmd != null) {
                this.owner.currentCommand.fail("onCharacteristicRead with failed status code " + status + ".");
            } else {
                // With no command running, a failed read only tears down the connection.
                this.owner.finishCommand(null);
            }
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            this.owner.handler.post(new CharacteristicWrittenTask(this, characteristic));
        } else {

            if (this.owner.currentCommand != null) {
                this.owner.currentCommand.fail("onCharacteristicWrite with failed status code " + status + ".");
            } else {
                this.owner.finishCommand(null);
            }
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                        int newState) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                // Discovery is posted, not started here; progress moves to 18.
                this.owner.handler.post(new DiscoverServicesTask(this));
                this.owner.updateProgress(this.owner.currentCommand, 18, "Discovering...");
                if (this.owner.currentCommand != null && this.owner.currentCommand.beacon != null) {
                    this.owner.currentCommand.beacon.needsToRediscoverPeripheral();
                }
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                BCLog.Log.d(BeaconCommandManager.TAG, "Command disconnected");
                // With no current command there is nothing to retry or fail.
                if (this.owner.currentCommand == null) return;
                // A command in CONTINUE_BLOCK_DATA is re-queued while still current; skipping the
                // duplicate check is what lets it in, because isDuplicate would match it against
                // itself.
                if(this.owner.currentCommand.getState() == BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONTINUE_BLOCK_DATA)
                {
                    BCLog.Log.d(BeaconCommandManager.TAG, "command continue ... ");
                    this.owner.addCommand(this.owner.currentCommand, true);
                }
                else if(this.owner.currentCommand.getState() == BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED) {
                    BCLog.Log.d(BeaconCommandManager.TAG, "onConnectionStateChange: gatt conn is closed with success");

                }
                else if(this.owner.currentCommand.commandFlags > 0){
                    this.owner.currentCommand.commandFlags--;
                    BCLog.Log.d(BeaconCommandManager.TAG, "command retry: %d disconnected when status is %s",this.owner.currentCommand.commandFlags,this.owner.currentCommand.getState().getDisplayName());
                    // finishCommand clears currentCommand, so keep the command to queue it again
                    BCBeaconCommand retryCommand = this.owner.currentCommand;
                    this.owner.finishCommand(retryCommand);
                    this.owner.addCommand(retryCommand, true);

                }
                else {
                    // With no retries left, the command fails with the name of the state it was
                    // in.
                    this.owner.currentCommand.fail("Disconnected when state is " + this.owner.currentCommand.getState().getDisplayName() + ".");
                }
            }
        } else {
            // Any status other than success is a connection error, whatever newState is.
            BCLog.Log.d(BeaconCommandManager.TAG, "Connection fail %d" , status);
            if(this.owner.currentCommand == null) {
                this.owner.finishCommand(null);
                return;
            }
            // Here the command is re-queued before it is finished, while it is still current, so
            // the skipped duplicate check is needed for it to be accepted.
            if(this.owner.currentCommand.commandFlags > 0){
                this.owner.currentCommand.commandFlags--;
                BCLog.Log.d(BeaconCommandManager.TAG, "command retry: %d due to conn err no:%d",this.owner.currentCommand.commandFlags, status);
                this.owner.addCommand(this.owner.currentCommand, true);
                this.owner.finishCommand(this.owner.currentCommand);
            }
            else {
                // The beacon is marked for rediscovery only on this final failure, not on retries.
                if (this.owner.currentCommand.beacon != null) {
                    this.owner.currentCommand.beacon.needsToRediscoverPeripheral();
                }
                this.owner.currentCommand.fail("onConnectionStateChange with fail status code " + status);

            }
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt,
                                  BluetoothGattDescriptor descriptor, int status) {
        // A failed descriptor write is only logged; the command is neither failed nor advanced
        // here.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            BCLog.Log.d(BeaconCommandManager.TAG, "onDescriptorWrite success %s", descriptor.getUuid());
            this.owner.handler.post(new DescriptorWrittenTask(this, descriptor));
        } else {
            BCLog.Log.d(BeaconCommandManager.TAG, "onDescriptorWrite fail");
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Takes the first service that matches the full configuration UUID or the short form
            // at offset 4, and stops scanning at the first service whose UUID is null.
            for (BluetoothGattService s : gatt.getServices()) {
                if (s != null && s.getUuid() != null && s.getUuid().toString() != null) {
                    String uuid = s.getUuid().toString().toUpperCase(Locale.getDefault());
                    if (uuid.equals(BeaconCommandManager.VALTENOR_CONF_SERVICE_UUID) || uuid.startsWith(BeaconCommandManager.VALTENOR_CONF_SERVICE, 4)) {
                        this.owner.gattService = s;
                        break;
                    }
                } else {
                    break;
                }
            }
            // Posted even when no service matched, in which case the connection's getService
            // returns null to the command.
            this.owner.handler.post(new ServicesDiscoveredTask(this));
        } else {
            BCLog.Log.d(BeaconCommandManager.TAG, "onServicesDiscovered fail");
            if (this.owner.currentCommand != null){
                // Same retry rule as a failed connection: decrement, re-queue while still current,
                // then finish.
                if(this.owner.currentCommand.commandFlags > 0){
                    this.owner.currentCommand.commandFlags--;
                    BCLog.Log.d(BeaconCommandManager.TAG, "command retry: %d  due to conn err no:%d",this.owner.currentCommand.commandFlags, status);
                    this.owner.addCommand(this.owner.currentCommand, true);
                    this.owner.finishCommand(this.owner.currentCommand);
                }
                else {
                    this.owner.currentCommand.fail("onServicesDiscovered with failed status code " + status + ".");

                }
            } else {
                this.owner.finishCommand(null);
            }
        }
    }
}
