/*
 * Turns firmware task responses into results for its owning operation. The bytes and header length
 * go in a Bundle to onOperationSucceeded, and errors go to onOperationFailed. Status strings
 * passed to onSuccess are ignored.
 */
package com.valtenor.sdk;

import android.os.Bundle;

class FirmwareHexCallbackAdapter implements FirmwareHexCallback {
  final BCGetHexFirmwareRequestOperation owner;

  FirmwareHexCallbackAdapter(BCGetHexFirmwareRequestOperation owner) {
    this.owner = owner;
  }

  @Override
  public void onFirmwareHex(int headerLength, byte[] bytes) {
    Bundle bundle = new Bundle();
    bundle.putInt("ValteNorSDK_EXTRA_FIRMWARE_HEADER_LEN", headerLength);
    bundle.putByteArray("ValteNorSDK_EXTRA_FIRMWARE_HEX_BYTES_ARRAY", bytes);
    // This reads owner.callback, so execute must have run first.
    this.owner.callback.onOperationSucceeded(this.owner, bundle);
  }

  @Override
  public void onError(BCError e) {
    this.owner.callback.onOperationFailed(this.owner, e);
  }

  @Override
  public void onSuccess(String status) {
  }
}
