package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Body of the BeaconRanger thread. About once a second it turns the RSSI counters of one scan
 * session into copies of beacons with RSSI, distance and proximity, sorted by accuracy and passed
 * to the ranger's ScanEventAdapter. It picks the open session, or after a stop the previous
 * session once, and reads the shared scans map under its lock. The loop ends when ranging is
 * switched off or the thread is interrupted.
 */
class RangingLoop implements Runnable {
    final BeaconRanger ranger;

    RangingLoop(BeaconRanger r) {
        ranger = r;
    }

    @Override
    public void run() {
        while (ranger.isRangingActive()) {
            if ( Thread.currentThread().isInterrupted() ) {
                break;
            }

            long loopStartMillis = System.currentTimeMillis();

            String rangeKey = ranger.getScanId();
            // The fallback to the stopped session happens only while no session is open and
            // lastScanId is blank. Setting lastScanId makes later passes skip it, so a stopped
            // session is reported once and then empty lists are sent until the next start.
            if (StringUtils.isBlank(rangeKey) && StringUtils.isBlank(ranger.getLastScanId()) && !StringUtils.isBlank(ranger.getPreviousScanId())) {
                rangeKey = ranger.getPreviousScanId();
                ranger.setLastScanId(rangeKey);
                BCLog.Log.d("BCBeaconRanger", "Using previous scan %s", rangeKey);
            }

            BCLog.Log.d("BCBeaconRanger", "app state is background?%s, screenoff:%s", ValteNorSDKService.getBLEScanner().isBackground(),ValteNorSDKService.getBLEScanner().isScreenOff());

            List beaconsLocal = new ArrayList<BCBeaconInternal>(REGION_MAX_BEACONS);
            if (!StringUtils.isBlank(rangeKey)) {
                BCLog.Log.d("BCBeaconRanger", "scanning %s", rangeKey);
                synchronized (ranger.scans) {

                    EventCounters ec = (EventCounters)ranger.scans.get (rangeKey);
                    if (null != ec) {
                        for(String eachKey : ((Set<String>)ec.getCounters().keySet())) {
                            RssiFilter rssiFilter = (RssiFilter) ec.getCounters().get(eachKey);

                            //找不到beacon就忽略掉吧。暂时也没有做其他处理
                            BCBeaconInternal beacon = ranger.beaconStore.findBeaconByCacheId(eachKey);
                            if (null != beacon) {
                                // Timestamps go on the stored beacon; RSSI, accuracy and proximity
                                // are set only on the copy that is reported.
                                beacon.setLastRangedAt(new Date());
                                if (null == beacon.getFirstRangedAt()) {
                                    beacon.setFirstRangedAt(new Date());
                                }
                                BCBeaconInternal copy = beacon.copy();

                                // RssiFilter keeps filteredRssi at 0 until it is seeded or accepts
                                // a sample, so zero or above means this session has no valid
                                // reading for the beacon.
                                if (rssiFilter.getFilteredRssi() >= 0) {
                                    // no rssi in this scan: look back at up to three earlier scans
                                    boolean markedUnknown = false;
                                    if (!StringUtils.isBlank(ec.getPrevious())) {
                                        int i = 0;
                                        EventCounters earlierScan = (EventCounters) ranger.scans.get(ec.getPrevious());
                                        // Only scans that have a previous link of their own are
                                        // checked, at most three. The first one that lacks a
                                        // filter for this beacon or has a negative smoothed RSSI
                                        // makes the beacon be reported with RSSI 0, accuracy -1
                                        // and unknown proximity. If none matches, the beacon is
                                        // left out.
                                        while (earlierScan != null && !StringUtils.isBlank(earlierScan.getPrevious()) && i < 3) {
                                            RssiFilter bcRssiFilter = (RssiFilter) earlierScan.getCounters().get(eachKey);
                                            if (bcRssiFilter == null || bcRssiFilter.getRssi() < 0) {
                                                BCBeaconInternal copyBeacon = copy;
                                                copyBeacon.setRSSI(0);
                                                copyBeacon.setAccuracy(-1.0);
                                                copyBeacon.setProximity(BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN);
                                                markedUnknown = true;
                                                break;
                                            }

                                            earlierScan = (EventCounters) ranger.scans.get(earlierScan.getPrevious());
                                            i++;
                                        }
                                    }
                                    if (!markedUnknown) {
                                        continue;
                                    }
                                } else {
                                    copy.setRSSI(rssiFilter.getFilteredRssi());

                                    // Distance needs a measured power; without one, the beacon is
                                    // left out of this pass.
                                    int power = BeaconRanger.getMeasuredPower(beacon);
                                    if (power == Integer.MAX_VALUE) {
                                        continue;
                                    }
                                    copy.setAccuracy(BeaconUtils.rssiToDistance(copy.getRSSI(), power));
                                    copy.setProximity(BeaconUtils.distanceToProximity(copy.getAccuracy()));
                                }
                                beaconsLocal.add(copy);
                            }
                        }
                    }
                }
            }
            BCLog.Log.medium("BCBeaconRanger", "bcbeaconranger ranged %d beacons", beaconsLocal.size());
            ranger.beaconCallback.onBeaconsRanged(BeaconListFilters.sortByAccuracy(beaconsLocal, true));
            try {
                // Sleeps for the rest of a 1000 ms period: a pass taking 300 ms sleeps 700 ms. A
                // pass taking 1000 ms or more starts the next one at once.
                long elapsed = System.currentTimeMillis() - loopStartMillis;
                // exit when thread interrupted
                if ((1000 - elapsed) > 0) {
                    Thread.sleep(1000 - elapsed);
                } else {
                    continue;
                }
            } catch (InterruptedException e) {
                // stop interrupts this sleep; the flag is restored before leaving the loop.
                Thread.currentThread().interrupt();
                break;
            }
        }

    }

    private static final int REGION_MAX_BEACONS = 32; /* initial capacity of the ranged beacon list */

}
