package com.valtenor.sdk;

import java.util.List;

/**
 * Receives the progress and the result of a command sent to a beacon over Bluetooth: a settings or
 * firmware update, a data request or a buffer write.
 */
public interface BCBeaconCommandCallback {
    /**
     * Called once when the command ends. The error's status code is 0 on success.
     */
    void onDidComplete(BCError error);

    /**
     * Gets each response the beacon returned to a data request, as ByteBuffers.
     */
    void onDidResponseData(List responseData);

    /**
     * The type is 256 while writing, 257 while logging in or streaming firmware and 258 while
     * sending a data request; progress runs from 0 to 100.
     */
    void onDidUpdateProgress(int type, int progress, String status);

    void onDidUpdateStatus();
}
