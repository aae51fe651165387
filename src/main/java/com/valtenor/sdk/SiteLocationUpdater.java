/*
 * Runs beacon, site and beacon-region downloads through four queues of operations, each drained by
 * its own low-priority worker thread that polls every 200 ms, or every 1000 ms for the retry
 * queue. Public queue methods build an operation and add it, most of them only after checking that
 * no equal unfinished request is waiting, paused for retry or executing. A worker takes one
 * operation at a time, marks its busy flag and hands the operation a scheduler and a result
 * callback. finishProcessingOperation clears the flag; onLongOperation instead moves the
 * operation, paused, to the retry queue. startProcessingOperationQueues must run before anything
 * queued is processed, and stopProcessingOperationQueues ends the threads and cancels all work.
 */
package com.valtenor.sdk;

import android.location.Location;
import android.os.Bundle;

import java.util.Arrays;
import java.util.Date;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Each instance owns its queues, current operations and flags, while the four thread references
 * and the last location are static and so shared by every instance.
 */
class SiteLocationUpdater {

	//used for logging
	private final static String TAG = "BCDownloadOperationManager";

	//threads for the beacon, site and beacon region queues
	private static Thread beaconThread;
	private static Thread siteThread;
	private static Thread beaconRegionThread;

	//longOperationThread is secondary thread for retries of paused operations
	private static Thread longOperationThread;

	//Read / Write lock for lastLocation
	private static Location lastLocation;
	/**
	 * The read lock lets several threads read lastLocation at the same time, and the write lock
	 * makes an update exclusive of all readers.
	 */
	private static final ReentrantReadWriteLock locationLock = new ReentrantReadWriteLock();
	private static final Lock locationReadLock = locationLock.readLock();
	private static final Lock locationWriteLock = locationLock.writeLock();

	/**
	 * Returns whatever setLastLocation stored last, or null if it has never been called.
	 */
	public static Location getLastLocation() {
		locationReadLock.lock();
		try {
			return lastLocation;
		} finally {
			locationReadLock.unlock();
		}
	}

	/**
	 * Null is accepted and stored as it is.
	 */
	public static void setLastLocation(Location location) {
		locationWriteLock.lock();
		try {
			lastLocation = location;
		} finally {
			locationWriteLock.unlock();
		}
	}

	/**
	 * Worker loop for beaconQueue. It polls only while beaconBusy is false, so an executing
	 * operation holds the queue until its callback or onLongOperation clears the flag. It ends
	 * when beaconRunning turns false or the thread is interrupted.
	 */
	private final Runnable beaconRunnable = new Runnable() {

		@Override
		public void run() {
			BCLog.Log.d(TAG, "started mBeaconThread");

			while (isBeaconRunning() && !Thread.currentThread().isInterrupted()) {

				if (!isBeaconBusy()) {
					processNextBeaconOperation();
				}

				// An interrupt during the sleep, as sent by stopProcessingOperationQueues,
				// restores the interrupt flag and returns at once, so the stop message below is
				// not logged on that path.
				try {
					Thread.sleep(200);
				} catch (InterruptedException ie) {
					BCLog.Log.d(TAG, "mBeaconThread interrupted");
					Thread.currentThread().interrupt();
					return;
				}
			}

			BCLog.Log.d(TAG, "stopped mBeaconThread");
		}
	};

	/**
	 * Same loop as the beacon one, polling siteQueue and gated by siteRunning and siteBusy.
	 */
	private final Runnable siteRunnable = new Runnable() {
		@Override
		public void run() {
			BCLog.Log.d(TAG, "started mSiteThread");

			while (isSiteRunning() && !Thread.currentThread().isInterrupted()) {

				if (!isSiteBusy()) {
					processNextSiteOperation();
				}

				try {
					Thread.sleep(200);
				} catch (InterruptedException ie) {
					BCLog.Log.d(TAG, "mSiteThread interrupted");
					Thread.currentThread().interrupt();
					return;
				}
			}

			BCLog.Log.d(TAG, "stopped mSiteThread");
		}
	};

	/**
	 * Same loop again for beaconRegionQueue, gated by beaconRegionRunning and beaconRegionBusy.
	 */
	private final Runnable beaconRegionRunnable = new Runnable() {

		@Override
		public void run() {
			BCLog.Log.d(TAG, "started mBeaconRegionThread");

			while (isBeaconRegionRunning() && !Thread.currentThread().isInterrupted()) {

				if (!isBeaconRegionBusy()) {
					processNextBeaconRegionOperation();
				}

				try {
					Thread.sleep(200);
				} catch (InterruptedException ie) {
					BCLog.Log.d(TAG, "mBeaconRegionThread interrupted");
					Thread.currentThread().interrupt();
					return;
				}
			}

			BCLog.Log.d(TAG, "stopped mBeaconRegionThread");
		}
	};

	/**
	 * Retry loop for operations paused through onLongOperation, gated by longOperationRunning and
	 * longOperationBusy.
	 */
	private final Runnable longOperationRunnable = new Runnable() {
		@Override
		public void run() {
			BCLog.Log.d(TAG, "started mLongOperaionThread");

			while (isLongOperationRunning() && !Thread.currentThread().isInterrupted()) {

				if (!isLongOperationBusy()) {
					processNextLongOperation();
				}

				try {
					// A full second between polls, five times the 200 ms of the other three loops,
					// so retried operations are started at a slower pace.
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					BCLog.Log.d(TAG, "mLongOperaionThread interrupted");
					Thread.currentThread().interrupt();
					return;
				}
			}

			BCLog.Log.d(TAG, "stopped mLongOperaionThread");
		}
	};

