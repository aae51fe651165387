/*
 * Posted to the main looper by GattEventHandler after a successful descriptor write; it passes the
 * descriptor to the current command and does nothing when no command is running.
 */
package com.valtenor.sdk;

import android.bluetooth.BluetoothGattDescriptor;

class DescriptorWrittenTask implements Runnable {
    final GattEventHandler owner;
    final BluetoothGattDescriptor descriptor;

    DescriptorWrittenTask(GattEventHandler handler, BluetoothGattDescriptor descriptor) {
        this.owner = handler;
        this.descriptor = descriptor;
    }

    @Override
    public void run() {
        if (this.owner.owner.currentCommand != null) {
            this.owner.owner.currentCommand.dispatchResponse(this.descriptor);
        }
    }

}
