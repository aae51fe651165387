/*
 * Runs the older firmware update path, in which firmware metadata is fetched from the server as
 * soon as the command starts preparing for connection. A successful reply sets the version, the
 * expected OTA file hash and settingsLength, then downloads the OTA image. processFirmware checks
 * the image's SHA-1 hash, connects, and logs in through the indicator. powerOnBeacon then sends
 * power-on and three erase opcodes, each only after the previous one is answered, before the
 * firmware is written through finishSettingsWrite. Each step swaps the single current response
 * handler.
 */
package com.valtenor.sdk;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class FirmwareLegacyUpdateCommand extends FirmwareUnencryptedUpdateCommand {

    /**
     * Set from the server's firmware metadata; while it is still null, processFirmware fails the
     * command.
     */
    String otaFileHash = null;

    public FirmwareLegacyUpdateCommand(BCBeaconInternal beacon, String firmwareVersion) {
        super(beacon, firmwareVersion );
    }

    @Override
    public void markPreparingForConnection() {
        // The download starts right away, so the server request runs while the command waits to
        // connect.
        setState( BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION );
        this.downloadFirmware();
    }

    @Override
    public boolean isTimedOut() {
        // The preparing state gets 60 seconds, counted from the state's timestamp; other states
        // use the parent's timeout.
        if ( getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION ) {
            return (System.currentTimeMillis() - getStateTimestamp().getTime()) > 60000L;
        }
        else {
            return super.isTimedOut();
        }
    }

    @Override
    public void downloadFirmware(){
        CacheRequestOperation op =  new CacheRequestOperation();
        // Locale.US keeps the formatted path the same whatever the device locale is; it is built
        // from the model number and the requested version.
        op.setEndpoint( String.format(Locale.US, "beaconModels/%s/firmware/%s", beacon.getModelNumber(), firmwareVersion) );
        op.setType( BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_OTA_FIRMWARE_STATUS );
        OperationCallback opCallback = new OperationCallback() {
            @Override
            public void onOperationSucceeded( BCOperation op, Bundle response ) {
                // A success that arrives after the command has finished or failed is not processed
                // and goes to fail instead.
                if ( getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED || getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED) {
                    fail( "Command has finished." );
                    return;
                }
                try {
                    String json = response.getString( "ValteNorSDK_JSON_DATA" );
                    if ( op.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_OTA_FIRMWARE_STATUS && !StringUtils.isBlank( json ) ) {
                        JsonParser parser = new JsonParser();
                        JsonObject jsonObject = parser.parse( json ).getAsJsonObject().getAsJsonObject( "firmware" );
                        BCLog.Log.d( "BCBeaconFirmwareLegacyUpdateCommand", "ota fw status: " + json);

                        // The server's values replace the requested firmwareVersion, and
                        // featureBitmask is stored as settingsLength. A missing key throws and is
                        // handled by the catch below.
                        firmwareVersion = jsonObject.get( "version" ).getAsString();
                        otaFileHash = jsonObject.get( "otaFileHash" ).getAsString();
                        settingsLength = jsonObject.get( "featureBitmask" ).getAsInt();

                        downloadOTAVersion();
                    } else {
                        // Blank JSON or another operation type takes the same failure path as a
                        // parse error.
                        throw new Exception("wrong operation type, update abort.");
                    }
                }
                catch ( Exception ex ) {
                    BCLog.Log.d( "BCBeaconFirmwareLegacyUpdateCommand", "fail to get firmware status.%s", ex );
                    // lastError gets status -1 and the message before the command fails.
                    lastError.setStatusCode( -1 );
                    lastError.setMessage( "fail to get firmware status." + ex.toString());
                    fail( "fail to get firmware status." + ex.toString() );
                }
            }

            @Override
            public void onOperationFailed( BCOperation op, BCError error ) {
                // Unlike a late success, a late failure is dropped without calling fail.
                if ( getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED || getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FAILED) {
                    return;
                }
                fail( "prepareForDownloadFirmware error "+ error.getStatusCode() + ", "+ error.getMessage() + "." );
            }

            @Override
            public void onOperationProgress( BCOperation op, Bundle progress ) {
            }
        };
        op.execute( opCallback );
    }

    @Override
    public void processFirmware() {
        // The downloaded bytes must have a Base64 SHA-1 equal, ignoring case, to otaFileHash; a
        // mismatch or a missing hash stops before connecting.
        if ( otaFileHash == null || !otaFileHash.equalsIgnoreCase( SecurityUtils.sha1Base64(firmwareBytes) ) ) {
            this.fail( "OTA file hash no match." );
            return;
        }

        connectPeripheral();

        // The first response after connectPeripheral marks the command connected and starts the
        // indicator login.
        setCurrentCallback( new BCBeaconResponseHandler() {
            @Override
            public void dispatchResponse( Object response ) {
                setState( BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTED );

                notifyWriteProgress(5, "Logging in...");
                BCLog.Log.d("BCBeaconFirmwareLegacyUpdateCommand", "start logging in");

                beginIndicatorLogin(new BCBeaconResponseHandler() {
                    @Override
                    public void dispatchResponse(Object response) {
                        BCLog.Log.d("BCBeaconFirmwareLegacyUpdateCommand", "logged in..");
                        powerOnBeacon();
                    }
                });
            }
        });

    }


    protected void powerOnBeacon(){
        // Order: power on, erase block 0, erase block 1, erase pointer, then writeFirmware. Each
        // opcode is written inside the previous step's handler, so it goes out only after a
        // response.
        writeOpcode(BCBeaconOpcode.BC_BEACON_OPCODE_POWER_ON, null);
        setCurrentCallback( new BCBeaconResponseHandler() {
            @Override
            public void dispatchResponse( Object response ) {
                BCLog.Log.d( "BCBeaconFirmwareLegacyUpdateCommand", "opcode power on done." );
                writeOpcode(BCBeaconOpcode.BC_BEACON_OPCODE_ERASE_BLOCK_0, null);

                setCurrentCallback( new BCBeaconResponseHandler() {
                    @Override
                    public void dispatchResponse( Object response ) {
                        BCLog.Log.d( "BCBeaconFirmwareLegacyUpdateCommand", "opcode erase block 0 done." );
                        writeOpcode(BCBeaconOpcode.BC_BEACON_OPCODE_ERASE_BLOCK_1, null);
                        setCurrentCallback( new BCBeaconResponseHandler() {
                            @Override
                            public void dispatchResponse( Object response ) {
                                BCLog.Log.d( "BCBeaconFirmwareLegacyUpdateCommand", "opcode erase block 1 done." );
                                writeOpcode(BCBeaconOpcode.BC_BEACON_OPCODE_ERASE_POINTER, null);
                                setCurrentCallback( new BCBeaconResponseHandler() {
                                    @Override
                                    public void dispatchResponse( Object response ) {
                                        BCLog.Log.d( "BCBeaconFirmwareLegacyUpdateCommand", "opcode erase pointer done." );
                                        writeFirmware();
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public boolean needsIndicator(){
        // This path sends opcodes without enabling the indicator first.
        return false;
    }

    @Override
    public void writeFirmware() {
        // No separate header stage here; writing goes straight to the inherited
        // finishSettingsWrite.
        finishSettingsWrite();
    }

    @Override
    public void downloadOTAVersion(){
        // null is passed where the HEX download passes statusData.
        beacon.downloadOTAVersion(firmwareVersion, null, operationListener );
    }

}