	/**
	 * One callback object serves all four queues, and both success and failure end in
	 * finishProcessingOperation, which is what lets the owning loop poll again.
	 */
	private OperationCallback operationResultCallback = new OperationCallback() {
		@Override
		public void onOperationSucceeded(BCOperation operation, Bundle resultData) {

			BCLog.Log.d(TAG, "OPERATION SUCCEEDED for %s", operation.getType());

			// Only a single beacon fetched by bluetooth address and a single site fetched by id
			// hand their result on here; every other type is just finished.
			if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_WITH_BLUETOOTH_ADDRESS) {

				// If the bundle holds no beacon under this key the hand-over is skipped, but the
				// operation is still finished below.
				BCBeaconInternal beacon = resultData.getParcelable("ValteNorSDK_BEACON");

				if (beacon != null) {
					BeaconManagerInternal beaconManager = ServiceLocator.getInstance().getHandler();
					// The single beacon is wrapped as a one-item list so the beacon handler
					// receives it in the same shape as a batch of updates.
					BeaconUpdateRecord beaconUpdateRecord = new BeaconUpdateRecord();
					beaconUpdateRecord.setVersion(200);
					beaconUpdateRecord.setItems(Arrays.asList(beacon));
					beaconManager.onBeaconUpdates(beaconUpdateRecord);
				}

			} else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID) {

				BCSiteInternal site = resultData.getParcelable("ValteNorSDK_SITE");

				if (site != null) {
					SiteManager siteManager = ServiceLocator.getInstance().getRequestManager();
					BCSiteSyncResult siteSyncResult = new BCSiteSyncResult();
					// The one site is wrapped in a sync result marked with HTTP status 200, so
					// cacheSitesFromSyncResult treats it like a successful sync response.
					siteSyncResult.setHttpStatusCode(200);
					siteSyncResult.setSites(Arrays.asList(site));
					siteManager.cacheSitesFromSyncResult(siteSyncResult);
				}
			}

