/*
 * Buffers beacon visits and events in two concurrent queues and uploads them in batches through
 * operations run one at a time on a single low-priority background thread. Adding an item, or a
 * successful upload, queues a post operation of that type when the network is connected and no
 * unfinished one of that type is waiting. run() takes one operation every 200 ms and, if its
 * checks pass, hands it dataSource, which sizes batches and polls them from the queues, and
 * operationCallback, which receives the outcome. start() must be called for queued operations to
 * run; stop() interrupts the thread and cancels all operations.
 */
package com.valtenor.sdk;

import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

class UploadOperationManager implements Runnable {

    /**
     * Static, so it is shared by every instance: start() creates a thread only while this is null,
     * and stop() clears it.
     */
    private static Thread uploadThread = null;

    /**
     * Holds the LocalStorageManager weakly, so each use first checks that it has been set and not
     * collected.
     */
    private WeakReference listenerRef;

    /**
     * Both outcomes go to handleOperationResult; a failure passes a null bundle, so the operation
     * is only marked finished and no follow-up upload is scheduled from here.
     */
    private OperationCallback operationCallback = new OperationCallback() {

        @Override public void onOperationSucceeded(BCOperation operation, Bundle responseBundle) {
            BCLog.Log.d("BCUploadOperationManager", "OPERATION SUCCEEDED for %s", operation.getType());
            handleOperationResult(operation, responseBundle);
        }

        @Override public void onOperationFailed(BCOperation operation, BCError error) {
            BCLog.Log.d("BCUploadOperationManager", "OPERATION FAILED for %s with error %s", operation.getType(), error.toString());
            handleOperationResult(operation, null);
        }

        @Override public void onOperationProgress(BCOperation operation, Bundle params) {}

    };

    private OperationDataSource dataSource = new OperationDataSource() {


        @Override public void onLongOperation(BCOperation operation) {}


        // Batch size is capped at 5 visits or 10 events per upload.
        @Override public int getCount(BCOperation.BCOperationType operationType) {
            // Stays 0 for any other type or an empty queue. Example: 12 queued visits give 5 and 3
            // queued events give 3.
            int pendingCount = 0;
            if (operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS) {
                if (hasPendingVisits()) {
                    pendingCount = Math.min(beaconVisitQueue.size(), 5);
                }
            } else if (operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_EVENTS) {
                if (hasPendingEvents()) {
                    pendingCount = Math.min(eventQueue.size(), 10);
                }
            }
            return pendingCount;
        }


        // Polls exactly count items, and only when the queue holds at least that many; otherwise
        // the bundle comes back empty with no key. The keys must match those read in
        // handleOperationResult.
        @Override public Bundle getData(int count, BCOperation.BCOperationType operationType) {
            final String BEACONVISIT_KEY = "ValteNorSDK_BEACON_VISITS";
            final String EVENT_KEY = "ValteNorSDK_EVENTS";
            Bundle bundle = new Bundle();
            List<BCBeaconVisit> chunkedBeaconVisits = null;
            List<BCEvent> chunkedEvents = null;

            try {
                int i = 0;
                if (operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS) {
                    if (beaconVisitQueue != null) {
                        if (beaconVisitQueue.size() >= count) {
                            chunkedBeaconVisits = new ArrayList<>();
                            while (i < count) {
                                BCBeaconVisit beaconVisit = (BCBeaconVisit) beaconVisitQueue.poll();
                                if (beaconVisit != null && StringUtils.isBlank(beaconVisit.getDeviceUUID())) {
                                    BCLog.Log.e("BCUploadOperationManager", "BCBeaconVisit's device uuid is null");
                                    beaconVisit.setDeviceUUID(ServiceLocator.getInstance().getScanner().getDeviceUuid(ValteNorSDKService.getServiceContext()));
                                }
                                chunkedBeaconVisits.add(beaconVisit);
                                i++;
                            }
                            bundle.putParcelableArrayList(BEACONVISIT_KEY, (ArrayList) chunkedBeaconVisits);
                        }
                    }
                } else if (operationType == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_EVENTS) {
                    if (eventQueue != null && eventQueue.size() >= count) {
                        chunkedEvents = new ArrayList<>();
                        while (i < count) {
                            BCEvent event = (BCEvent) eventQueue.poll();
                            // Only a null UUID is filled here, whereas visits are also filled when
                            // the UUID is blank.
                            if (event != null && event.getDeviceUUID() == null) {
                                event.setDeviceUUID(ServiceLocator.getInstance().getScanner().getDeviceUuid(ValteNorSDKService.getServiceContext()));
                            }
                            chunkedEvents.add(event);
                            i++;
                        }
                        bundle.putParcelableArrayList(EVENT_KEY, (ArrayList) chunkedEvents);
                    }
                }
            } catch (Exception e) {}
            return bundle;
        }

    };

    /**
     * Pause in milliseconds between operation polls in run().
     */
    private final static int MIN_OPERATION_DELAY = 200;

