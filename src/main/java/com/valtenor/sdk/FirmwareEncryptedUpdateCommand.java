/*
 * Runs a firmware update over BLE in which the image's leading header bytes are sent apart from
 * the firmware body. writeFirmware checks the downloaded data, frames the header into 18-byte
 * packets and bulk-writes them on the control characteristic. When all header bytes are
 * acknowledged, prepareOta enables the indicator and writes the prepare-OTA opcode.
 * writeFirmwareData then either streams the body at once through finishSettingsWrite, or first
 * sends the prepare-future-settings opcode and starts the settings write. Each stage installs one
 * current response handler with setCurrentCallback, so a step runs only when the beacon answers
 * the one before it; after the DFU opcode the peripheral is disconnected and status polling
 * starts.
 */
package com.valtenor.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class FirmwareEncryptedUpdateCommand extends BeaconCommandBase {

    /**
     * Header bytes framed by writeHeaderDataBlocks as packets of opcode, block index and up to 16
     * data bytes, then handed to prepareBulkWrite.
     */
    protected byte[] headerData;

    public FirmwareEncryptedUpdateCommand(BCBeaconInternal beacon, String firmwareVersion) {
        super(beacon, firmwareVersion );
        commandFlags = 0;
    }

    @Override
    public void disconnectPeripheral() {
        super.disconnectPeripheral();
        BCLog.Log.d("BCBeaconFirmwareEncryptedUpdateCommand", "waiting for status" );

        notifyWriteProgress(95, "Waiting for Status...");

        //clear all advertising data when ota is finished.
        BCBeaconUpdates cachedBeacon = ServiceLocator.getInstance().getHandler().findCachedBeacon(beacon);
        // The cached entry is looked up before the beacon's ad data is removed; if no cached
        // beacon is found, only the beacon's own ad data is cleared.
        beacon.removeAllAdData();

        if( cachedBeacon != null ){
            cachedBeacon.needsToRediscoverPeripheral();
        }

        // Status is polled, not awaited over the connection, because the super call above has
        // already disconnected the peripheral.
        startStatusPolling();
    }

    @Override
    public void downloadFirmware(){
        downloadHexFirmware();
    }

    @Override
    public void processFirmware(){
        downloadSettings();
    }

    /**
     * The HEX image for firmwareVersion is requested together with statusData, and the result
     * comes back through operationListener.
     */
    public void downloadHexFirmware(){
        //download fw from server
        beacon.downloadHEXVersion( firmwareVersion, statusData, operationListener );
    }


    @Override
    public boolean needsIndicator(){
        // True because prepareOta enables the indicator and waits for its descriptor response
        // before writing the prepare-OTA opcode.
        return true;
    }

    @Override
    public void writeFirmware() {
        // send header data first.
        if ( settingsValid ) {
            // With settings, the firmware bytes, a positive header length, mac, bulkData and iv
            // must all be present; without settings only the firmware bytes and header length are
            // checked. Any gap fails the command before anything is written.
            if ( firmwareBytes == null || headerLength <=0 || mac == null || bulkData == null || iv == null ) {
                this.fail( "HEX requires future settings and OTA data." );
                return;
            }

        }else {
            if (firmwareBytes == null || headerLength <=0 ) {
                this.fail( "HEX requires OTA data." );
                return;
            }
        }

        // The header is framed and handed to prepareBulkWrite here; after that, each
        // control-characteristic acknowledgment handled below sends the next bulk chunk.
        writeHeaderDataBlocks();

        // Descriptor responses only report the indicator state and are ignored. A control
        // acknowledgment sends another chunk while bulkOffset is below totalLength; once every
        // header byte is out, the flow moves on to prepareOta.
        setCurrentCallback( new BCBeaconResponseHandler() {
            @Override
            public void dispatchResponse( Object response ) {
                if ( response instanceof BluetoothGattDescriptor ) {
                    //call when only BluetoothGattDescriptor(indicator) is enabled
                    BCLog.Log.d( "BCBeaconFirmwareEncryptedUpdateCommand", "before write header data block." );
                    return;
                }

                // Any response that is not a descriptor is treated as a characteristic; a null
                // value is skipped by the check that follows.
                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic)response;
                if ( characteristic != null && characteristic.getUuid().compareTo( CONTROL_CHARACTERISTIC_UUID ) == 0 ) {
                    if ( bulkOffset < totalLength ) {
                        BCLog.Log.d( "BCBeaconFirmwareEncryptedUpdateCommand", "writing header data blocks" );
                        writeNextBulkChunk();
                    }  else {
                        BCLog.Log.d( "BCBeaconFirmwareEncryptedUpdateCommand", "write header done" );
                        prepareOta();
                    }

                }

            }
        });

    }

    @Override
    public void finishSettingsWrite(){
        //send encrypted fw to beacon to finish the ota upgrade
        BCLog.Log.d( "BCBeaconFirmwareEncryptedUpdateCommand", "start to writeFirmwareStreamData" );
        // The firmware body is streamed as packets, each made of a big-endian 2-byte packet index
        // followed by up to 16 bytes.
        setState( BCBeaconCommandState.BC_BEACON_COMMAND_STATE_WRITE_FIRMWARE );

        // The body is everything after the first headerLength bytes, which were already sent as
        // the header.
        int fwLen =  this.firmwareBytes.length - headerLength;
        int fwDataStartLoc = this.headerLength;

        //add extra 2 bytes per packet for the packet index.
        int blockCnt = fwLen/16;
        int totalSize = fwLen + blockCnt * 2;
        if(fwLen % 16 != 0){
           totalSize += 2;
        }

        byte[] data = new byte[totalSize];

        int dataIndex = 0;
        int cnt = 0;
        int dataOffset = 0;
        while (dataIndex < fwLen) {
            final int dataLen = Math.min(16, fwLen - dataIndex);

            // Only the low 16 bits of cnt are kept, so the index is stored high byte first in two
            // bytes.
            data[dataOffset] = (byte) ((0x0000ff00 & cnt) >> 8);  //high byte
            data[dataOffset+1] = (byte) (0x000000ff & cnt);  //lower byte

            System.arraycopy(firmwareBytes, fwDataStartLoc + dataIndex, data, dataOffset + 2, dataLen); //leave the first 2 bytes for packet index

            ++cnt;
            dataIndex += dataLen;
            dataOffset += (dataLen + 2);
        }
        BCLog.Log.d( "BCBeaconFirmwareEncryptedUpdateCommand", "fwLen %d, fwDataStartLoc %d, blockCnt %d", fwLen, fwDataStartLoc, cnt );

        // A chunk size of 18 matches one full packet, the 2 index bytes plus 16 data bytes.
        prepareStreamWrite( data, 18 );
        writeNextStreamChunk();

        setCurrentCallback( new BCBeaconResponseHandler() {
            @Override
            public void dispatchResponse( Object response ) {
                if ( response instanceof BluetoothGattDescriptor ) {
                    BCLog.Log.d( "BCBeaconFirmwareEncryptedUpdateCommand", "writeStreamData BluetoothGattDescriptor notification state is changed" );
                    return;
                }

                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic)response;



                // On a bulk-data acknowledgment the DFU opcode is written once bulkOffset reaches
                // totalLength; otherwise progress is reported and the next chunk is sent. For
                // example, 900 of 1800 bytes reports 50.
                if ( characteristic.getUuid().compareTo( BULK_DATA_CHARACTERISTIC_UUID  ) == 0 ) {
                    if ( bulkOffset >= totalLength ) {
                        BCLog.Log.d( "BCBeaconFirmwareEncryptedUpdateCommand", "stream data finished1." );
                        writeDfuOpcode();
                    } else {
                        BCLog.Log.d( "BCBeaconFirmwareEncryptedUpdateCommand", "writeStreamData next packet" );

                        notifyLoginProgress( (int) ((100.0f * bulkOffset) / (float) totalLength), "..."  );
                        writeNextStreamChunk();
                    }
                } else if ( characteristic.getUuid().compareTo( INDICATOR_CHARACTERISTIC_UUID ) == 0 ) {
                    byte[] rspIndicator = characteristic.getValue();
                    BCLog.Log.d( "BCBeaconFirmwareEncryptedUpdateCommand", "rspIndicator :%s", HexUtils.toHexString( rspIndicator ) );
                    // Indications shorter than two bytes are ignored; the first two bytes form the
                    // notify code.
                    if ( rspIndicator.length < 2 ) {
                        return;
                    }
                    int notifyCode = (rspIndicator[0] << 8) + rspIndicator[1];
                    // A retransmit request needs four bytes and is only logged, with its block
                    // index and that index times 16 as a byte offset.
                    if ( notifyCode == BCBeaconIndicatorResponse.OTA_RETRANS_REQ.getValue()  && rspIndicator.length >= 4  ) {
                        int byteIndex = (rspIndicator[2] << 8) + rspIndicator[3];
                        BCLog.Log.d( "BCBeaconFirmwareEncryptedUpdateCommand", "byteIndex %d, dataIndex %d, dataWorkout %d", byteIndex,  bulkOffset, byteIndex * 16);
                    }else if( notifyCode == BCBeaconIndicatorResponse.OTA_ALIGN_ERROR.getValue() ){
                        BCLog.Log.d( "BCBeaconFirmwareEncryptedUpdateCommand", "OTA Alignment Error.notifyCode %d", notifyCode);
                        fail( "OTA alignment error." );
                    }

                }else if ( characteristic.getUuid().compareTo( CONTROL_CHARACTERISTIC_UUID ) == 0 ) {
                    BCLog.Log.d( "BCBeaconFirmwareEncryptedUpdateCommand", "write dfu data done." );
                    disconnectPeripheral();
                }
            }
        });

    }


    /**
     * The descriptor response confirms that the indicator is on, and only then is the single-byte
     * prepare-OTA opcode written. A write that cannot start fails the command, and the later
     * control acknowledgment moves on to writeFirmwareData.
     */
    protected void prepareOta(){
        enableIndicator( true );
        setCurrentCallback(new BCBeaconResponseHandler() {
            @Override
            public void dispatchResponse( Object response ) {
                if ( response instanceof BluetoothGattDescriptor ) {
                    // Opcode indicator is enabled.
                    // Write opcode prepare ota.
                    BCLog.Log.d( "BCBeaconFirmwareEncryptedUpdateCommand", "write prepare OTA opcode" );
                    byte[] data = new byte[1];
                    data[0] = (byte)BCBeaconOpcode.BC_BEACON_OPCODE_PREPARE_OTA.getValue();
                    boolean ok = writeCharacteristic( data, CONTROL_CHARACTERISTIC_UUID );
                    if (!ok) {
                        fail( "Write prepare OTA opcode error." );
                        BCLog.Log.d( "BCBeaconFirmwareEncryptedUpdateCommand", "write prepare ota opcode error." );
                    }
                    return;
                }

                // Event occurred from write callback.
                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic)response;
                if ( characteristic.getUuid().compareTo( CONTROL_CHARACTERISTIC_UUID ) == 0 ) {
                    BCLog.Log.d( "BCBeaconFirmwareEncryptedUpdateCommand", "write prepare ota opcode done." );
                    // write fw data to beacon
                    writeFirmwareData();
                }
            }
        });

    }

    protected void writeFirmwareData() {
        BCLog.Log.d( "BCBeaconFirmwareEncryptedUpdateCommand", "write fw data" );
        // Without valid settings the body is streamed at once. With them, the
        // prepare-future-settings opcode is sent with a zero second byte first.
        if ( !settingsValid ) {
            finishSettingsWrite();
        }
        else {
            notifyWriteProgress(55, "Preparing future settings...");
            BCLog.Log.d( "BCBeaconFirmwareEncryptedUpdateCommand", "Prepare Future settings" );
            writeCharacteristic( new byte[] { (byte) BCBeaconOpcode.BC_BEACON_OPCODE_PREPARE_FUTURE_SETTINGS_UPDATE.getValue(), (byte) 0 }, CONTROL_CHARACTERISTIC_UUID );
            setCurrentCallback( new BCBeaconResponseHandler() {
                @Override
                public void dispatchResponse( Object response ) {
                    notifyWriteProgress( 57, "Writing settings sequences..." );
                    BCLog.Log.d( "BCBeaconFirmwareEncryptedUpdateCommand", "write settings sequences" );
                    startSettingsWrite();
                }
            });
        }
    }

    //获取该固件中用于OTA的数据
    protected void writeHeaderDataBlocks(){
        // Blocks are headerLength / 16 rounded up, and each gets an opcode byte and a block-index
        // byte. Example: headerLength 40 gives 3 blocks and 46 bytes; block 2 copies 8 bytes from
        // firmware offset 32 to headerData offset 36.
        BCLog.Log.d( "BCBeaconFirmwareEncryptedUpdateCommand", "writeHeaderDataBlocks") ;


        int fwNeedBlockCount = headerLength/16;
        if(headerLength % 16 != 0){  //one more block for the remainder
            fwNeedBlockCount += 1;
        }

        int headerTotalSize = headerLength + fwNeedBlockCount * 2;

        headerData = new byte[headerTotalSize];

        for ( int i = 0; i < fwNeedBlockCount; i++ ) {  //write the data in batch.

            int fwHeaderIndex = i* 16 ;
            int dataLen = Math.min( 16, headerLength - fwHeaderIndex);

            int headerBlockIndex = i * 16 + i * 2;
            BCLog.Log.d( "BCBeaconFirmwareEncryptedUpdateCommand", "fw start at: %d, headerblock start at:%d, len:%d", fwHeaderIndex, headerBlockIndex, dataLen);

            headerData[headerBlockIndex] = (byte)BCBeaconOpcode.BC_BEACON_OPCODE_OTA_HEADER_WRITE.getValue();   //opcode
            headerData[headerBlockIndex+1] = (byte)i;  //block index

            System.arraycopy(firmwareBytes, fwHeaderIndex, headerData, headerBlockIndex+2, dataLen); //leave the first 2 bytes for opcode and block index.

        }

        // A chunk size of 18 matches one framed header packet.
        prepareBulkWrite(headerData, 18, false);

    }
}
