/*
 * Adds a callback that receives downloaded firmware bytes and their header length.
 */
package com.valtenor.sdk;

interface FirmwareHexCallback extends ResponseListener {
  void onFirmwareHex(int headerLength, byte[] bytes);
}
