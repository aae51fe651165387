/*
 * Starts a background hex firmware request. execute stores the callback, builds a
 * HexVersionRequestTask for buildUrl() and runs it on the shared operation pool. The adapter then
 * reports the result through that callback.
 */
package com.valtenor.sdk;

import com.valtenor.sdk.BCOperation.BCOperationType;

class BCGetHexFirmwareRequestOperation extends CacheRequestOperation {
  private boolean forceRefresh;
  private ResponseListener hexResponseListener = new FirmwareHexCallbackAdapter(this);

  @Override
  public void execute(OperationCallback callback) {
    BCLog.Log.d("BCGetHexFirmwareRequestOperation", "Executing operation %s", this.getType());
    // This is stored before the task starts, because the adapter reads owner.callback when the
    // response arrives.
    this.callback = callback;
    HexVersionRequestTask requestTask = new HexVersionRequestTask();
    // forceRefresh decides whether the request is sent with a header, so set it before execute.
    requestTask.setWithHeader(forceRefresh);
    task = requestTask;
    requestTask.setPath(buildUrl());
    task.setListener(hexResponseListener);
    task.executeOnExecutor(BCOperationExecutor.executor);
  }

  public void setForceRefresh(boolean forceRefresh) {
    this.forceRefresh = forceRefresh;
  }
}
