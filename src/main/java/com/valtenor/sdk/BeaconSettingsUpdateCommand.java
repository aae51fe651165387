/*
 * Drives a BLE settings update on a beacon as a chain of response handlers. The chain connects,
 * logs in through the indicator, reads the beacon's status, sends that status to the settings API,
 * and keeps polling the beacon until the API answers. It then writes the returned settings and
 * hands the beacon's 16-byte reply to confirmBeaconUpdateWithStatusData. Each stage installs the
 * next handler with setCurrentCallback, so which handler is current when a notification arrives
 * fixes the order of stages. The API callback and the keep-alive handler share apiError:
 * Integer.MAX_VALUE means no answer yet, 0 means the settings buffers are ready, and any other
 * code fails the command. Beacons with unencrypted support get the settings as one chunked string,
 * the others get an IV, chunked bulk data and a MAC, and progress rises through fixed values from
 * 1 to 90.
 */
package com.valtenor.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import java.util.Locale;

/**
 * Requires API level 18, the level that introduced the BluetoothGatt classes used here.
 */
@TargetApi(18)
class BeaconSettingsUpdateCommand extends LegacyBeaconSettingsUpdateCommand {
  /**
   * Runs the settings request built in handleMilkWithoutWait; the keep-alive handler cancels it
   * when it sees the command has left the keep-alive state.
   */
  CacheRequestOperation apiClient;
  /**
   * Shared result of the settings request: Integer.MAX_VALUE is the pending sentinel set here and
   * in markPreparingForConnection, 0 is set on a usable payload, -1 marks a payload too short to
   * split, and a failed operation replaces the object with its own error.
   */
  BCError apiError;
  /**
   * The four handlers run in reverse order of declaration: connectCallback, then loginCallback,
   * readStatusCallback and finally keepAliveCallback, each passing control on to the next.
   */
  BCBeaconCommand.BCBeaconResponseHandler keepAliveCallback;
  BCBeaconCommand.BCBeaconResponseHandler readStatusCallback;
  BCBeaconCommand.BCBeaconResponseHandler loginCallback;
  BCBeaconCommand.BCBeaconResponseHandler connectCallback;
  /**
   * iv, bulkData and mac are filled from one encrypted API payload and are written to the beacon
   * in that order by onIndicatorDisabled.
   */
  byte[] iv;
  byte[] bulkData;
  byte[] mac;
  /**
   * Chunked unencrypted settings string, filled by the API callback and written only by
   * writeSettingsString.
   */
  private byte[] settingsStringBulk;