    /**
     * Operations waiting to run; the concurrent queue's weakly consistent iterator lets
     * canStartOperationType walk it while items are added or polled.
     */
    private Queue operationQueue = new ConcurrentLinkedQueue();

    /**
     * Starts non-null because the accessors synchronize on this object, which would throw on null.
     */
    private volatile BCOperation currentOperation = new PassiveOperation();

    Queue beaconVisitQueue = new ConcurrentLinkedQueue();
    Queue eventQueue = new ConcurrentLinkedQueue();

    /**
     * Checked at the top of each run() loop; setting it false ends the loop at the next check.
     */
    private volatile Boolean running = Boolean.FALSE;

    public UploadOperationManager() {}

    private void setCurrentOperation(BCOperation operation) {
        synchronized (currentOperation) {
            currentOperation = operation;
        }
    }

    /**
     * Marks the operation finished first. On success it stamps the batch, stores it, drops equal
     * queued entries and schedules the next batch, so batches chain until the queue empties.
     */
    final void handleOperationResult(BCOperation operation, Bundle responseBundle) {
        operation.setState(BCOperation.BCOperationState.BC_OPERATION_FINISHED_STATE);
        if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS) {
            if (responseBundle != null) {
                List visits = responseBundle.getParcelableArrayList("ValteNorSDK_BEACON_VISITS");
                Iterator iterator = visits.iterator();
                while (iterator.hasNext()) {
                    BCBeaconVisit visit = (BCBeaconVisit) iterator.next();
                    // Each returned visit is stamped with the current time as its last post.
                    visit.setLastPostedAt(new Date());
                }
                if (listenerRef != null && listenerRef.get() != null) {
                    ((LocalStorageManager) listenerRef.get()).putBeaconVisits(visits);
                }
                // getData already polled this batch, so this only drops any equal entries still
                // queued.
                removeUploadedVisits(visits);
                scheduleVisitUpload();
            }
        } else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_EVENTS &&
                   responseBundle != null) {
            List events = responseBundle.getParcelableArrayList("ValteNorSDK_EVENTS");
            Iterator iterator = events.iterator();
            while (iterator.hasNext()) {
                BCEvent event = (BCEvent) iterator.next();
                event.setLastPostedAt(new Date());
            }
            if (listenerRef != null && listenerRef.get() != null) {
                ((LocalStorageManager) listenerRef.get()).putEvents(events);
            }
            // Same sequence as for visits: drop equal queued events, then chain the next event
            // batch.
            removeUploadedEvents(events);
            scheduleEventUpload();
        }
    }

    /**
     * removeAll matches by the elements' equals method.
     */
    private void removeUploadedVisits(List visits) {
        if (beaconVisitQueue != null) {
            beaconVisitQueue.removeAll(visits);
        }
    }

    private void setRunning(boolean isRunning) {
        synchronized (this.running) {
            this.running = Boolean.valueOf(isRunning);
        }
    }

    /**
     * Returns false when the API is disabled, but only if the queue holds at least one operation,
     * since the check runs per element; an empty queue always returns true. Otherwise it returns
     * false when any queued operation of the same type is neither finished nor cancelled.
     */
    private boolean canStartOperationType(BCOperation.BCOperationType type) {
        Iterator iterator = operationQueue.iterator();
        while (iterator.hasNext()) {
            BCOperation operation = (BCOperation) iterator.next();
			if (!isOperationAllowed(operation)) {
				return false;
			}
            if (operation.getType() == type && !operation.isFinished() && !operation.isCancelled()) {
                return false;
            }
        }
        return true;
    }

    private void removeUploadedEvents(List events) {
        if (eventQueue != null) {
            eventQueue.removeAll(events);
        }
    }

    private boolean isOperationAllowed(BCOperation operation) {
        if (!ServiceLocator.getInstance().getSettings().useApi())	return false;
	    return operation != null;
    }

    /**
     * Every check must pass, in order: API enabled, app token verified, network connected,
     * operation present, and pending items of its type. Any other type returns false, and
     * processNextOperation then cancels the operation.
     */
    private boolean canExecuteOperation(BCOperation operation) {
        if (!ServiceLocator.getInstance().getSettings().useApi())                                   return false;
        if (ValteNorSDK.getAppTokenVerificationStatus() != ValteNorSDK.BCAppTokenVerificationStatus.BC_APP_TOKEN_VERIFICATION_STATUS_VERIFIED) return false;
        if (!NetworkUtils.isConnected(ValteNorSDKService.getServiceContext()))                         return false;
        if (operation == null)                                                                         return false;
        if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS)    return hasPendingVisits();
        if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_EVENTS)           return hasPendingEvents();
        return false;
    }

    private boolean isRunning() {
        synchronized (running) {
            return running;
        }
    }

    private BCOperation getCurrentOperation() {
        synchronized (currentOperation) {
            return currentOperation;
        }
    }

	/**
	 * When offline nothing is queued, and the visits stay buffered until a later add or
	 * scheduleUploads call.
	 */
	private void scheduleVisitUpload() {
		if (!NetworkUtils.isConnected(ValteNorSDKService.getServiceContext())) return;
		if (canStartOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS) && hasPendingVisits()) {
			operationQueue.add(PostObjectsRequestOperation.createBeaconVisitsOperation());
		}
	}

	private void scheduleEventUpload() {
		if (!NetworkUtils.isConnected(ValteNorSDKService.getServiceContext())) return;
		if (canStartOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_EVENTS) && hasPendingEvents()) {
			operationQueue.add(PostObjectsRequestOperation.createEventsOperation());
		}
	}

    final boolean hasPendingVisits() {
        // ConcurrentLinkedQueue.size() walks the whole queue, so this costs time linear in the
        // number of buffered items.
        return beaconVisitQueue != null && beaconVisitQueue.size() > 0;
    }

    final boolean hasPendingEvents() {
        return eventQueue != null && eventQueue.size() > 0;
    }

    /**
     * Cancels every queued operation, clears the queue, and then cancels the
     * current one.
     */
    private void cancelOperations() {
        Iterator iterator = operationQueue.iterator();
        while (iterator.hasNext()) {
            BCOperation operation = (BCOperation) iterator.next();
            operation.cancel();
        }
        operationQueue.clear();
        if (getCurrentOperation() != null) {
            getCurrentOperation().cancel();
        }
    }

    /**
     * Operations not in the ready state are polled and dropped. Ready ones that may not run, or
     * whose shouldStart() is false, are cancelled instead of receiving a batch.
     */
    private void processNextOperation() {
        // Handles at most one operation per call; with the 200 ms sleep in run() that is about
        // five per second at most.
        BCOperation operation = (BCOperation) operationQueue.poll();
        if (operation == null) {
            return;
        }
        // Recorded before the checks, so cancelOperations can reach it while it runs.
        setCurrentOperation(operation);
        if (getCurrentOperation().getState() == BCOperation.BCOperationState.BC_OPERATION_READY_STATE) {
            if (canExecuteOperation(getCurrentOperation()) &&
                getCurrentOperation().shouldStart()) {
                getCurrentOperation().setState(BCOperation.BCOperationState.BC_OPERATION_EXECUTING_STATE);
                // The outcome arrives later through operationCallback, which routes it to
                // handleOperationResult.
                getCurrentOperation().deliverResult(dataSource, operationCallback);
            } else {
                getCurrentOperation().cancel();
            }
        }
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public UploadOperationManager setListener(LocalStorageManager storage) {
        listenerRef = new WeakReference(storage);
        return this;
    }

    /**
     * Does nothing when the API is disabled or the manager is already running; a new thread starts
     * only if the static field is null.
     */
    public void start() {
        if (!ServiceLocator.getInstance().getSettings().useApi())	return;
        if (!isRunning()) {
            setRunning(true);
            if (uploadThread == null) {
                uploadThread = new Thread(this, "UploadOperationManagerThread");
                uploadThread.setPriority(Thread.MIN_PRIORITY);
                uploadThread.start();
            }
        }
    }

    /**
     * When the API is disabled, the visit is dropped without being queued.
     */
    public void addBeaconVisit(BCBeaconVisit beaconVisit) {
	    if (!ServiceLocator.getInstance().getSettings().useApi()) return;
	    beaconVisitQueue.add(beaconVisit);
        scheduleVisitUpload();
    }

    public void addEvent(BCEvent event) {
	    if (!ServiceLocator.getInstance().getSettings().useApi())	return;
	    eventQueue.add(event);
        scheduleEventUpload();
    }

    /**
     * The interrupt wakes run() from its sleep so it exits; queued and current operations are
     * cancelled, but buffered visits and events stay in their queues.
     */
    public void stop() {
        if (!ServiceLocator.getInstance().getSettings().useApi()) return;
	    if (isRunning()) {
		    setRunning(false);
		    if (uploadThread != null) {
			    uploadThread.interrupt();
			    uploadThread = null;
		    }
		    cancelOperations();
	    }
    }


    /**
     * Queues an upload for each type that has pending items, subject to the same connectivity and
     * one-pending-per-type checks.
     */
    public void scheduleUploads(){
	    if (!ServiceLocator.getInstance().getSettings().useApi()) return;
	    scheduleVisitUpload();
	    scheduleEventUpload();
    }


    /**
     * Exits when running turns false, when the interrupt flag is set, or when the sleep is
     * interrupted; the catch re-sets the flag before breaking so the interrupt status is kept.
     */
    public void run() {
        while (isRunning()) {
            if (Thread.currentThread().isInterrupted()) {
                break;
            }
            processNextOperation();
            try {
	            Thread.sleep(MIN_OPERATION_DELAY);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

}
