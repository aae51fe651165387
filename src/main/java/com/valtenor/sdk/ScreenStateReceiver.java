/*
 * Turns screen on/off broadcasts into scanner state changes: screen off forces state 0 and sets
 * the screen-off flag, and screen on clears the flag and requests state 1.
 */
package com.valtenor.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ScreenStateReceiver extends BroadcastReceiver {
    final BaseBleScanner scanner;
    ScreenStateReceiver(BaseBleScanner bleScanner){
        super();
        scanner = bleScanner;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            BCLog.Log.d("ValteNorBLEScanner", "Screen turned off. Application going in to background");
            // State 0 is applied before the flag is set, because applyApplicationState drops
            // changes while the screen is off unless the current state is 1.
            scanner.applyApplicationState(0);
            scanner.setScreenOff(true);
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            BCLog.Log.d("ValteNorBLEScanner", "Screen turned on");
            // The flag is cleared first so the request for 1 is not dropped; that request also
            // starts the foreground re-check timer.
            scanner.setScreenOff(false);

            BCLog.Log.d("ValteNorBLEScanner", "Screen on");
            scanner.requestApplicationState(1);
        }
    }
}
