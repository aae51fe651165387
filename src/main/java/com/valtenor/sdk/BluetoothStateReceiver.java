/*
 * Passes Bluetooth adapter on/off broadcasts to the scanner's listener and, when the adapter comes
 * on, also calls onBluetoothReady on the scanner.
 */
package com.valtenor.sdk;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class BluetoothStateReceiver extends BroadcastReceiver {
    final BaseBleScanner scanner;
    BluetoothStateReceiver(BaseBleScanner bleScanner){
        super();

        scanner = bleScanner;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or a missing extra yields ERROR, which matches neither branch; the
        // turning-on and turning-off states are ignored as well.
        final int state = intent != null ? intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                BluetoothAdapter.ERROR) : BluetoothAdapter.ERROR;

        if(state == BluetoothAdapter.STATE_ON){
            BCLog.Log.d("ValteNorBLEScanner", "Bluetooth enabled");
            // The listener is notified before onBluetoothReady runs; a null listener skips only
            // the notification.
            if(scanner.listener != null){
                scanner.listener.onBluetoothEnabled();
            }

            scanner.onBluetoothReady();
        }else if(state == BluetoothAdapter.STATE_OFF){
            BCLog.Log.d("ValteNorBLEScanner", "Bluetooth disabled");

            if(scanner.listener != null){
                scanner.listener.onBluetoothDisabled();
            }
        }
    }
}
