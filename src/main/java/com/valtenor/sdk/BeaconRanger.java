/*
 * Keeps per-scan-session RSSI counters and runs a background thread that turns them into ranged
 * beacon lists. Scan callbacks call didStartScanning, addRssi and didStopScanning, which fill the
 * scans map with EventCounters keyed by scan id and chained to the session before them.
 * RangingLoop reads that map about once a second under the same map lock. Three ids steer the
 * loop: scanId is the open session, previousScanId the last stopped one, and lastScanId marks that
 * the previous one was already reported. start and stop switch the thread on and off.
 */
package com.valtenor.sdk;

import android.os.Build;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * the class for ranging base on scanning
 *
 */
class BeaconRanger {
	BeaconManagerInternal beaconStore;
	ScanEventAdapter beaconCallback;

    /**
     *  current scan session
     */
    final private Object scanIdLock = new Object();
    /**
     * Each id has its own lock object, and the volatile fields are only read or written inside
     * that lock.
     */
    private volatile String scanId;
    private final Object previousScanIdLock = new Object();
    private volatile String previousScanId;
    private final Object lastScanIdLock = new Object();
    /**
     * RangingLoop sets this when it falls back to the previous session, and didStartScanning
     * clears it, so after each start the loop falls back to a stopped session at most once.
     */
    private volatile String lastScanId;


    private void setScanId(String id) {
        synchronized(scanIdLock) {
            scanId = id;
        }
    }

    private void setRangingActive(boolean isActive) {
        synchronized(rangingActiveLock) {
            rangingActive = isActive;
        }
    }

    private void setPreviousScanId(String id) {
        synchronized(previousScanIdLock) {
            previousScanId = id;
        }
    }

    final String getScanId() {
        synchronized(scanIdLock) {
            return scanId;
        }
    }

    final void setLastScanId(String id) {
        synchronized(lastScanIdLock) {
            lastScanId = id;
        }
    }

    final String getPreviousScanId() {
        synchronized(previousScanIdLock) {
            return previousScanId;
        }
    }


    final String getLastScanId() {
        synchronized(lastScanIdLock) {
            return lastScanId;
        }
    }

    /**
     * set while ranging is active
     */
    private volatile Boolean rangingActive;
    private final Object rangingActiveLock = new Object();

    /**
     * Unboxes rangingActive; the constructor sets it to false and only setRangingActive writes it
     * after that, so it is never null here.
     */
    final boolean isRangingActive() {
        synchronized(rangingActiveLock) {
            return rangingActive;
        }
    }

    public BeaconRanger(BeaconManagerInternal bcm, ScanEventAdapter cb) {
        beaconCallback = cb;
        rangingActive = false;
        beaconStore = bcm;
        scans = new HashMap<>();
    }

    /**
     * Does nothing below API 18. The class-level lock makes the check of rangingActive, its update
     * and the thread creation one step. Because thread is static, a ranger started while another's
     * thread exists starts no new thread.
     */
    public void start() {
        // not used api level <=17
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }

