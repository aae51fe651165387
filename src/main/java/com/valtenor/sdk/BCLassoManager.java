/*
 * Tracks proximity "lassos" around beacons and runs a tap-to-redeem data exchange with them. Once
 * the SDK service has started, an in-range trigger built from registered keys feeds
 * onTriggeredEvent, which records one entered lasso per serial number and sets a tap trigger bound
 * to that beacon. A tap, or a public requestData call, builds a length-prefixed request packet (or
 * takes one from the callback), sends it to the cached beacon and parses the reply into a field
 * map. Exits come from the device-info listener. isEnabled, isInitialized, isRedeeming and the
 * lasso map are shared across these callbacks, and every outcome goes to a weakly held
 * BCLassoManagerCallback.
 */
package com.valtenor.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BCLassoManager {
    private static final String TAG = "BCLassoManager";

    private static final byte CC_SHA256_DIGEST_LENGTH = 32;

    private static final String SHARED_SECRET_KEY = "SHARED_SECRET_KEY";

    /**
     * Random per-instance key under which this manager registers its service callback, so each
     * instance gets its own registration.
     */
    private String uniqueTag = UUID.randomUUID().toString();

    /**
     * Set only by initLassoManager; setupRegisterEventFilters and setEnabled check it before
     * touching mEventMgr, which is assigned only during initialization.
     */
    private volatile Boolean isInitialized = false;

    /**
     * Written by setEnabled; while false, setupRegisterEventFilters returns without registering
     * the in-range trigger.
     */
    private boolean isEnabled;

    private BCEventManager mEventMgr;

    /**
     * Event identifier of the in-range trigger; onTriggeredEvent dispatches on it, and it is
     * removed before each re-registration.
     */
    private static final String triggerInRangeLasso = "triggerInRangeLasso";

    /**
     * Event identifier of the tap trigger, which is bound to the serial number of the most
     * recently entered lasso.
     */
    private static final String triggerTapLasso = "triggerTapLasso";

    /**
     * Device-info listener used only for removals: it gathers the non-null serial numbers of
     * beacons that went away and exits any stored lasso for them.
     */
    private ListListener mExitMonitorCallback  = new ListListener() {
        @Override
        public void onItemsAdded(List beaconsAdded) {
        }

        @Override
        public void onItemsRemoved(List beaconRemoved) {
            List<String> serialNumbers = new ArrayList<String>();
            for (BCBeacon beacon : (List<BCBeacon>)beaconRemoved ) {
                if(null != beacon.getSerialNumber()) {
                    serialNumbers.add(beacon.getSerialNumber());
                }
            }
            exitLassoForSerialNumbers(serialNumbers);
        }

        @Override
        public boolean hasItems() {
            return false;
        }
    };

    /**
     * Shared callback for both triggers; the event identifier decides between the enter/range path
     * and the tap path.
     */
    private BCEventManagerCallback mEventManagerCallback = new BCEventManagerCallback() {
        @Override
        public void onTriggeredEvent(BCTriggeredEvent triggeredEvent) {
            // Uses the first beacon of the filtered micro-location and returns early when there is
            // none or it has no peripheral identifier.
            final BCBeaconInternal beacon = (BCBeaconInternal) triggeredEvent.getFilteredMicroLocation().getBeacons().get(0);
            if(null == beacon || null == beacon.getPeripheralIdentifier()) {
                return;
            }
            // A new BCLasso is built for every event; the map keeps whichever instance was stored
            // on entry.
            final  BCLasso lasso = new BCLasso(beacon);
            if(triggerInRangeLasso.equals(triggeredEvent.getEvent().getEventIdentifier())) {
                // dispatch callbacks
                synchronized (mLassoMapForSerialNumber) {
                    final BCLassoManagerCallback callback = (BCLassoManagerCallback) mLassoManagerCallback.get();
                    // Entry happens only for a serial number not already in the map and only while
                    // no redemption runs. All stored lassos are exited first, so afterwards the
                    // map holds just this one. The tap trigger is then re-bound to its serial
                    // number.
                    if(!mLassoMapForSerialNumber.containsKey(beacon.getSerialNumber()) && !isRedeeming) {
                        // get all serial numbers and remove it from the list for further exitLasso
                        exitLassoForSerialNumbers(new ArrayList<String>(mLassoMapForSerialNumber.keySet()));

                        // put it into map
                        mLassoMapForSerialNumber.put(beacon.getSerialNumber(), lasso);

                        // call callback
                        if(callback != null) {
                            callback.didEnterLasso(lasso);
                        }

                        // setup redemption event filter
                        setupRedemptionEventFilterForLasso(lasso);
                    }

                    // Ranging is reported on every in-range event, including repeats for an
                    // already-entered lasso.
                    if(callback != null) {
                        callback.didRangeLasso(lasso);
                    }
                }
            }
            else if(!isRedeeming && triggerTapLasso.equals(triggeredEvent.getEvent().getEventIdentifier())) {
                // Taps start a redemption only while none is running; passing false keeps a
                // missing beacon or a declined request from being reported.
                requestData(lasso, false);
            }
        }
    };

    /**
     * Only the start notification matters: it initializes the manager and registers the in-range
     * trigger. All other service events are ignored.
     */
    private IValteNorSDKServiceCallback mValteNorSDKServiceCallback = new IValteNorSDKServiceCallback() {
        @Override
        public void onDidFailWithError(BCError error) {

        }

        @Override
        public void onDidStartService() {
            BCLog.Log.d(TAG, "onDidStartService");
            initLassoManager();
            setupRegisterEventFilters();
        }

        @Override
        public void onDidStopService() {

        }

        @Override
        public void onScanResult(String scanResultJson) {

        }

        @Override
        public void onScanStart(String scanId, long scanDate) {

        }

        @Override
        public void onScanStop(String scanId, long scanDate) {

        }
    };

    /**
     * Weakly held, so the manager never keeps the callback alive; every use calls get() and skips
     * the call when it returns null.
     */
    WeakReference mLassoManagerCallback;

    /**
     * Set true once requestData passes its beacon checks and cleared on every outcome; while true,
     * enter and tap events are ignored.
     */
    boolean isRedeeming;

    /**
     * Serial number to entered lasso; also the lock object for enter and exit handling.
     */
    Map mLassoMapForSerialNumber = new ConcurrentHashMap<String, BCLasso>();

    /**
     * Keys supplied through addLassoKeys; setupRegisterEventFilters works from a copy taken under
     * this lock.
     */
    private Set mLassoRegisterKeySet = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Initializes at once if the service context already exists, otherwise waits for
     * onDidStartService. The service callback is registered in both cases.
     */
    public BCLassoManager(){
        if (ValteNorSDKService.getServiceContext() != null) {
            initLassoManager();
        }
        ValteNorSDKService.registerServiceCallback(uniqueTag, mValteNorSDKServiceCallback);
    }

    /**
     * Decodes one value body of len bytes at offset. Amount and sequence become an Integer read
     * from 4 bytes, ignoring len. Device time becomes a Date. Text types become a US-ASCII String,
     * and any other type becomes a copied ByteBuffer. Integer reads past the limit yield null.
     */
    private Object BCKDecodeDataForValueType(byte valueTypeId, ByteBuffer bytes, int offset, int len) {
        if(valueTypeId == BCLasso.LassoValueType.LASSO_VALUE_TYPE_AMOUNT.getByteValue() ||
                valueTypeId == BCLasso.LassoValueType.LASSO_VALUE_TYPE_SEQUENCE.getByteValue()) {
            if(offset < 0 || offset + 4 > bytes.limit()) {
                return null;
            }
            return bytes.getInt(offset);
        }
        else if(valueTypeId == BCLasso.LassoValueType.LASSO_VALUE_TYPE_DEVICE_TIME.getByteValue()) {
            if(offset < 0 || offset + 4 > bytes.limit()) {
                return null;
            }
            // Seconds are widened to long before multiplying; in int, any value above 2147483
            // seconds would overflow. For example, 60 gives 60000 ms.
            long unixTimeSec = (long)bytes.getInt(offset) * 1000L ;
            return new Date(unixTimeSec);
        }
        else if(valueTypeId == BCLasso.LassoValueType.LASSO_VALUE_TYPE_OFFER_ID.getByteValue() ||
                valueTypeId == BCLasso.LassoValueType.LASSO_VALUE_TYPE_REFERENCE_ID.getByteValue() ||
                valueTypeId == BCLasso.LassoValueType.LASSO_VALUE_TYPE_CODE.getByteValue() ||
                valueTypeId == BCLasso.LassoValueType.LASSO_VALUE_TYPE_RESPONSE_CODE.getByteValue() ||
                valueTypeId == BCLasso.LassoValueType.LASSO_VALUE_TYPE_MESSAGE.getByteValue() ||
                valueTypeId == BCLasso.LassoValueType.LASSO_VALUE_TYPE_DEVICE_ID.getByteValue()) {
            return new String(bytes.array(), offset, len, Charset.forName("US-ASCII"));
        }

        byte[] buf =  bytes.array();
        byte[] newBuf = new byte[len];
        System.arraycopy(buf, offset, newBuf, 0, len);
        return ByteBuffer.wrap(newBuf);
    }

    /**
     *
     * @param param
     * @return  packet buffer
     */
    private ByteBuffer BCKLassoPacketData(Map param) {
        if(null == param) {
            return null;
        }

        ByteArrayOutputStream dataBodyOutputStream = new ByteArrayOutputStream();

        // Amount
        String amountString = (String) param.get("Amount");
        // A non-numeric amount throws before anything is written, so the amount field is simply
        // left out and the remaining fields are still built.
        if(!StringUtils.isBlank(amountString)) {
            try {
                int amount = Integer.parseInt(amountString);
                byte[] headerData = new byte[]{0x5, BCLasso.LassoValueType.LASSO_VALUE_TYPE_AMOUNT.getByteValue()};
                ByteBuffer byteBuffer = ByteBuffer.allocate(4);
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                byteBuffer.putInt(amount);

                /**
                 * Writing the byte array into
                 * ByteArrayOutputStream using
                 * write method
                 */

                dataBodyOutputStream.write(headerData);
                dataBodyOutputStream.write(byteBuffer.array());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // transaction type
        String transaction = (String) param.get("Transaction");
        if(!StringUtils.isBlank(transaction)) {
            // Names not recognized by BCKLassoTransactionTypeForKey are still written, with the
            // UNKNOWN type value.
            BCLasso.LassoTransactionType lassoTransactionType = BCKLassoTransactionTypeForKey(transaction);
            byte[] headerData = new byte[]{0x2, BCLasso.LassoValueType.LASSO_VALUE_TYPE_TRANSACTION.getByteValue(), (byte) lassoTransactionType.getValue()};
            try {
                dataBodyOutputStream.write(headerData);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // code
        if(!StringUtils.isBlank(transaction) && transaction.equals("Code")) {
            String codeData = (String) param.get("Code");
            if(!StringUtils.isBlank(codeData)) {
                byte[] byteCode = codeData.getBytes(Charset.forName("US-ASCII"));
                // The length byte counts the type byte, so code "ABC" (3 ASCII bytes) gets length
                // 4.
                byte[] headerData = new byte[]{(byte)(byteCode.length + 1), BCLasso.LassoValueType.LASSO_VALUE_TYPE_CODE.getByteValue()};

                try {
                    dataBodyOutputStream.write(headerData);
                    dataBodyOutputStream.write(byteCode);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // offer id
        String offerId = (String) param.get("OfferId");
        if(!StringUtils.isBlank(offerId)) {
            byte[] byteOfferId = offerId.getBytes(Charset.forName("US-ASCII"));
            byte[] headerData = new byte[]{(byte)(byteOfferId.length + 1), BCLasso.LassoValueType.LASSO_VALUE_TYPE_OFFER_ID.getByteValue()};

            try {
                dataBodyOutputStream.write(headerData);
                dataBodyOutputStream.write(byteOfferId);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // ReferenceId
        String referenceId = (String) param.get("ReferenceId");
        if(!StringUtils.isBlank(referenceId)) {
            byte[] byteReferenceId= referenceId.getBytes(Charset.forName("US-ASCII"));
            byte[] headerData = new byte[]{(byte)(byteReferenceId.length + 1), BCLasso.LassoValueType.LASSO_VALUE_TYPE_REFERENCE_ID.getByteValue()};

            try {
                dataBodyOutputStream.write(headerData);
                dataBodyOutputStream.write(byteReferenceId);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Function Type

            byte[] headerData = new byte[]{0x2, BCLasso.LassoValueType.LASSO_VALUE_TYPE_FUNCTION.getByteValue(), BCLasso.LassoFunctionType.LASSO_FUNCTION_TYPE_REDEEM.getByteValue()};
            try {
                dataBodyOutputStream.write(headerData);
            } catch (IOException e) {
                e.printStackTrace();
            }

        // Device time
        byte[] deviceTimeHeaderData = new byte[]{0x5, BCLasso.LassoValueType.LASSO_VALUE_TYPE_DEVICE_TIME.getByteValue()};
        long unixTime = System.currentTimeMillis() / 1000L;
        // Seconds are sent via putInt, so they must fit a signed 32-bit value; otherwise the
        // RuntimeException propagates to the caller uncaught.
        if (unixTime > 0x7FFFFFFF) {
            throw new RuntimeException("second value is greater than 32 bits");
        }
        try {
            ByteBuffer byteBuffer = ByteBuffer.allocate(4);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.putInt((int)unixTime);

            dataBodyOutputStream.write(deviceTimeHeaderData);
            dataBodyOutputStream.write(byteBuffer.array());
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The outer length counts the data-type byte plus the body. An amount-only request has a
        // 15-byte body (6 + 3 + 6), giving a header of 16 and a 17-byte packet.
        byte[] retHeaderData = new byte[]{(byte)(dataBodyOutputStream.size() + 1), 0x1};
        ByteArrayOutputStream retDataOutputStream = new ByteArrayOutputStream();
        try {
            retDataOutputStream.write(retHeaderData);
            retDataOutputStream.write(dataBodyOutputStream.toByteArray());
            BCLog.Log.d(TAG, "data body size:%d, len:%d, retdata size:%d", dataBodyOutputStream.size(), dataBodyOutputStream.toByteArray().length, retDataOutputStream.size());
        } catch (IOException e) {
            e.printStackTrace();
        }
        BCLog.Log.d(TAG, "return data len:%d", retDataOutputStream.toByteArray().length);

        return ByteBuffer.wrap(retDataOutputStream.toByteArray());
    }

    /**
     * Reverses the packet layout: it reads the outer length and data type, then walks
     * [length][type][value] entries while offset is below that length. Unknown types and
     * undecodable values are skipped but still advance the offset. Null input or fewer than 2
     * bytes yields a map holding at most nothing.
     */
    final Map BCKLassoParseData(ByteBuffer data) {
        Map lassoFields = new HashMap();

        if(null == data) {
            return lassoFields;
        }

        byte[] bytes = data.array();
        // Bounds every read by both the backing array and the buffer limit.
        int available = Math.min(bytes.length, data.limit());
        int offset = 0;

        if(available < 2) {
            return lassoFields;
        }

        // parse length field
        int lassoLength = 0xFF & (int)bytes[offset];
        // parse data type field
        byte dataType = bytes[offset + 1];
        lassoFields.put("DataType", new Byte(dataType));

        offset += 2;

        // parse Lasso data
        while (offset < lassoLength) {
            if(offset + 1 >= available) {
                break;
            }
            int valueLength = 0xFF & (int)bytes[offset];
            // Each entry length counts its type byte, so a zero length, or an entry running past
            // the available bytes, ends parsing and keeps the fields found so far.
            if(valueLength < 1 || offset + 1 + valueLength > available) {
                break;
            }
            byte lassoValueType = bytes[offset + 1];
            String key = BCKLassoValueTypeKeyForEnum(lassoValueType);
            // The value starts after the length and type bytes and spans valueLength - 1 bytes.
            Object value = BCKDecodeDataForValueType(lassoValueType, data, offset + 2, (valueLength - 1));

            if(!StringUtils.isBlank(key) && value != null) {
                lassoFields.put(key, value);
            }
            // Skips the length byte plus valueLength; an entry with length 5 moves the offset by
            // 6.
            offset += (valueLength + 1);
        }

        return lassoFields;
    }

    /**
     * Exact, case-sensitive match; blank or unrecognized names map to UNKNOWN.
     */
    private BCLasso.LassoTransactionType BCKLassoTransactionTypeForKey(String key) {
        if(StringUtils.isBlank(key)) {
            return BCLasso.LassoTransactionType.LASSO_TRANSACTION_TYPE_UNKNOWN;
        }
        if(key.equals("Discount")) {
            return BCLasso.LassoTransactionType.LASSO_TRANSACTION_TYPE_DISCOUNT;
        }
        else if(key.equals("Value")) {
            return BCLasso.LassoTransactionType.LASSO_TRANSACTION_TYPE_VALUE;
        }
        else if(key.equals("Code")) {
            return BCLasso.LassoTransactionType.LASSO_TRANSACTION_TYPE_CODE;
        }
        else {
            return BCLasso.LassoTransactionType.LASSO_TRANSACTION_TYPE_UNKNOWN;
        }
    }

    /**
     * Maps a type id to the key used in the parsed map. Unknown ids are logged and return null,
     * which makes BCKLassoParseData drop the entry.
     */
    private String BCKLassoValueTypeKeyForEnum(byte valueTypeId) {
        switch (valueTypeId) {
            case (byte) 0x20:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_DEVICE_ID.getName();
            case (byte)0x21:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_TRANSACTION.getName();
            case (byte) 0x22:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_AMOUNT.getName();
            case (byte)0x23:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_CODE.getName();
            case (byte)0x24:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_OFFER_ID.getName();
            case (byte)0x25:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_DEVICE_TIME.getName();
            case (byte)0x26:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_REFERENCE_ID.getName();
            case (byte)0x27:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_AUX_DATA.getName();
            case (byte)0x28:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_ACCOUNT_HOLDER_UID.getName();
            case (byte)0x29:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_DIGEST.getName();
            case (byte)0x2a:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_RESPONSE_CODE.getName();
            case (byte)0x2b:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_MESSAGE.getName();
            case (byte)0x04:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_FUNCTION.getName();
            case (byte)0x2c:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_SEQUENCE.getName();
        }

        BCLog.Log.d(TAG, "Unknown Lasso Value Type(id:%d)", valueTypeId);
        return null;
    }

    /**
     * Notifies didExitLasso for each stored lasso whose beacon serial number is in the list, then
     * removes those entries once the scan is done. Callbacks run while the map lock is held.
     */
    final void exitLassoForSerialNumbers(List serialNumbers) {
        // find the lassos for serialNumbers
        synchronized (mLassoMapForSerialNumber) {
            List<String> keysToRemove = new ArrayList<String>();
            for (BCLasso lasso : (Collection<BCLasso>) mLassoMapForSerialNumber.values()) {
                if(serialNumbers.contains(lasso.getBeacon().getSerialNumber())) {
                    keysToRemove.add(lasso.getBeacon().getSerialNumber());

                    // call callback
                    final BCLassoManagerCallback callback = (BCLassoManagerCallback) mLassoManagerCallback.get();
                    if (callback != null) {
                        callback.didExitLasso(lasso);
                    }
                }
            }

            // remove it now
            for (String serialNumber:keysToRemove) {
                mLassoMapForSerialNumber.remove(serialNumber);
            }
        }
    }

    /**
     * The event manager is assigned before the flag is set, so code gated on isInitialized finds
     * mEventMgr ready. The exit listener is registered under this class's name.
     */
    final void initLassoManager() {
        mEventMgr = BCEventManager.getInstance();

        // add exit monitor
        ServiceLocator.getInstance().getDeviceInfo().addListener(getClass().getName(), mExitMonitorCallback);

        synchronized (isInitialized) {
            isInitialized = true;
        }
    }

    // This function is used to request data for lasso.
    /**
     *
     * @param lasso Lasso to redeem
     * @param checkRssiFilter Indicates if a missing beacon or a declined request is reported to the callback.
     */
    final void requestData(final BCLasso lasso, final boolean checkRssiFilter) {
        // With checkRssiFilter true, a null lasso or a beacon missing from the cache is reported
        // as "Beacon is not found." The request body comes from getDataRequestForLasso, or else
        // from packing getMappingForLasso. It is sent to the cached beacon, and the flag is
        // cleared by whichever outcome arrives.
        final BCLassoManagerCallback callback = (BCLassoManagerCallback) mLassoManagerCallback.get();

        // check beacon
        if(checkRssiFilter && lasso == null) {
            if (callback != null) {
                callback.didLassoResponse(lasso, null, new BCError(-1, "Beacon is not found."));
            }
            return;
        }
        final BCBeaconInternal beacon = ServiceLocator.getInstance().getHandler().findCachedBeacon((BCBeaconInternal) lasso.getBeacon());
        if(null == beacon && checkRssiFilter) {
            if (callback != null) {
                callback.didLassoResponse(lasso, null, new BCError(-1, "Beacon is not found."));
            }
            return;
        }

        isRedeeming = true;

        // call callback check
        boolean shouldBegin = false;
        if (callback != null) {
            shouldBegin = callback.shouldBeginRedemptionRequest(lasso);
        }
        // Without a registered callback, shouldBegin stays false, so no request is sent.
        if(shouldBegin) {
            // ValteNorSDK provides a mechanism to package the tap command for lasso(DataType: 0x01)
            // if the callback.getDataRequestForLasso does not return data, getMappingForLasso will be used
            ByteBuffer dataRequest = null;
            if(callback != null) {
                dataRequest = callback.getDataRequestForLasso(lasso);
                // An empty buffer (capacity 0) counts as no data request and falls back to the
                // mapping.
                if(null == dataRequest || dataRequest.capacity() < 1) {
                    Map mapping = callback.getMappingForLasso(lasso);
                    if(null == mapping || mapping.size() < 1) {
                        isRedeeming = false;
                        callback.didLassoResponse(lasso, null, new BCError(-1, "No data request or mapping implemented."));
                        return;
                    }

                    // The mapping is copied into a new map before packing.
                    Map param = new HashMap();
                    Iterator entries = mapping.entrySet().iterator();
                    while (entries.hasNext()) {
                        Map.Entry entry = (Map.Entry) entries.next();
                        param.put(entry.getKey(), entry.getValue());
                    }
                    dataRequest = BCKLassoPacketData(param);
                }
            }
            if(null == dataRequest || dataRequest.capacity() < 1) {
                if (callback != null) {
                    callback.didLassoResponse(lasso, null, new BCError(-1, "No data request or mapping implemented."));
                }

                isRedeeming = false;
                return;
            }

            BCLog.Log.d(TAG, "tap command initialized.");

            // assign the command to the devices data field
            List commands = Arrays.asList(dataRequest);
            // The single request buffer is sent as a one-element command list to the beacon found
            // in the cache.
            beacon.requestDataForLasso(commands, new BCBeaconCommandCallback() {
                @Override
                public void onDidComplete(BCError error) {
                    // Completion is reported only if the redemption is still flagged, so a
                    // completion arriving after a data response does not report twice.
                    if (isRedeeming) {
                        isRedeeming = false;
                        final BCLassoManagerCallback callback = (BCLassoManagerCallback) mLassoManagerCallback.get();
                        if (callback != null) {
                            callback.didLassoResponse(lasso, null, error);
                        }
                    }
                }

                @Override
                public void onDidResponseData(List receivedData) {
                    // Only the first received buffer is parsed; with no data, an empty map is
                    // reported.
                    isRedeeming = false;
                    Map response = new HashMap();
                    if (null != receivedData && receivedData.size() > 0) {
                        ByteBuffer responseData = (ByteBuffer) receivedData.get(0);
                        response = BCKLassoParseData(responseData);
                    }

                    final BCLassoManagerCallback callback = (BCLassoManagerCallback) mLassoManagerCallback.get();
                    if (callback != null) {
                        callback.didLassoResponse(lasso, response, null);
                    }
                }

                @Override
                public void onDidUpdateProgress(int type, int progress, String status) {
                    BCLog.Log.d(TAG, "type: %d progress: %d %s", type, progress, status);
                }

                @Override
                public void onDidUpdateStatus() {

                }
            });
        }
        else {
            isRedeeming = false;
            // A declined request is reported only on the public path, where checkRssiFilter is
            // true.
            if(checkRssiFilter && callback != null) {
                callback.didLassoResponse(lasso, null, new BCError(-1, "callback.shouldBeginRedemptionRequest returns false."));
            }
        }
    }

    /**
     * The method is used to set up redeem filters for the specified lasso
     * @param lasso
     */
    final void setupRedemptionEventFilterForLasso(final  BCLasso lasso) {
        if(null == lasso)
            return;

        final String serialNumber = lasso.getBeacon().getSerialNumber();

        mEventMgr.removeMonitoredEvent(triggerTapLasso);

        List filters = new ArrayList();
        filters.add(BCEventFilter.filterByPredicate(new BCPredicate() {
            public boolean matchesSerialNumber(BCBeacon beacon) {
                String sNumber = beacon.getSerialNumber();
                return sNumber != null && sNumber.equals(serialNumber);
            }

            @Override
            public boolean apply(Object object) {
                return matchesSerialNumber((BCBeacon) object);
            }
        }));
        filters.add(BCEventFilter.filterByAccuracyRangeFrom(0.0, lasso == null || lasso.getBeacon() == null ? 0.1 : lasso.getRadius()));

        BCTrigger trigger = new BCTrigger(triggerTapLasso, filters);
        trigger.setRepeatCount(Integer.MAX_VALUE);

        mEventMgr.monitorEventWithTrigger(trigger, mEventManagerCallback);

        BCLog.Log.d(TAG, "triggerTapLasso is setup");
    }

    /**
     * This is usually used internally.
     * It is used to setup event filters for general monitoring
     */
    final void setupRegisterEventFilters() {
        // not enabled yet
        if(!isEnabled) {
            return;
        }

        //not initialized yet
        if(!isInitialized) {
            return;
        }

        // trigger for ranging lasso in a specified serial numbers
        mEventMgr.removeMonitoredEvent(triggerInRangeLasso);

        List<String> keysToRegister = null;
        synchronized (mLassoRegisterKeySet) {
            keysToRegister = new ArrayList<String>(mLassoRegisterKeySet);
        }

        if(keysToRegister.size() == 0) {
            BCLog.Log.d(TAG, "mLassoRegisterKeySet is empty.");
            return;
        }

        List filters = new ArrayList();
        // The trigger filters by the registered custom-value keys, smooths accuracy over 5000 ms
        // and keeps only the closest beacon.
        filters.add(BCEventFilter.filterByCustomValuesWithKeys(keysToRegister));
        filters.add(BCEventFilter.filterApplySmoothedAccuracyOverTimeInterval(5000L));
        filters.add(BCEventFilter.filterByClosestBeacon());

        BCTrigger trigger = new BCTrigger(triggerInRangeLasso, filters);
        trigger.setRepeatCount(Integer.MAX_VALUE);

        mEventMgr.monitorEventWithTrigger(trigger, mEventManagerCallback);

        BCLog.Log.d(TAG, "triggerInRangeLasso is setup");
    }

    /**
     * You need to specify the lasso keys for monitoring.
     * @param lassoKeys
     */
    public void addLassoKeys(List<String> lassoKeys) {
        synchronized (mLassoRegisterKeySet) {
            mLassoRegisterKeySet.addAll(lassoKeys);
        }

        if(isEnabled) {
            setupRegisterEventFilters();
        }
    }

    /**
     * This is used to feed back callbacks for Lasso
     * @param bcLassoManager
     */
    public void registerLassoManagerCallback(BCLassoManagerCallback bcLassoManager) {
        // Only a weak reference is kept, so the caller must hold the callback strongly or events
        // stop being delivered.
        mLassoManagerCallback = new WeakReference(bcLassoManager);
    }

    /**
     * Removes the given lasso keys from monitoring.
     * @param lassoKeys
     */
    public void removeLassoKeys(List<String> lassoKeys) {
        synchronized (mLassoRegisterKeySet) {
            for (String key:lassoKeys) {
                mLassoRegisterKeySet.remove(key);
            }
        }

        if(isEnabled) {
            setupRegisterEventFilters();
        }
    }

    /**
     * This is a tap action for lasso redemption
     * @param lasso
     */
    public void requestData(final BCLasso lasso) {
        // Public tap entry point; it reports a missing beacon and a declined request to the
        // callback.
        requestData(lasso, true);
    }

    /**
     * To enable or disable lasso
     * @param enabled
     */
    public void setEnabled(boolean enabled) {
        int keyNumber = 0;
        synchronized (mLassoRegisterKeySet) {
            keyNumber = mLassoRegisterKeySet.size();
        }

        if(enabled && !isEnabled && keyNumber > 0) {
            isEnabled = enabled;
            setupRegisterEventFilters();
        }
        else if(!enabled) {
            mLassoMapForSerialNumber.clear();
            synchronized (isInitialized) {
                if(isInitialized) {
                    mEventMgr.removeMonitoredEvent(triggerTapLasso);
                    mEventMgr.removeMonitoredEvent(triggerInRangeLasso);
                }
            }
        }
        isEnabled = enabled;
    }

    /**
     * Each constant stores its integer code (1 to 4) in mValue.
     */
    public enum LassoDataType
    {
        LASSO_DATA_TYPE_ASCII(1),
        LASSO_DATA_TYPE_INTEGER(2),
        LASSO_DATA_TYPE_DATA(3),
        LASSO_DATA_TYPE_DATE(4);

        private int mValue = 0;

        LassoDataType(int i)
        {
            mValue = i;
        }
    }
}
