/*
 * Connection object given to each started command. It looks up the Bluetooth device for the
 * current command's beacon among the cached beacons, posts the GATT connect to the main looper,
 * and exposes the manager's shared gatt and configuration service. It also turns a command's
 * finish or failure into finishCommand followed by the completion callback.
 */
package com.valtenor.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

class CommandPeripheralHandler implements BCGattConnection {
    final BeaconCommandManager owner;

    CommandPeripheralHandler(BeaconCommandManager manager) {
        this.owner = manager;
    }

    @Override
    public BluetoothDevice findPeripheral(String peripheralUUID) {
        // Apart from this null check the argument is not consulted; the device comes from the
        // cached entry for the current command's beacon, and the method returns null when there is
        // no current command, beacon or cached entry.
        if(peripheralUUID == null)
            return null;
        BCLog.Log.d(BeaconCommandManager.TAG, "BeaconCommandM retrieving peripheral %s", peripheralUUID);
        BCBeaconInternal beaconInternal;
        if (this.owner.currentCommand != null && this.owner.currentCommand.beacon != null) {
            beaconInternal = ServiceLocator.getInstance().getHandler().findCachedBeacon(this.owner.currentCommand.beacon);
            if (beaconInternal != null) {
                return beaconInternal.getDevice();
            }
        }
        return null;
    }

    @Override
    public BluetoothGatt getGatt() {
        return this.owner.gatt;
    }

    @SuppressLint("NewApi")
    @Override
    public void connectPeripheral(final BluetoothDevice peripheral) {
        // No connection is attempted without both a device and a service context, since
        // connectGatt needs both.
        if ((peripheral == null) || (ValteNorSDKService.getServiceContext() == null)) {
            return;
        }
        BCLog.Log.d(BeaconCommandManager.TAG, "BeaconCommandM connecting peripheral %s", peripheral.getAddress());
        // connectGatt runs on the main looper inside ConnectGattTask.
        this.owner.handler.post(new ConnectGattTask(this, peripheral));
    }

    @Override
    public void onCommandFinished(BCBeaconCommand command) {
        if (command != null) {
            BCLog.Log.d(BeaconCommandManager.TAG, "BeaconCommandM command for peripheral %s did finish", command.getIdentifier());
            // finishCommand runs first, so by the time the callback receives code 0 the command is
            // FINISHED and teardown is already scheduled.
            this.owner.finishCommand(command);
            BCError error = new BCError(0, "no error.");
            if (command.getCallback() != null) {
                command.getCallback().onDidComplete(error);
            }
        }
    }

    @Override
    public void onCommandFailed(BCBeaconCommand command, BCError error) {
        if (command != null) {
            BCLog.Log.d(BeaconCommandManager.TAG, "BeaconCommandManager command for peripheral %s did fail to finish with error %s", command.getIdentifier(), error.getMessage());
            // As with success, the command is finished before its callback receives the error.
            this.owner.finishCommand(command);
            if (command.getCallback() != null) {
                command.getCallback().onDidComplete(error);
            }
        }
    }

    @Override
    public BluetoothGattService getService() {
        return this.owner.gattService;
    }

    @SuppressLint("NewApi")
    @Override
    public void disconnectPeripheral(final BluetoothDevice peripheral) {
        if (peripheral != null) {
            BCLog.Log.d(BeaconCommandManager.TAG, "BeaconCommandM disconnecting peripheral %s", peripheral.getAddress());
        }

        // Only clears the cached service; the actual disconnect and close happen through the
        // DisconnectTask that finishCommand posts.
        if (this.owner.gatt != null) {
            this.owner.gattService = null;
        }
    }

}