        synchronized (BeaconRanger.class) {
            if (!isRangingActive()) {
                setRangingActive(true);
                if (null == thread) {
                	thread = new Thread(rangingTask, "mBeaconRangerThread");
                	thread.setPriority(Thread.MIN_PRIORITY);
                	thread.start();
                }
            }
        }
    }

    /**
     * 
     * @param scanSessionID for this ranging session. call after scan started
     */
    public void didStartScanning(String scanSessionID, long milliseconds) {
        BCLog.Log.d("BCBeaconRanger", "didStartScanning for scanID %s", scanSessionID);
        if(StringUtils.isBlank(scanSessionID)) {
            return;
        }

        // limit to one scan session
        setScanId( scanSessionID );
        // Clearing lastScanId lets RangingLoop fall back to the previous session again once this
        // one stops.
        setLastScanId(null);
        synchronized (this.scans) {
            EventCounters ec = (EventCounters) scans.get(scanSessionID);
            // Counters are created only once per id, so a repeated start for the same id keeps the
            // existing counts.
            if(ec == null) {
                // create EventCounter object when the scan begins
                String previousScanId = this.getPreviousScanId();
                ec = new EventCounters(scanSessionID, previousScanId,new Date(milliseconds));
                if(!StringUtils.isBlank(previousScanId)) {
                    EventCounters previousEC = (EventCounters) this.scans.get(previousScanId);
                    if(previousEC != null && previousEC.getCreatedAt() != null) {
                        // Compares against the previous session's creation time. Example: previous
                        // created at 10000 ms and this start at 65000 ms gives 55000, so its
                        // counts are merged. A start at 80000 ms gives 70000, and every stored
                        // session is dropped before this one is added.
                        long past = milliseconds - previousEC.getCreatedAt().getTime();
                        if(  past > 60 * 1000/*60s*/) {
                            // restart ranging expired
                            this.scans.clear();
                        } else {
                            // counter previous data into current new object
                            ec.merge(previousEC);
                        }
                    }
                }
                scans.put( scanSessionID , ec);
            }
        }
    }

    /**
     * 
     * @param scanID for this ranging session
     * @param identifier scanned beacon identifier
     * @param rssi scanned rssi
     */
    public void addRssi(String scanID, String identifier, int rssi) {

        if(StringUtils.isBlank(scanID)) {
            return;
        }
        synchronized (this.scans) {
            EventCounters ec = (EventCounters) this.scans.get(scanID);
            // An id with no counters is treated as a new session: the open one is closed now and
            // this id is opened, so ec is non-null for the increment. Both calls re-enter the
            // scans lock already held here, which Java monitors allow.
            if(ec == null) {
                // no session for this scan yet, restart scanning with it
                didStopScanning(getScanId(), System.currentTimeMillis());
                didStartScanning(scanID, System.currentTimeMillis());
                ec = (EventCounters) this.scans.get(scanID);
            }
            ec.increment(identifier, rssi);
        }
    }

    /**
     * stop ranging
     */
    public void stop() {
        // The interrupt wakes RangingLoop from its sleep so it exits. Clearing the static
        // reference lets the next start create a new thread.
        if (isRangingActive()) {
            setRangingActive(false);

            if (thread!= null) {
            	thread.interrupt();
            	thread = null;
            }
        }
    }

    /**
     * MUST call for complete one ranging session
     * @param scanId used for started scanning
     * @param endTime scan session end time
     */
    public void didStopScanning(String scanId, long endTime) {
        BCLog.Log.d("BCBeaconRanger", "didStopScanning for scanID %s", scanId);
        if (StringUtils.isBlank(scanId)) {
            return;
        }

        // store last one, it will be the previous
        synchronized (scans) {
            EventCounters ec = (EventCounters) this.scans.get(scanId);
            if( ec != null ) {
                // updatedAt records the stop time; the 60 s expiry in didStartScanning uses
                // createdAt, not this.
                ec.setUpdatedAt(new Date(endTime));
            }
            // The stopped id becomes the previous one even if it had no counters.
            setPreviousScanId(scanId);
            setScanId(null);

            ec = (EventCounters) this.scans.get(scanId);
            // remove the oldest scan of the chain
            while(ec != null && this.scans.size() > 5) {
                EventCounters waitingToRemove;
                if(StringUtils.isBlank(ec.getPrevious())) {
                    waitingToRemove = ec;
                } else {
                    EventCounters previous = (EventCounters) this.scans.get(ec.getPrevious());
                    if (previous == null) {
                        waitingToRemove = ec;
                    } else {
                        ec = previous;
                        continue;
                    }
                }
                this.scans.remove(waitingToRemove.getName());
                return;
            }
        }
    }

	/**
	 * Takes measured power at 1 m from the beacon's own value first, then from its loudness
	 * setting, then from the advertised data. Integer.MAX_VALUE means no value is known and makes
	 * RangingLoop skip the beacon.
	 */
	final static public int getMeasuredPower(BCBeaconInternal b) {
		if (b==null) {
			return Integer.MAX_VALUE;
		}

		Integer power = null;

		if (null != b.getMeasuredPowerAt1Meter()) {
			BCLog.Log.d("BCBeaconRanger", "beacon.getMeasuredPowerAt1Meter");
			power = b.getMeasuredPowerAt1Meter();
		} else if (null != b.getBeaconLoudness()) {
			BCLog.Log.d("BCBeaconRanger", "beacon.getBeaconLoudness().getMeasuredPowerAt1Meter");
			return b.getBeaconLoudness().getMeasuredPowerAt1Meter();
		} else {
			power = b.getMeasuredPowerAt1MeterFromAdData();
			BCLog.Log.d("BCBeaconRanger", "beacon.getMeasuredPowerAt1MeterFromAdData");
		}

		if (power==null) {
			return Integer.MAX_VALUE;
		}

		return power;
	}

	/**
	 * ranging sessions by scan id
	 */
	Map scans;

	/**
	 * Static, so one thread reference is shared by all BeaconRanger instances.
	 */
	private static Thread thread;
	private Runnable rangingTask = new RangingLoop(this);
}