			// Placed after the hand-over, so the busy flag is cleared only once the result has
			// been passed on.
			finishProcessingOperation(operation);
		}

		@Override
		public void onOperationProgress(BCOperation operation, Bundle resultData) {
			//no action needed
		}

		@Override
		public void onOperationFailed(BCOperation operation, BCError error) {
			// A failure is only logged; nothing is retried here, and the operation is finished the
			// same way as a success.
			BCLog.Log.d(TAG, "OPERATION FAILED for %s with error %s.", operation.getType(), error.toString());
			finishProcessingOperation(operation);
		}
	};

	//operationScheduler is passed to operations of the beacon, site and beacon region queues;
	//operations of the long operation queue get null instead
	private OperationDataSource operationScheduler = new OperationDataSource() {
		// Reports no stored items for any type, and getData below supplies no bundle; the only
		// real work of this scheduler is onLongOperation.
		@Override
		public int getCount(BCOperation.BCOperationType type) {
			return 0;
		}

		@Override
		public Bundle getData(int paginationCount, BCOperation.BCOperationType type) {
			return null;
		}

		// Called by an operation that will take long. Its own queue's busy flag is cleared first
		// so that queue's worker can move on, then the operation is reset and appended to
		// longOperationQueue. Because paused is now true, its later finish clears
		// longOperationBusy instead of the original flag.
		@Override
		public void onLongOperation(BCOperation operation) {
			if (operation.isCachingBeacons()) {
				setBeaconBusy(false);
			} else if (operation.isCachingSites()) {
				setSiteBusy(false);
			} else if (operation.isCachingBeaconRegions()) {
				setBeaconRegionBusy(false);
			}

			//mark as paused and move it to the long operation queue for a retry
			operation.setPaused(true);
			// Ready state is required, since processNextLongOperation only starts operations in
			// that state.
			operation.setState(BCOperation.BCOperationState.BC_OPERATION_READY_STATE);
			enqueueLongOperation(operation);
		}
	};

	/**
	 * Unbounded lock-free queues: callers add from their own threads while one worker per queue
	 * polls. The duplicate checks iterate them, and such iterators are weakly consistent, seeing a
	 * snapshot that may miss concurrent changes.
	 */
	private Queue beaconQueue = new ConcurrentLinkedQueue();
	private Queue siteQueue = new ConcurrentLinkedQueue();
	private Queue beaconRegionQueue = new ConcurrentLinkedQueue();
	/**
	 * Holds operations paused by onLongOperation, and several duplicate checks also scan it, so a
	 * request waiting for retry still blocks an equal new one.
	 */
	private Queue longOperationQueue = new ConcurrentLinkedQueue();

	//references to BCOperation which are currently in process of execution
	private volatile BCOperation beaconOperation = new PassiveOperation();;
	/**
	 * Like beaconOperation, each starts as a PassiveOperation rather than null, because the
	 * getters and setters synchronize on the field's object and synchronizing on null throws
	 * NullPointerException.
	 */
	private volatile BCOperation siteOperation = new PassiveOperation();;
	private volatile BCOperation beaconRegionOperation = new PassiveOperation();;
	private volatile BCOperation longOperation  = new PassiveOperation();;

	//boolean values used to determine thread lifecycle and checkpoint operation execution loops
	private volatile Boolean beaconRunning = false;
	/**
	 * Set true by startProcessingOperationQueues and false by stopProcessingOperationQueues, and
	 * checked by the matching worker loop on every pass.
	 */
	private volatile Boolean siteRunning = false;
	private volatile Boolean beaconRegionRunning = false;
	private volatile Boolean longOperationRunning = false;

	//boolean values telling whether an operation is currently executing on each thread
	private volatile Boolean beaconBusy = false;
	/**
	 * Each is true from the moment its worker starts an operation until finishProcessingOperation
	 * or onLongOperation clears it; while it is true the matching loop does not poll.
	 */
	private volatile Boolean siteBusy = false;
	private volatile Boolean beaconRegionBusy = false;
	private volatile Boolean longOperationBusy = false;


	/**
	 * Returns false when the API is off, when the operation is null, or when it is an unfinished,
	 * uncancelled beacons-in-site request for the same site. For example, a pending request for
	 * site "A" blocks a new one for "A" but not one for "B"; a PassiveOperation never blocks.
	 */
	private boolean canQueueBeaconsInSite(BCOperation operation, String siteId) {
		if (!isOperationAllowed(operation)) {
			return false;
		}

		if (operation instanceof PaginatedRequestOperation) {

			PaginatedRequestOperation paginatedRequest = (PaginatedRequestOperation)operation;

			try {
				boolean beaconsInSiteWithId =
						paginatedRequest.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID;
				// If getSiteId() returns null, equals throws NullPointerException; the catch logs
				// it and the method falls through to return true.
				if (beaconsInSiteWithId &&
						paginatedRequest.getSiteId().equals(siteId) &&
						!paginatedRequest.isFinished() &&
						!paginatedRequest.isCancelled()) {
					return false;
				}
			} catch (Exception e) {
				BCLog.Log.e(TAG, e.toString());
			}
		}

		return true;
	}

	public static double getDefaultRadius() {
		return 125;
	}

	/**
	 * Called only by processNextBeaconOperation, on the beacon thread, when it takes a new
	 * operation from the queue.
	 */
	private void setBeaconOperation(BCOperation operation) {
		synchronized (beaconOperation) {
			beaconOperation = operation;
		}
	}

	/**
	 * Same rule as canQueueBeaconsInSite, matching nearby-beacon requests by bluetooth address
	 * instead of by site id.
	 */
	private boolean canQueueNearbyBeaconByAddress(BCOperation operation, String bluetoothAddress) {
		if (!isOperationAllowed(operation)) {
			return false;
		}

		if (operation instanceof PaginatedRequestOperation) {

			PaginatedRequestOperation paginatedRequest = (PaginatedRequestOperation)operation;

			try {

				boolean beaconsNearbyByAddress =
						paginatedRequest.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS;
				if (beaconsNearbyByAddress &&
						paginatedRequest.getBluetoothAddress().equals(bluetoothAddress) &&
						!paginatedRequest.isFinished() &&
						!paginatedRequest.isCancelled()) {
					return false;
				}

			} catch (Exception e) {
				BCLog.Log.e(TAG, e.toString());
			}
		}

		return true;
	}

	/**
	 * Called only by processNextSiteOperation when it takes a new operation from siteQueue.
	 */
	private void setSiteOperation(BCOperation operation) {
		synchronized (siteOperation) {
			siteOperation = operation;
		}
	}

	/**
	 * Same rule, matching nearby-beacon requests by iBeacon key; a null key on a matching request
	 * throws inside the try and is logged, allowing the queueing.
	 */
	private boolean canQueueNearbyBeaconByIbeaconKey(BCOperation operation, String ibeaconKey) {
		if (!isOperationAllowed(operation)) {
			return false;
		}

		if (operation instanceof PaginatedRequestOperation) {

			PaginatedRequestOperation paginatedRequest = (PaginatedRequestOperation)operation;

			try {
				boolean beaconsNearbyByIbeaconKey =
						paginatedRequest.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY;
				if (beaconsNearbyByIbeaconKey &&
						paginatedRequest.getIbeaconKey().equals(ibeaconKey) &&
						!paginatedRequest.isFinished() &&
						!paginatedRequest.isCancelled()) {
					return false;
				}

			} catch (Exception e) {
				BCLog.Log.e(TAG, e.toString());
			}
		}

		return true;
	}

	/**
	 * Called only by processNextBeaconRegionOperation.
	 */
	private void setBeaconRegionOperation(BCOperation operation) {
		synchronized (beaconRegionOperation) {
			beaconRegionOperation = operation;
		}
	}

	/**
	 * Same rule for Eddystone UIDs; here a null UID on a queued request is tested before equals,
	 * so it simply does not match.
	 */
	private boolean canQueueNearbyBeaconByEddystoneUid(BCOperation operation, String eddystoneUid) {
		if (!isOperationAllowed(operation)) {
			return false;
		}

		if (operation instanceof PaginatedRequestOperation) {

			PaginatedRequestOperation paginatedRequest = (PaginatedRequestOperation)operation;

			try {
				boolean beaconsNearbyByEddystoneUid =
						paginatedRequest.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID;
				if (beaconsNearbyByEddystoneUid &&
						paginatedRequest.getEddystoneUid() != null &&
						paginatedRequest.getEddystoneUid().equals(eddystoneUid) &&
						!paginatedRequest.isFinished() &&
						!paginatedRequest.isCancelled()) {
					return false;
				}

			} catch (Exception e) {
				BCLog.Log.e(TAG, e.toString());
			}
		}

		return true;
	}

	/**
	 * Called only by processNextLongOperation.
	 */
	private void setLongOperation(BCOperation operation) {
		synchronized (longOperation) {
			longOperation = operation;
		}
	}

	private void setBeaconRunning(boolean isRunning) {
		synchronized (beaconRunning) {
			beaconRunning = isRunning;
		}
	}

	/**
	 * Read by the beacon loop on every pass and by the start and stop methods to decide whether to
	 * act.
	 */
	final boolean isBeaconRunning() {
		synchronized (beaconRunning) {
			return beaconRunning.booleanValue();
		}
	}

	/**
	 * Same rule for serial numbers, with the same null test before equals as the Eddystone check.
	 */
	private boolean canQueueNearbyBeaconBySerialNumber(BCOperation operation, String serialNumber) {
		if (!isOperationAllowed(operation)) {
			return false;
		}

		if (operation instanceof PaginatedRequestOperation) {

			PaginatedRequestOperation paginatedRequest = (PaginatedRequestOperation)operation;

			try {
				boolean beaconsNearbySerialNumber =
						paginatedRequest.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_SERIAL_NUMBER;
				if (beaconsNearbySerialNumber &&
						paginatedRequest.getSerialNumber() != null &&
						paginatedRequest.getSerialNumber().equals(serialNumber) &&
						!paginatedRequest.isFinished() &&
						!paginatedRequest.isCancelled()) {
					return false;
				}

			} catch (Exception e) {
				BCLog.Log.e(TAG, e.toString());
			}
		}

		return true;
	}

	private void setSiteRunning(boolean isRunning) {
		synchronized (siteRunning){
			siteRunning = isRunning;
		}
	}

	final boolean isSiteRunning() {
		synchronized (siteRunning) {
			return siteRunning.booleanValue();
		}
	}

	/**
	 * No key is compared: any unfinished, uncancelled all-beacons request blocks a second one.
	 */
	private boolean canQueueAllBeaconsForApp(BCOperation operation) {
		if (!isOperationAllowed(operation)) {
			return false;
		}

		if (operation instanceof PaginatedRequestOperation) {

			PaginatedRequestOperation paginatedRequest = (PaginatedRequestOperation)operation;

			try {
				boolean allBeaconsForApp =
						paginatedRequest.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP;
				if (allBeaconsForApp &&
						!paginatedRequest.isFinished() &&
						!paginatedRequest.isCancelled()) {
					return false;
				}

			} catch (Exception e) {
				BCLog.Log.e(TAG, e.toString());
			}
		}

		return true;
	}

	/**
	 * Only CacheRequestOperation instances are compared, and there is no try here, so an exception
	 * from getSiteId propagates to queueSite, which rethrows it.
	 */
	private boolean canQueueSiteWithId(BCOperation operation, String siteId) {
		if (!isOperationAllowed(operation)) {
			return false;
		}

		if (operation instanceof CacheRequestOperation) {

			CacheRequestOperation cacheRequest = (CacheRequestOperation)operation;

			boolean siteWithId =
					cacheRequest.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID;

			if (siteWithId &&
					cacheRequest.getSiteId().equals(siteId) &&
					!cacheRequest.isFinished() &&
					!cacheRequest.isCancelled()) {
				return false;
			}
		}

		return true;
	}

	private void setBeaconRegionRunning(boolean isRunning) {
		synchronized (beaconRegionRunning) {
			beaconRegionRunning = isRunning;
		}
	}

	final boolean isBeaconRegionRunning() {
		synchronized (beaconRegionRunning) {
			return beaconRegionRunning.booleanValue();
		}
	}

	/**
	 * Like canQueueAllBeaconsForApp, but for the all-sites request type and without a catch around
	 * the comparison.
	 */
	private boolean canQueueAllSitesForApp(BCOperation operation) {
		if (!isOperationAllowed(operation)) {
			return false;
		}

		if (operation instanceof PaginatedRequestOperation) {

			PaginatedRequestOperation paginatedRequest = (PaginatedRequestOperation)operation;

			boolean allSitesForApp = paginatedRequest.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP;

			if (allSitesForApp &&
					!paginatedRequest.isFinished() &&
					!paginatedRequest.isCancelled()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Checks the waiting beacon queue, then the retry queue, then the executing beacon operation,
	 * and returns false at the first blocking match. Example: with beaconQueue empty and a paused
	 * request for site "A" in longOperationQueue, queueBeaconsInSite("A") adds nothing.
	 */
	private boolean canQueueBeaconsInSiteId(String siteId) {

		for (Object o : beaconQueue) {
			BCOperation operation = (BCOperation)o;
			if (!canQueueBeaconsInSite(operation, siteId)) {
				return false;
			}
		}

		for (Object o : longOperationQueue) {
			BCOperation operation = (BCOperation)o;
			if (!canQueueBeaconsInSite(operation, siteId)) {
				return false;
			}
		}

		return canQueueBeaconsInSite(getBeaconOperation(), siteId);
	}

	private void setLongOperationRunning(boolean isRunning) {
		synchronized (longOperationRunning) {
			this.longOperationRunning = isRunning;
		}
	}

	final boolean isLongOperationRunning() {
		synchronized (longOperationRunning) {
			return this.longOperationRunning.booleanValue();
		}
	}

	/**
	 * Reads the setting on every call, so with the API switched off every per-operation check
	 * returns false.
	 */
	private boolean isOperationAllowed(BCOperation operation) {
		if (!ServiceLocator.getInstance().getSettings().useApi()) {
			return false;
		}

		return operation != null;
	}

	/**
	 * Scans beaconQueue, then longOperationQueue, then the executing beacon operation for a
	 * pending request with the same address.
	 */
	private boolean canQueueBluetoothAddress(String bluetoothAddress) {
		for (Object o : beaconQueue) {
			BCOperation operation = (BCOperation)o;
			if (!canQueueNearbyBeaconByAddress(operation, bluetoothAddress)) {
				return false;
			}
		}

		for (Object o : longOperationQueue) {
			BCOperation operation = (BCOperation)o;
			if (!canQueueNearbyBeaconByAddress(operation, bluetoothAddress)) {
				return false;
			}
		}

		return canQueueNearbyBeaconByAddress(getBeaconOperation(), bluetoothAddress);
	}

	final boolean isBeaconBusy() {
		synchronized (beaconBusy) {
			return beaconBusy.booleanValue();
		}
	}

	/**
	 * Start-time gate, checked when the worker takes the operation rather than when it is queued:
	 * the API setting, a verified app token and a network connection must all hold.
	 */
	private boolean canStartOperation(BCOperation operation) {
		if (!ServiceLocator.getInstance().getSettings().useApi()) {
			return false;
		}

		if (ValteNorSDK.getAppTokenVerificationStatus() !=
				ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED) {
			return false;
		}

		// An operation that fails this check is cancelled by the worker, not put back, so requests
		// queued while offline are dropped.
		if (!NetworkUtils.isConnected(ValteNorSDKService.getServiceContext())) {
			return false;
		}

		return operation != null;
	}

	/**
	 * Same three-step scan as the address check, keyed by iBeacon key.
	 */
	private boolean canQueueIbeaconKey(String ibeaconKey) {
		for (Object o : beaconQueue) {
			BCOperation operation = (BCOperation)o;
			if (!canQueueNearbyBeaconByIbeaconKey(operation, ibeaconKey)) {
				return false;
			}
		}

		for (Object o : longOperationQueue) {
			BCOperation operation = (BCOperation)o;
			if (!canQueueNearbyBeaconByIbeaconKey(operation, ibeaconKey)) {
				return false;
			}
		}

		return canQueueNearbyBeaconByIbeaconKey(getBeaconOperation(), ibeaconKey);
	}

	/**
	 * Adds without any check; callers run the matching canQueue method first.
	 */
	private void addBeaconOperation(BCOperation operation) {
		beaconQueue.add(operation);
	}

	final boolean isSiteBusy() {
		synchronized (siteBusy) {
			return siteBusy.booleanValue();
		}
	}

	/**
	 * Scans only beaconQueue and the executing beacon operation, not longOperationQueue.
	 */
	private boolean canQueueEddystoneUid(String eddystoneUid) {
		for (Object o : beaconQueue) {
			BCOperation operation = (BCOperation)o;
			if (!canQueueNearbyBeaconByEddystoneUid(operation, eddystoneUid)) {
				return false;
			}
		}

		return canQueueNearbyBeaconByEddystoneUid(getBeaconOperation(), eddystoneUid);
	}

	private void addSiteOperation(BCOperation operation) {
		siteQueue.add(operation);
	}

	final boolean isBeaconRegionBusy() {
		synchronized (beaconRegionBusy) {
			return beaconRegionBusy.booleanValue();
		}
	}

	/**
	 * Like the Eddystone check, it scans only beaconQueue and the executing beacon operation.
	 */
	private boolean canQueueSerialNumber(String serialNumber) {
		for (Object o : beaconQueue) {
			BCOperation operation = (BCOperation)o;
			if (!canQueueNearbyBeaconBySerialNumber(operation, serialNumber)) {
				return false;
			}
		}

		return canQueueNearbyBeaconBySerialNumber(getBeaconOperation(), serialNumber);
	}

	private void addBeaconRegionOperation(BCOperation operation) {
		beaconRegionQueue.add(operation);
	}

	final boolean isLongOperationBusy() {
		synchronized (longOperationBusy) {
			return longOperationBusy.booleanValue();
		}
	}

	/**
	 * Scans siteQueue and the executing site operation for a pending single-site request with this
	 * id.
	 */
	private boolean canQueueSiteOperation(String siteId) {
		for (Object o : siteQueue) {
			BCOperation operation = (BCOperation)o;
			if (!canQueueSiteWithId(operation, siteId)) {
				return false;
			}
		}

		return canQueueSiteWithId(getSiteOperation(), siteId);
	}

	private BCOperation getBeaconOperation(){
		synchronized (beaconOperation) {
			return beaconOperation;
		}
	}

	/**
	 * Marks the operation finished, then clears the busy flag chosen by its kind and paused flag:
	 * a paused beacon operation clears longOperationBusy, an unpaused one clears beaconBusy. The
	 * state is set first, so when the loop polls again the duplicate checks already treat it as
	 * finished.
	 */
	final void finishProcessingOperation(BCOperation operation) {
		BCLog.Log.d(TAG, "finishProcessingOperation %s", operation.getType());

		operation.setState(BCOperation.BCOperationState.BC_OPERATION_FINISHED_STATE);

		if (operation.isCachingBeacons()) {
			setOperationBusy(operation, false);
		} else if (operation.isCachingSites()) {
			setSiteOperationBusy(operation, false);
		} else if (operation.isCachingBeaconRegions()) {
			setBeaconRegionOperationBusy(operation, false);
		}
	}

	private BCOperation getSiteOperation() {
		synchronized (siteOperation) {
			return siteOperation;
		}
	}

	private BCOperation getBeaconRegionOperation() {
		synchronized (beaconRegionOperation) {
			return beaconRegionOperation;
		}
	}

	private BCOperation getLongOperation() {
		synchronized (longOperation) {
			return longOperation;
		}
	}

	/**
	 * Any unfinished all-beacons request, waiting, paused or executing, blocks another.
	 */
	private boolean canQueueAllBeacons() {
		for (Object o : beaconQueue) {
			BCOperation operation = (BCOperation)o;
			if (!canQueueAllBeaconsForApp(operation)) {
				return false;
			}
		}

		for (Object o : longOperationQueue) {
			BCOperation operation = (BCOperation)o;
			if (!canQueueAllBeaconsForApp(operation)) {
				return false;
			}
		}

		return canQueueAllBeaconsForApp(getBeaconOperation());
	}

	/**
	 * Same as canQueueAllBeacons but over siteQueue, longOperationQueue and the executing site
	 * operation.
	 */
	private boolean canQueueAllSites() {
		for (Object o : siteQueue) {
			BCOperation operation = (BCOperation)o;
			if (!canQueueAllSitesForApp(operation)) {
				return false;
			}
		}

		for (Object o : longOperationQueue) {
			BCOperation operation = (BCOperation)o;
			if (!canQueueAllSitesForApp(operation)) {
				return false;
			}
		}

		return canQueueAllSitesForApp(getSiteOperation());
	}

	/**
	 * Each queued operation is cancelled before its queue is cleared. The four current
	 * operations get it last. Called by stopProcessingOperationQueues after the running flags are
	 * cleared and the threads interrupted.
	 */
	private void cancelAllOperations() {
		for (Object o : beaconQueue) {
			BCOperation operation = (BCOperation)o;
			operation.cancel();
		}

		beaconQueue.clear();

		for (Object o : siteQueue) {
			BCOperation operation = (BCOperation)o;
			operation.cancel();
		}

		siteQueue.clear();

		for (Object o : beaconRegionQueue) {
			BCOperation operation = (BCOperation)o;
			operation.cancel();
		}

		beaconRegionQueue.clear();

		for (Object o : longOperationQueue) {
			BCOperation operation = (BCOperation)o;
			operation.cancel();
		}

		longOperationQueue.clear();

		// Each current-operation field holds the last operation taken, which may already be
		// finished or still the initial PassiveOperation; cancel is called on it either way.
		if (getBeaconOperation() != null) {
			getBeaconOperation().cancel();
		}

		if (getSiteOperation() != null) {
			getSiteOperation().cancel();
		}

		if (getBeaconRegionOperation() != null) {
			getBeaconRegionOperation().cancel();
		}

		if (getLongOperation() != null) {
			getLongOperation().cancel();
		}
	}

	/**
	 * Early exit for every public queue method: with the API off they return without queueing or
	 * throwing, even for null input.
	 */
	private boolean isOperationsEnabled() {
		return ServiceLocator.getInstance().getSettings().useApi();
	}

	/**
	 * Called only from the beacon loop while beaconBusy is false. It polls one operation and makes
	 * it current, then starts it only in ready state; an operation in any other state stays
	 * current but is neither started nor cancelled.
	 */
	final void processNextBeaconOperation() {
		BCOperation operation = (BCOperation)beaconQueue.poll();

		if (operation == null) {
			return;
		}

		setBeaconOperation(operation);

		if (getBeaconOperation().getState() == BCOperation.BCOperationState.BC_OPERATION_READY_STATE) {
			//If operation does not meet criteria to start, it is ready to be discarded from the queue
			//canStartOperation checks the api setting, the app token verification and the network connection
			if (canStartOperation(getBeaconOperation()) && getBeaconOperation().shouldStart()) {
				// Busy is set before deliverResult so the loop skips polling until
				// finishProcessingOperation or onLongOperation clears it. This holds the queue
				// to one executing operation at a time.
				setBeaconBusy(true);
				getBeaconOperation().setState(BCOperation.BCOperationState.BC_OPERATION_EXECUTING_STATE);
				// operationScheduler lets the operation hand itself to the retry queue through
				// onLongOperation, and operationResultCallback finishes it on success or failure.
				getBeaconOperation().deliverResult(operationScheduler, operationResultCallback);
			} else {
				// Cancelled rather than requeued: with the network down, for example, the request
				// is dropped and the caller must queue it again later.
				getBeaconOperation().cancel();
			}
		}
	}

	/**
	 * Same steps as processNextBeaconOperation for siteQueue; the log shows how many operations
	 * remain after the poll.
	 */
	final void processNextSiteOperation() {
		BCOperation operation = (BCOperation)siteQueue.poll();

		if (operation == null) {
			return;
		}

		setSiteOperation(operation);

		if (getSiteOperation().getState() == BCOperation.BCOperationState.BC_OPERATION_READY_STATE) {
			if (canStartOperation(getSiteOperation()) && getSiteOperation().shouldStart()) {
				BCLog.Log.d(TAG, "processNextSiteOperationInQueue %d", siteQueue.size());
				setSiteBusy(true);
				getSiteOperation().setState(BCOperation.BCOperationState.BC_OPERATION_EXECUTING_STATE);
				getSiteOperation().deliverResult(operationScheduler, operationResultCallback);
			} else {
				getSiteOperation().cancel();
			}
		}
	}

	/**
	 * Same steps for beaconRegionQueue, using beaconRegionBusy as the gate.
	 */
	final void processNextBeaconRegionOperation() {
		BCOperation operation = (BCOperation)beaconRegionQueue.poll();

		if (operation == null) {
			return;
		}

		setBeaconRegionOperation(operation);

		if (getBeaconRegionOperation().getState() == BCOperation.BCOperationState.BC_OPERATION_READY_STATE) {
			if (canStartOperation(getBeaconRegionOperation()) && getBeaconRegionOperation().shouldStart()) {
				BCLog.Log.d(TAG, "processNextBeaconRegionOperationInQueue %d", beaconRegionQueue.size());
				setBeaconRegionBusy(true);
				getBeaconRegionOperation().setState(BCOperation.BCOperationState.BC_OPERATION_EXECUTING_STATE);
				getBeaconRegionOperation().deliverResult(operationScheduler, operationResultCallback);
			} else {
				getBeaconRegionOperation().cancel();
			}
		}
	}

	/**
	 * Same steps for the retry queue. Operations here arrive paused, which routes their busy flag
	 * to longOperationBusy.
	 */
	final void processNextLongOperation() {
		BCOperation operation = (BCOperation)longOperationQueue.poll();

		if (operation == null) {
			return;
		}

		setLongOperation(operation);

		BCLog.Log.d(TAG, "long_op_check: total ops:%d,current op:%s", beaconQueue.size(), operation.getType());

		if (getLongOperation().getState() == BCOperation.BCOperationState.BC_OPERATION_READY_STATE) {
			if (canStartOperation(getLongOperation()) && getLongOperation().shouldStart()) {

				BCLog.Log.d(TAG, "processNextLongOperationInQueue %d", longOperationQueue.size());
				// Cleared later by finishProcessingOperation, because the operation's paused flag
				// sends it to longOperationBusy instead of its original queue's flag.
				setLongOperationBusy(true);
				getLongOperation().setState(BCOperation.BCOperationState.BC_OPERATION_EXECUTING_STATE);
				// Null takes the place of operationScheduler, so on its retry pass the operation
				// is given no scheduler to call onLongOperation through.
				getLongOperation().deliverResult(null, operationResultCallback);
			} else {
				getLongOperation().cancel();
			}
		}
	}

	/**
	 * Public entry to the retry queue; onLongOperation also uses it after pausing an operation.
	 */
	public void enqueueLongOperation(BCOperation operation) {
		longOperationQueue.add(operation);
	}

	/**
	 * A paused operation is running on the long thread, so its flag is longOperationBusy;
	 * otherwise it is beaconBusy.
	 */
	public void setOperationBusy(BCOperation operation, boolean isBusy) {
		if (operation.getPaused()) {
			setLongOperationBusy(isBusy);
		} else {
			setBeaconBusy(isBusy);
		}
	}

	/**
	 * A null address throws an Exception, which rethrowUnchecked passes to the caller unchanged; a
	 * duplicate request is skipped silently.
	 */
	public void queueBeaconByAddress(String bluetoothAddress) {
		if (!isOperationsEnabled()) {
			return;
		}

		try {
			if (bluetoothAddress == null) {
				throw new Exception("Expected String is null");
			}

			if (canQueueBluetoothAddress(bluetoothAddress)) {
				addBeaconOperation(PaginatedRequestOperation.beaconsNearbyBluetoothAddress(bluetoothAddress));
			}
		} catch (Exception e) {
			// rethrowUnchecked never returns normally, so this throw is never reached; it only
			// lets the catch block end without a return value.
			throw rethrowUnchecked(e);
		}
	}

	/**
	 * Duplicates are detected by siteId alone, so while one request for a site is pending, another
	 * for the same site with a different modifiedAfter is refused.
	 */
	public void queueBeaconsInSite(String siteId, Date modifiedAfter) {
		if (!isOperationsEnabled()) {
			return;
		}

		try {
			if (siteId == null) {
				throw new Exception("Expected String is null");
			}

			if (canQueueBeaconsInSiteId(siteId)) {
				addBeaconOperation(PaginatedRequestOperation.cacheBeaconsInSite(siteId, modifiedAfter));
			}
		} catch (Exception e) {
			throw rethrowUnchecked(e);
		}
	}

	/**
	 * Takes no input to validate, so there is no exception path; only the duplicate check can
	 * refuse it.
	 */
	public void queueAllBeacons(Date modifiedAfter) {
		if (!isOperationsEnabled()) {
			return;
		}

		if (canQueueAllBeacons()) {
			addBeaconOperation(PaginatedRequestOperation.allBeaconsForApp(modifiedAfter));
		}
	}

	public void setBeaconBusy(boolean isBusy) {
		synchronized (beaconBusy) {
			beaconBusy = isBusy;
		}
	}

	/**
	 * Unlike the other queue methods there is no duplicate check: each call with a location adds
	 * another sites-nearby request to siteQueue.
	 */
	public void queueNearbyBeacons(Location location) {
		if (!isOperationsEnabled()) {
			return;
		}

		try {
			if (location == null) {
				throw new Exception("Expected Location is null");
			}

			addSiteOperation(PaginatedRequestOperation.sitesNearbyLocation(location));
		} catch (Exception e) {
			throw rethrowUnchecked(e);
		}
	}

	/**
	 * Same routing as setOperationBusy, choosing between longOperationBusy and siteBusy.
	 */
	public void setSiteOperationBusy(BCOperation operation, boolean isBusy) {
		if (operation.getPaused()) {
			setLongOperationBusy(isBusy);
		} else {
			setSiteBusy(isBusy);
		}
	}

	public void queueBeaconByIbeaconKey(String ibeaconKey) {
		if (!isOperationsEnabled()) {
			return;
		}

		try {
			if (ibeaconKey == null) {
				throw new Exception("Expected String is null");
			}

			if (canQueueIbeaconKey(ibeaconKey)) {
				addBeaconOperation(PaginatedRequestOperation.beaconsNearbyIBeaconKey(ibeaconKey));
			}
		}
		catch (Exception e){
			throw rethrowUnchecked(e);
		}
	}

	public void queueAllSites(Date modifiedAfter) {
		if (!isOperationsEnabled()) {
			return;
		}

		if (canQueueAllSites()) {
			addSiteOperation(PaginatedRequestOperation.allSitesForApp(modifiedAfter));
		}
	}

	public void setSiteBusy(boolean isBusy) {
		synchronized (siteBusy) {
			siteBusy = isBusy;
		}
	}

	/**
	 * Does nothing while the API is off. For each queue it sets the running flag first, then
	 * creates and starts a thread only if none is held; after a stop has nulled the thread fields,
	 * the next start creates four new threads.
	 */
	public void startProcessingOperationQueues() {
		if (!ServiceLocator.getInstance().getSettings().useApi()) {
			return;
		}

		BCLog.Log.d(TAG, "startProcessingOperationQueues");

		// The flag is set before the thread starts, so the new loop's first isBeaconRunning check
		// passes.
		if (!isBeaconRunning()) {
			setBeaconRunning(true);
			if (beaconThread == null) {
				beaconThread = new Thread(beaconRunnable, "DownloadOperationManagerBeaconThread");
				beaconThread.setPriority(Thread.MIN_PRIORITY);
				beaconThread.start();
			}
		}

		if (!isSiteRunning()) {
			setSiteRunning(true);
			if (siteThread == null) {
				siteThread = new Thread(siteRunnable, "DownloadOperationManagerSiteThread");
				siteThread.setPriority(Thread.MIN_PRIORITY);
				siteThread.start();
			}
		}

		if (!isBeaconRegionRunning()) {
			setBeaconRegionRunning(true);
			if (beaconRegionThread == null) {
				beaconRegionThread = new Thread(beaconRegionRunnable, "DownloadOperationManagerBeaconRegionThread");
				beaconRegionThread.setPriority(Thread.MIN_PRIORITY);
				beaconRegionThread.start();
			}
		}

		if (!isLongOperationRunning()) {
			setLongOperationRunning(true);
			if (longOperationThread == null) {
				longOperationThread = new Thread(longOperationRunnable, "DownloadOperationManagerLongOperationThread");
				longOperationThread.setPriority(Thread.MIN_PRIORITY);
				longOperationThread.start();
			}
		}
	}

	/**
	 * Same routing for beacon-region operations, choosing between longOperationBusy and
	 * beaconRegionBusy.
	 */
	public void setBeaconRegionOperationBusy(BCOperation operation, boolean isBusy) {
		if (operation.getPaused()) {
			setLongOperationBusy(isBusy);
		} else {
			setBeaconRegionBusy(isBusy);
		}
	}

	public void queueBeaconByEddystoneUid(String eddystoneUid){
		if (!isOperationsEnabled()) {
			return;
		}

		try{
			// A blank UID or one that is not exactly 32 characters is rejected; a 30-character
			// UID, for example, reaches the caller as this exception.
			if (StringUtils.isBlank(eddystoneUid)  || eddystoneUid.length() != 32){
				throw new Exception("Eddystone UID is null or length is not 32.");
			}

			if (canQueueEddystoneUid(eddystoneUid)){
				addBeaconOperation(PaginatedRequestOperation.beaconsNearbyEddystoneUid(eddystoneUid));
			}
		} catch (Exception e) {
			throw rethrowUnchecked(e);
		}
	}

	public void setBeaconRegionBusy(boolean isBusy) {
		synchronized (beaconRegionBusy) {
			beaconRegionBusy = isBusy;
		}
	}

	/**
	 * Does nothing while the API is off. Otherwise, for each running queue, it clears the running
	 * flag, interrupts the thread, drops the reference and clears the busy flag, then cancels
	 * every operation.
	 */
	public void stopProcessingOperationQueues() {
		if (!ServiceLocator.getInstance().getSettings().useApi()) {
			return;
		}

		BCLog.Log.d(TAG, "stopProcessingOperationQueues");

		if (isBeaconRunning()) {
			setBeaconRunning(false);

			if (beaconThread != null) {
				// The interrupt wakes the loop from its sleep at once, and the cleared running
				// flag ends it even if it was between checks.
				beaconThread.interrupt();
				beaconThread = null;
			}

			setBeaconBusy(false);
		}

		if (isSiteRunning()) {
			setSiteRunning(false);

			if (siteThread != null) {
				siteThread.interrupt();
				siteThread = null;
			}

			setSiteBusy(false);
		}

		if (isBeaconRegionRunning()) {
			setBeaconRegionRunning(false);

			if (beaconRegionThread != null) {
				beaconRegionThread.interrupt();
				beaconRegionThread = null;
			}

			setBeaconRegionBusy(false);
		}

		if (isLongOperationRunning()) {
			setLongOperationRunning(false);

			if (longOperationThread != null) {
				longOperationThread.interrupt();
				longOperationThread = null;
			}

			setLongOperationBusy(false);
		}

		// Cancelling after every loop has been told to stop keeps the queued operations from being
		// picked up again on a later pass.
		cancelAllOperations();
	}

	public void queueBeaconBySerialNumber(String serialNumber){
		if (!isOperationsEnabled()) {
			return;
		}

		try{
			// Only blankness is checked, with no length rule; a blank serial number throws to the
			// caller.
			if (StringUtils.isBlank(serialNumber)){
				throw new Exception("serial number is null or length.");
			}

			if (canQueueSerialNumber(serialNumber)){
				addBeaconOperation(PaginatedRequestOperation.beaconsNearbySerialNumber(serialNumber));
			}
		} catch (Exception e) {
			throw rethrowUnchecked(e);
		}
	}

	public void setLongOperationBusy(boolean isBusy) {
		synchronized (longOperationBusy) {
			this.longOperationBusy = isBusy;
		}
	}

	/**
	 * A null or bad app token is not checked here. Any exception from building the operation is
	 * only logged, never rethrown.
	 */
	public void queueBeaconRegion(String appToken){
		if (!isOperationsEnabled()) {
			return;
		}

		// The appToken is passed straight to the operation factory, and there is no duplicate
		// check, so each call appends a new request.
		try{
			addBeaconRegionOperation(PaginatedRequestOperation.beaconRegions(appToken));
		}catch(Exception e){
			BCLog.Log.e(TAG, e.toString());
		}
	}

	/**
	 * Only a pending single-site request with the same id, in siteQueue or executing, blocks it;
	 * longOperationQueue is not scanned.
	 */
	public void queueSite(String siteId) {
		if (!isOperationsEnabled()) {
			return;
		}

		try {
			if (siteId == null) {
				throw new Exception("Expected String is null");
			}

			if (canQueueSiteOperation(siteId)) {
				// A CacheRequestOperation rather than a paginated one, which is the class
				// canQueueSiteWithId compares against.
				addSiteOperation(CacheRequestOperation.forSiteId(siteId));
			}
		} catch (Exception e) {
			throw rethrowUnchecked(e);
		}
	}

	//passes a checked exception on to the caller without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// T is inferred as RuntimeException at each call site and the cast is erased, so nothing
		// is checked at runtime and the original exception object, checked or not, is thrown as it
		// is.
		throw (T) thrown;
	}
}
