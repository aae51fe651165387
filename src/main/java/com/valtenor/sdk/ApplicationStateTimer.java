/*
 * Delayed task posted by requestApplicationState on the scanner's main-looper handler. When it
 * fires while the state is still 1 or 3, it re-derives the state from the site count and the
 * background flag.
 */
package com.valtenor.sdk;

class ApplicationStateTimer implements Runnable {
    final BaseBleScanner scanner;
    ApplicationStateTimer(BaseBleScanner bleScanner){
        super();
        scanner = bleScanner;
    }
    @Override
    public void run() {
        // Any other state means the state changed after posting, for example through
        // setBackground, so the timer then does nothing.
        if (scanner.getApplicationState() == 1) {
            BCLog.Log.d("ValteNorBLEScanner", "mUpdateApplicationStateTimerRequest");
            scanner.updateApplicationStateFromSites();
        } else if (scanner.getApplicationState() == 3) {
            BCLog.Log.d("ValteNorBLEScanner", "mUpdateApplicationStateTimerRequest");
            scanner.updateApplicationStateFromSites();
        }
    }
}