  public BeaconSettingsUpdateCommand(BCBeaconInternal beaconInternal, String identifier) {
    super(beaconInternal, identifier);
    this.apiClient = new CacheRequestOperation();
    this.apiError = new BCError(Integer.MAX_VALUE, "init");
    this.keepAliveCallback = new BCBeaconCommand.BCBeaconResponseHandler() {
      // A poll round is complete only after both a control and an indicator notification have
      // arrived, in either order.
      boolean apiOk = false;
      boolean controlWritten = false;
      boolean indicatorWritten = false;

      @Override
      public void dispatchResponse(Object notificationObject) {
        BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) notificationObject;
        // Any notification arriving after the state has moved away from keep-alive aborts both the
        // pending API call and the command.
        if(BeaconSettingsUpdateCommand.this.getState() != BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_KEEP_ALIVE) {
          BeaconSettingsUpdateCommand.this.apiClient.cancel();
          BeaconSettingsUpdateCommand.this.fail("Incorrect state.");
          BeaconSettingsUpdateCommand.this.notifyWriteProgress(0, "Fail: Incorrect state.");
          BCLog.Log.d("BCBeaconSettingsUpdateCommand", "command state is %s", BeaconSettingsUpdateCommand.this.getState());
        } else {
          if(characteristic.getUuid().compareTo(BCBeaconCommand.INDICATOR_CHARACTERISTIC_UUID) == 0) {
            this.indicatorWritten = true;
            // The API result is checked only on indicator notifications. A still-pending MAX_VALUE
            // code falls through, so the round can end in another poll.
            if(BeaconSettingsUpdateCommand.this.apiError.getStatusCode() == 0) {
              BCLog.Log.d("BCBeaconSettingsUpdateCommand", "api returned with no error, go on writing settings sequence.");
              this.apiOk = true;
            } else if(BeaconSettingsUpdateCommand.this.apiError.getStatusCode() != Integer.MAX_VALUE) {
              BCLog.Log.d("BCBeaconSettingsUpdateCommand", "error: api returned with error code :%d, %s", BeaconSettingsUpdateCommand.this.apiError.getStatusCode(), BeaconSettingsUpdateCommand.this.apiError.getMessage());
              BeaconSettingsUpdateCommand.this.notifyWriteProgress(0, "Fail: API returned with error code.");
              BeaconSettingsUpdateCommand.this.fail("API returned with error code :" + BeaconSettingsUpdateCommand.this.apiError.getStatusCode() + " " + BeaconSettingsUpdateCommand.this.apiError.getMessage());
              return;
            }
          } else if(characteristic.getUuid().compareTo(BCBeaconCommand.CONTROL_CHARACTERISTIC_UUID) == 0) {
            BCLog.Log.d("BCBeaconSettingsUpdateCommand", "date write on control.");
            this.controlWritten = true;
          }

          BCLog.Log.d("BCBeaconSettingsUpdateCommand", "isControlCalled && isIndicatorCalled:%s, %s ", this.controlWritten, this.indicatorWritten);
          // Once set, apiOk stays set until the settings write starts, so the next complete round
          // after success writes the settings.
          if(this.controlWritten && this.indicatorWritten) {
            if(this.apiOk) {
              // Cleared for a retry after a lost link, which starts again from the status read.
              this.apiOk = this.indicatorWritten = this.controlWritten = false;
              BCLog.Log.d("BCBeaconSettingsUpdateCommand", "writing settings.");
              BeaconSettingsUpdateCommand.this.notifyWriteProgress(70, "Writing settings...");
              // Unencrypted support takes precedence: the AES-CMAC path runs only when the beacon
              // supports it and not the unencrypted one. A beacon with both flags goes to
              // writeSettingsString, which matches the branch handleMilkWithoutWait took to fill
              // settingsStringBulk.
              if(BeaconSettingsUpdateCommand.this.beacon.supportsAES128CMACBLESettingsUpdate() && !BeaconSettingsUpdateCommand.this.beacon.supportsUnencryptedBLESettingsUpdate()) {
                BeaconSettingsUpdateCommand.this.onIndicatorDisabled();
              } else if(BeaconSettingsUpdateCommand.this.beacon.supportsUnencryptedBLESettingsUpdate()) {
                BeaconSettingsUpdateCommand.this.writeSettingsString();
              } else {
                BCLog.Log.d("BCBeaconSettingsUpdateCommand", "error: settings update feature not supported");
                BeaconSettingsUpdateCommand.this.notifyWriteProgress(0, "fail: settings update feature not supported");
                BeaconSettingsUpdateCommand.this.fail("fail: settings update feature not supported");
              }
            } else if(BeaconSettingsUpdateCommand.this.apiError.getStatusCode() == Integer.MAX_VALUE) {
              // API has not answered yet: poll the status again to keep the connection alive.
              byte[] statusBytes = null;
              // Same opcode choice as the login and status-read handlers: the unencrypted status
              // opcode when supported, otherwise the encrypted one.
              if(BeaconSettingsUpdateCommand.this.beacon.supportsUnencryptedBLESettingsUpdate()) {
                statusBytes = new byte[]{(byte) BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_GET_UNENCRYPTED_STATUS.getValue()};
              } else {
                statusBytes = new byte[]{(byte) BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_GET_ENCRYPTED_STATUS.getValue()};
              }

              if(!BeaconSettingsUpdateCommand.this.writeCharacteristic(statusBytes, BCBeaconCommand.CONTROL_CHARACTERISTIC_UUID)) {
                BCLog.Log.d("BCBeaconSettingsUpdateCommand", "KAL write status op fail.");
                BeaconSettingsUpdateCommand.this.fail("write status op fail.");
                return;
              }

              // Flags are cleared only after the poll write is accepted, so the next round again
              // needs both notifications.
              this.indicatorWritten = false;
              this.controlWritten = false;
              BCLog.Log.d("BCBeaconSettingsUpdateCommand", "callbackKeepAlive - write status op to drive data out 2. %s", characteristic.getUuid());
            }
          }
        }

      }
    };
    this.readStatusCallback = new BCBeaconCommand.BCBeaconResponseHandler() {
      // Same two-notification round as the keep-alive handler; statusBytes holds the indicator
      // value from that round.
      boolean controlNotified = false;
      boolean indicatorNotified = false;
      byte[] statusBytes = null;

      @Override
      public void dispatchResponse(Object notificationObject) {
        BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) notificationObject;
        if(characteristic.getUuid().compareTo(BCBeaconCommand.CONTROL_CHARACTERISTIC_UUID) == 0) {
          BCLog.Log.d("BCBeaconSettingsUpdateCommand", "callbackReadStatus - uuid control called back, waiting for indicator.");
          this.controlNotified = true;
        } else if(characteristic.getUuid().compareTo(BCBeaconCommand.INDICATOR_CHARACTERISTIC_UUID) == 0) {
          // The state moves to keep-alive as soon as the indicator reports, before the round
          // completes, because keepAliveCallback fails the command on any notification seen in
          // another state.
          BeaconSettingsUpdateCommand.this.setState(BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_KEEP_ALIVE);
          // Cloned so the saved status stays fixed even if the characteristic's value array is
          // later reused.
          this.statusBytes = characteristic.getValue().clone();
          BCLog.Log.d("BCBeaconSettingsUpdateCommand", "read status: %s", GsonHolder.getGson().toJson(this.statusBytes));
          this.indicatorNotified = true;
        }

        if(this.controlNotified && this.indicatorNotified) {
          this.controlNotified = this.indicatorNotified = false;
          BCLog.Log.d("BCBeaconSettingsUpdateCommand", "read status data.");
          BeaconSettingsUpdateCommand.this.notifyWriteProgress(40, "Getting settings...");
          BCLog.Log.d("BCBeaconSettingsUpdateCommand", "callbackReadStatus - write status op to drive data out.");
          // Starts the asynchronous settings request with the status just read. The request only
          // updates apiError and the buffers when it finishes, while the beacon keeps being polled
          // in the meantime.
          BeaconSettingsUpdateCommand.this.handleMilkWithoutWait(this.statusBytes);
          // Installed before the status write, so the notifications that write triggers reach the
          // keep-alive handler rather than this one.
          BeaconSettingsUpdateCommand.this.setCurrentCallback(BeaconSettingsUpdateCommand.this.keepAliveCallback);
          byte[] statusOpBytes = null;
          if(BeaconSettingsUpdateCommand.this.beacon.supportsUnencryptedBLESettingsUpdate()) {
            statusOpBytes = new byte[]{(byte) BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_GET_UNENCRYPTED_STATUS.getValue()};
          } else {
            statusOpBytes = new byte[]{(byte) BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_GET_ENCRYPTED_STATUS.getValue()};
          }

          if(!BeaconSettingsUpdateCommand.this.writeCharacteristic(statusOpBytes, BCBeaconCommand.CONTROL_CHARACTERISTIC_UUID)) {
            BCLog.Log.d("BCBeaconSettingsUpdateCommand", "keep alive write status op fail.");
            BeaconSettingsUpdateCommand.this.fail("Write status OP failed.");
          }
        }

      }
    };
    this.loginCallback = new BCBeaconCommand.BCBeaconResponseHandler() {
      @Override
      public void dispatchResponse(Object notificationObject) {
        BCLog.Log.d("BCBeaconSettingsUpdateCommand", "logged in, start to write status op bytes.");
        byte[] statusBytes = null;
        if(BeaconSettingsUpdateCommand.this.beacon.supportsUnencryptedBLESettingsUpdate()) {
          statusBytes = new byte[]{(byte) BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_GET_UNENCRYPTED_STATUS.getValue()};
        } else {
          statusBytes = new byte[]{(byte) BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_GET_ENCRYPTED_STATUS.getValue()};
        }

        // The status-read handler is installed only after the write is accepted; if the write is
        // rejected, the command fails with this handler still current.
        if(!BeaconSettingsUpdateCommand.this.writeCharacteristic(statusBytes, BCBeaconCommand.CONTROL_CHARACTERISTIC_UUID)) {
          BCLog.Log.d("BCBeaconSettingsUpdateCommand", "write status op fail.");
          BeaconSettingsUpdateCommand.this.fail("Write status OP failed.");
        } else {
          BeaconSettingsUpdateCommand.this.setCurrentCallback(BeaconSettingsUpdateCommand.this.readStatusCallback);
          BeaconSettingsUpdateCommand.this.notifyWriteProgress(30, "Reading status...");
          BCLog.Log.d("BCBeaconSettingsUpdateCommand", "start reading connecting");
        }
      }
    };
    this.connectCallback = new BCBeaconCommand.BCBeaconResponseHandler() {
      @Override
      public void dispatchResponse(Object notificationObject) {
        BeaconSettingsUpdateCommand.this.setState(BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTED);
        BeaconSettingsUpdateCommand.this.notifyWriteProgress(5, "Logging in...");
        BCLog.Log.d("BCBeaconSettingsUpdateCommand", "start logging in");
        // Login is handed loginCallback, which is the only route into the status read.
        BeaconSettingsUpdateCommand.this.beginIndicatorLogin(BeaconSettingsUpdateCommand.this.loginCallback);
      }
    };
    this.commandFlags = 5;
  }

  /**
   * Copies length bytes starting at offset into a new array; handleMilkWithoutWait uses it for the
   * first 16 bytes of the payload.
   */
  private void setIv(byte[] source, int offset, int length) {
    this.iv = new byte[length];
    System.arraycopy(source, offset, this.iv, 0, length);
  }

  // Each 18-byte chunk: opcode, chunk index, then up to 16 payload bytes.
  final void prepareBulkData(byte[] source, int offset, int length) {
    // Ceiling division. Example: length 18 gives 1 full chunk plus 1 for the 2-byte remainder, so
    // bulkData is 36 bytes. Chunk 0 carries 16 bytes at offsets 2-17, chunk 1 carries 2 bytes at
    // 20-21, and its last 14 bytes stay zero from array creation. A length of 0 yields an empty
    // array.
    int chunkCount = length / 16;
    if(length % 16 != 0) {
      ++chunkCount;
    }

    this.bulkData = new byte[chunkCount * 18];

    for(int chunk = 0; chunk < chunkCount; ++chunk) {
      int sourceOffset = chunk * 16;
      // Only the last chunk can be short; Math.min keeps the copy inside the source range.
      int size = Math.min(16, length - sourceOffset);
      int targetOffset = chunk * 18;
      this.bulkData[targetOffset] = (byte) BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_SECURE_SETTINGS_BULK_DATA.getValue();
      // The chunk index is cast to a byte, so only its low eight bits are stored.
      this.bulkData[targetOffset + 1] = (byte) chunk;
      System.arraycopy(source, sourceOffset + offset, this.bulkData, targetOffset + 2, size);
    }

  }

  // Same chunk layout as prepareBulkData, with the settings string opcode.
  final void prepareSettingsStringBulk(byte[] source, int offset, int length) {
    // Example: a 20-byte settings string gives 2 chunks in a 36-byte buffer, and the second chunk
    // holds 4 payload bytes followed by 12 zero bytes.
    int chunkCount = length / 16;
    if(length % 16 != 0) {
      ++chunkCount;
    }

    this.settingsStringBulk = new byte[chunkCount * 18];

    for(int chunk = 0; chunk < chunkCount; ++chunk) {
      int sourceOffset = chunk * 16;
      int size = Math.min(16, length - sourceOffset);
      int targetOffset = chunk * 18;
      this.settingsStringBulk[targetOffset] = (byte) BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_SETTINGS_STRING_BULK.getValue();
      this.settingsStringBulk[targetOffset + 1] = (byte) chunk;
      System.arraycopy(source, sourceOffset + offset, this.settingsStringBulk, targetOffset + 2, size);
    }

  }

  /**
   * Final step of both write paths: the 16-byte indicator reply is passed to the beacon's
   * confirmation together with the command's beaconCallback, after the caller has disconnected the
   * peripheral.
   */
  final void writeMilkNoIndicator(byte[] statusData) {
    this.notifyWriteProgress(90, "Confirming...");
    this.beacon.confirmBeaconUpdateWithStatusData(statusData, this.beaconCallback);
  }

  /**
   * Called with the last 16 bytes of the encrypted payload.
   */
  final void saveMac(byte[] source, int offset, int length) {
    this.mac = new byte[length];
    System.arraycopy(source, offset, this.mac, 0, length);
  }

  /**
   * Sends the status read from the beacon to the settings API and stores the answer for the
   * keep-alive handler to pick up on a later indicator notification.
   */
  protected void handleMilkWithoutWait(byte[] milkData) {
    // NO_WRAP keeps line breaks out of the query string.
    String base64Milk = Base64.encodeToString(milkData, Base64.NO_WRAP);
    // Uri.encode escapes the Base64 characters '+', '/' and '=' so the status arrives as a single
    // query value. Locale.US keeps the formatting independent of the device locale.
    String updateSettingPath = String.format(Locale.US, "beacons/%s/versions/latest/settings?status=%s", this.beacon.getBeaconID(), Uri.encode(base64Milk));
    BCLog.Log.d("BCBeaconSettingsUpdateCommand", "api path:%s", updateSettingPath);
    this.apiClient.setEndpoint(updateSettingPath);
    this.apiClient.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SETTINGS_WITH_STATUS);
    this.apiClient.execute(new OperationCallback() {
      @Override
      public void onOperationSucceeded(BCOperation operation, Bundle bundle) {
        byte[] settingsBytes = bundle.getByteArray("ValteNorSDK_EXTRA_BEACON_SETTINGS_BYTES_ARRAY");
        // A non-empty payload for a beacon with unencrypted support is taken whole as the settings
        // string, with no IV or MAC split.
        if(settingsBytes != null && settingsBytes.length > 0 && BeaconSettingsUpdateCommand.this.beacon.supportsUnencryptedBLESettingsUpdate()) {
          BeaconSettingsUpdateCommand.this.prepareSettingsStringBulk(settingsBytes, 0, settingsBytes.length);
          BCLog.Log.d("BCBeaconSettingsUpdateCommand", String.format(Locale.US, "Unencrypted settings: %s", HexUtils.toHexString(settingsBytes)));
          BeaconSettingsUpdateCommand.this.apiError.setStatusCode(0);
          BeaconSettingsUpdateCommand.this.apiError.setMessage("settings data:" + new String(settingsBytes));
        } else {
          // Otherwise the payload must be longer than 32 bytes, so that IV and MAC leave at least
          // one bulk byte. A null, empty or 32-byte payload sets -1, which the keep-alive handler
          // turns into a failure on its next indicator notification. This includes an empty answer
          // for a beacon with unencrypted support.
          if(settingsBytes == null || settingsBytes.length <= 32) {
            BCLog.Log.d("BCBeaconSettingsUpdateCommand", "settings data is wrong length: %s", settingsBytes == null ? "null" : new String(settingsBytes));
            BeaconSettingsUpdateCommand.this.apiError.setStatusCode(-1);
            BeaconSettingsUpdateCommand.this.apiError.setMessage("settings data is wrong length.");
            return;
          }

          // Encrypted payload: 16-byte IV, bulk data, 16-byte MAC.
          BeaconSettingsUpdateCommand.this.setIv(settingsBytes, 0, 16);
          // Example: a 50-byte payload gives an iv of bytes 0-15, bulk data from the 18 bytes
          // starting at 16, and a mac of bytes 34-49.
          BeaconSettingsUpdateCommand.this.prepareBulkData(settingsBytes, 16, settingsBytes.length - 32);
          BeaconSettingsUpdateCommand.this.saveMac(settingsBytes, settingsBytes.length - 16, 16);
          BCLog.Log.d("BCBeaconSettingsUpdateCommand", String.format(Locale.US, "settings: %s, iv: %s, bulk: %s, mac: %s", HexUtils.toHexString(settingsBytes), HexUtils.toHexString(BeaconSettingsUpdateCommand.this.iv), HexUtils.toHexString(BeaconSettingsUpdateCommand.this.bulkData), HexUtils.toHexString(BeaconSettingsUpdateCommand.this.mac)));
          BeaconSettingsUpdateCommand.this.apiError.setStatusCode(0);
          BeaconSettingsUpdateCommand.this.apiError.setMessage("settings data:" + new String(settingsBytes));
        }
      }

      @Override
      public void onOperationFailed(BCOperation operation, BCError error) {
        // The operation's error replaces apiError. Unless its code is 0 or MAX_VALUE, the
        // keep-alive handler fails the command on the next indicator notification.
        BeaconSettingsUpdateCommand.this.apiError = error;
        BCLog.Log.d("BCBeaconSettingsUpdateCommand", "status api error: %s %d", error.getMessage(), error.getStatusCode());
      }

      @Override
      public void onOperationProgress(BCOperation operation, Bundle result) {
      }
    });
  }

  /**
   * Entry point of the sequence. apiError is reset to the pending sentinel so that an earlier
   * run's result cannot pass as this one's, then the connection starts with connectCallback as the
   * current handler.
   */
  @Override
  public void markPreparingForConnection() {
    this.apiError = new BCError(Integer.MAX_VALUE, "init");
    this.setState(BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION);
    this.notifyWriteProgress(1, "Connecting...");
    this.connectPeripheral();
    BCLog.Log.d("BCBeaconSettingsUpdateCommand", "start connecting");
    this.setCurrentCallback(this.connectCallback);
  }

  /**
   * Encrypted write path: the IV is written first. On the next notification the bulk data follows
   * in 18-byte chunks, then the MAC, and finally a 16-byte indicator reply is handed to
   * writeMilkNoIndicator.
   */
  protected void onIndicatorDisabled() {
    BCLog.Log.d("BCBeaconSettingsUpdateCommand", "indicator notify disabled.");
    this.writeInitializationVector(this.iv);
    this.setCurrentCallback(new BCBeaconCommand.BCBeaconResponseHandler() {
      @Override
      public void dispatchResponse(Object notificationObject) {
        BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) notificationObject;
        // The 18 matches the chunk stride that prepareBulkData builds.
        BeaconSettingsUpdateCommand.this.writeBulkData(BeaconSettingsUpdateCommand.this.bulkData, 18);
        BeaconSettingsUpdateCommand.this.setCurrentCallback(new BCBeaconCommand.BCBeaconResponseHandler() {
          @Override
          public void dispatchResponse(Object notificationObject) {
            // Descriptor notifications always advance to the next chunk. Control notifications
            // advance only until bulkOffset reaches totalLength, and then the MAC is sent.
            if(notificationObject instanceof BluetoothGattDescriptor) {
              BeaconSettingsUpdateCommand.this.writeNextBulkChunk();
            } else {
              BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) notificationObject;
              if(characteristic.getUuid().compareTo(BCBeaconCommand.CONTROL_CHARACTERISTIC_UUID) == 0) {
                if(BeaconSettingsUpdateCommand.this.bulkOffset < BeaconSettingsUpdateCommand.this.totalLength) {
                  BCLog.Log.d("BCBeaconSettingsUpdateCommand", "write bulk next ...");
                  BeaconSettingsUpdateCommand.this.writeNextBulkChunk();
                } else {
                  BCLog.Log.d("BCBeaconSettingsUpdateCommand", "write bulk data all done ...");
                  BeaconSettingsUpdateCommand.this.writeMacData(BeaconSettingsUpdateCommand.this.mac);
                  BeaconSettingsUpdateCommand.this.setCurrentCallback(new BCBeaconCommand.BCBeaconResponseHandler() {
                    @Override
                    public void dispatchResponse(Object notificationObject) {
                      BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) notificationObject;
                      BCLog.Log.d("BCBeaconSettingsUpdateCommand", "writing mac back, uuid %s", characteristic.getUuid());
                      if(characteristic.getUuid().compareTo(BCBeaconCommand.INDICATOR_CHARACTERISTIC_UUID) == 0) {
                        byte[] value = characteristic.getValue();
                        BCLog.Log.d("BCBeaconSettingsUpdateCommand", "final result: %s", GsonHolder.getGson().toJson(value));
                        // Only a 16-byte indicator value is accepted; the peripheral is
                        // disconnected before the confirmation is sent.
                        if(value.length == 16) {
                          BeaconSettingsUpdateCommand.this.disconnectPeripheral();
                          BeaconSettingsUpdateCommand.this.writeMilkNoIndicator(value);
                        } else {
                          BeaconSettingsUpdateCommand.this.fail("Notify data not 16 bytes.");
                        }
                      }

                    }
                  });
                }
              } else {
                // Notifications from other characteristics are logged and otherwise ignored,
                // leaving the current handler in place.
                BCLog.Log.d("BCBeaconSettingsUpdateCommand", "char found: %s", notificationObject.getClass().getSimpleName());
              }
            }

          }
        });
      }
    });
  }

  /**
   * Unencrypted write path: the same chunk loop as the encrypted path, but with
   * settingsStringBulk, no IV, and writeSettingsStringEnd in place of the MAC.
   */
  protected void writeSettingsString() {
    this.writeBulkData(this.settingsStringBulk, 18);
    this.setCurrentCallback(new BCBeaconCommand.BCBeaconResponseHandler() {
      @Override
      public void dispatchResponse(Object notificationObject) {
        if(notificationObject instanceof BluetoothGattDescriptor) {
          BeaconSettingsUpdateCommand.this.writeNextBulkChunk();
        } else {
          BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) notificationObject;
          if(characteristic.getUuid().compareTo(BCBeaconCommand.CONTROL_CHARACTERISTIC_UUID) == 0) {
            if(BeaconSettingsUpdateCommand.this.bulkOffset < BeaconSettingsUpdateCommand.this.totalLength) {
              BCLog.Log.d("BCBeaconSettingsUpdateCommand", "write settings data next ...");
              BeaconSettingsUpdateCommand.this.writeNextBulkChunk();
            } else {
              BCLog.Log.d("BCBeaconSettingsUpdateCommand", "write settings data all done ...");
              BeaconSettingsUpdateCommand.this.writeSettingsStringEnd();
              BeaconSettingsUpdateCommand.this.setCurrentCallback(new BCBeaconCommand.BCBeaconResponseHandler() {
                @Override
                public void dispatchResponse(Object notificationObject) {
                  BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) notificationObject;
                  BCLog.Log.d("BCBeaconSettingsUpdateCommand", "writing settings str end back, uuid %s", characteristic.getUuid());
                  if(characteristic.getUuid().compareTo(BCBeaconCommand.INDICATOR_CHARACTERISTIC_UUID) == 0) {
                    byte[] value = characteristic.getValue();
                    BCLog.Log.d("BCBeaconSettingsUpdateCommand", "final result: %s", GsonHolder.getGson().toJson(value));
                    // Same 16-byte check as the encrypted path: an indicator value of any other
                    // length fails the command, and non-indicator notifications here are only
                    // logged.
                    if(value.length == 16) {
                      BeaconSettingsUpdateCommand.this.disconnectPeripheral();
                      BeaconSettingsUpdateCommand.this.writeMilkNoIndicator(value);
                    } else {
                      BeaconSettingsUpdateCommand.this.fail("Notify data not 16 bytes.");
                    }
                  }

                }
              });
            }
          } else {
            BCLog.Log.d("BCBeaconSettingsUpdateCommand", "char found: %s", notificationObject.getClass().getSimpleName());
          }
        }

      }
    });
  }
}
