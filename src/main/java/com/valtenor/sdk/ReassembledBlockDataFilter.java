/*
 * Passes a beacon once for each new reassembly of its block data of dataType. For each serial
 * number, filterState holds a map with a needs-send flag, the data list and the reassembly date of
 * the list's last element. A changed date replaces that map with a fresh one flagged for sending,
 * and the flag is cleared when the beacon passes.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ReassembledBlockDataFilter implements BCEventFilterCallback {
    final BCBeaconUpdates.BCBlockDataType dataType;
    ReassembledBlockDataFilter(final BCBeaconUpdates.BCBlockDataType dataType) {
        this.dataType = dataType;
    }
    
    @Override
    public List filterBeaconsForEvent(BCEventFilterContext context, Map filterState) {
        List<BCBeaconInternal> filteredBeaconsList = new ArrayList<BCBeaconInternal>();
        List<BCBeaconInternal> beacons = context.getBeaconsToFilter();
        String dataKey = "BC_BLOCK_DATA_REASSEMBLED_AT_KEY";
        for (BCBeaconInternal beacon : beacons) {
            List blockDataArray = beacon.reassembledBlockDataWithDataType(dataType);
            Map beaconState = (Map)filterState.get(beacon.getSerialNumber());
            boolean isNew = false;
            if (blockDataArray != null && blockDataArray.size() > 0) {
                // Only the last element's reassembled-at value counts. It must be a decimal
                // millisecond count, since Long.valueOf throws on any other text.
                String reassembledAtString = (String)((Map)blockDataArray.get(blockDataArray.size()-1)).get(dataKey);
                Date date = null;
                if (reassembledAtString != null) {
                    date = new Date(Long.valueOf(reassembledAtString));
                }
                if (beaconState != null) {
                    Date lastSent = (Date) beaconState.get("BC_BLOCK_DATA_LAST_SENT_TIMESTAMP_KEY");
                    if (date != null && lastSent != null) {
                        // A state stored at 1000 with data now reassembled at 1000 is not new,
                        // while data reassembled at 2000 is. A null date on either side leaves the
                        // data not new.
                        isNew = date.compareTo(lastSent) != 0;
                        BCLog.Log.d(BCEventFilter.TAG, "new block data available? %s, beacon SN:%s", isNew, beacon.getSerialNumber());
                    }
                }
                if (beaconState == null || isNew) {
                    beaconState = new HashMap();
                    beaconState.put("BC_BLOCK_DATA_NEEDS_SEND_KEY", true);
                    beaconState.put("BC_BLOCK_DATA_KEY", blockDataArray);
                    beaconState.put("BC_BLOCK_DATA_LAST_SENT_TIMESTAMP_KEY", date);
                    filterState.put(beacon.getSerialNumber(), beaconState);
                }
            }
            if (beaconState != null) {
                // A beacon with no state, such as one that has never had data, is skipped. The
                // flag read here is always set when the map is made above.
                boolean needsSending = (Boolean) beaconState.get("BC_BLOCK_DATA_NEEDS_SEND_KEY");
                if (needsSending) {
                    beaconState.put("BC_BLOCK_DATA_NEEDS_SEND_KEY", false);
                    filteredBeaconsList.add(beacon);
                }
            }
        }
        return filteredBeaconsList;
    }
}
