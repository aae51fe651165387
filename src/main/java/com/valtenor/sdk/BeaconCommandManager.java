/*
 * Runs BLE commands against beacons one at a time. Callers enqueue commands with addCommand. A
 * single low-priority background thread running CommandLoop calls processQueue, which polls the
 * next command, and startCommand makes that command current and gives it CommandPeripheralHandler
 * as its connection. GATT callbacks from GattEventHandler, and tasks they post to the main-looper
 * handler, feed responses to the current command. finishCommand clears the current command and
 * schedules a disconnect and then a close of the shared gatt. The background thread, the main
 * looper and the GATT callbacks all share the current command, gatt, gattService and the cancel
 * flag, and nothing in the queue is processed until start has been called.
 */
package com.valtenor.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Responsible for managing transactions over GATT.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
/* package */ class BeaconCommandManager {
    public static final String TAG = "BCBeaconCommandManager";
    /**
     * Only start's log message uses this; CommandLoop sleeps with its own 200 ms literal, so
     * changing this value alone does not change the loop pace.
     */
    public static final long COMMAND_TIMER_INTERVAL = 200;  // milliseconds

    /**
     * onServicesDiscovered compares the upper-cased service UUID to this full value, or looks for
     * the short form below at character offset 4; for example
     * "0000FEC4-0000-1000-8000-00805F9B34FB" matches because characters 4 to 7 are FEC4.
     */
    final static String VALTENOR_CONF_SERVICE_UUID = "DDBFBA71-9C58-4B5F-BE23-E5FDEEF11EF4";
    final static String VALTENOR_CONF_SERVICE = "FEC4";

    /**
     * CommandLoop reads both flags on every pass; start and stop set running, cancelCommand sets
     * cancelled, and clearCancel resets it.
     */
    volatile private Boolean running;
    volatile private Boolean cancelled;
    /**
     * Guards adds and clears in addCommand, stop and clearQueue; processQueue and CommandLoop lock
     * on the queue object itself instead.
     */
    final private Object queueLock = new Object();

    /**
     * Guards reads and writes of currentCommand in isDuplicate, startCommand, finishCommand and
     * hasCurrentCommand.
     */
    final private Object commandLock = new Object();
    /**
     * Static, so one thread serves every instance; start creates it only while it is null, and
     * stop interrupts it and sets it back to null.
     */
    private static Thread commandThread;

    final private Runnable commandRunnable = new CommandLoop(this);
    /**
     * ConnectGattTask passes this to connectGatt, so every GATT event for the shared gatt arrives
     * here.
     */
    BluetoothGattCallback gattCallback = new GattEventHandler(this);

    /**
     * startCommand gives this to each command as its connection.
     */
    private BCGattConnection peripheralHandler = new CommandPeripheralHandler(this);
    /**
     * The queue used to add BeaconCommands that will be processed on the background thread.
     * Writes to this queue are synchronized with {@link #queueLock}.
     */
    Queue commandQueue = new ConcurrentLinkedQueue();
    /**
     * The command now running, or null when idle; only startCommand sets it, and finishCommand and
     * stop clear it.
     */
    BCBeaconCommand currentCommand = null;
    /**
     * The configuration service that onServicesDiscovered selects; finishCommand and
     * disconnectPeripheral clear it.
     */
    BluetoothGattService gattService;
    /**
     * Set by ConnectGattTask and nulled by CloseGattTask after it is closed.
     */
    BluetoothGatt gatt;

    /**
     * The connect, service discovery, response dispatch and teardown steps are all posted here, so
     * they run one after another on the main thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    public BeaconCommandManager() {
        this.cancelled = this.running = Boolean.FALSE;
    }

    /**
     * Does nothing when the command or its callback is null; across these files the progress steps
     * are 5, 15 and 18.
     */
    final void updateProgress(BCBeaconCommand command, int progress, String statusText) {
        if (command != null && command.getCallback() != null) {
            command.getCallback().onDidUpdateProgress(256, progress, statusText);
        }
    }

    private void setRunning(boolean runningNew) {
        synchronized (this.running) {
            this.running = runningNew;
        }
    }

    /**
     * Compares identifiers case-insensitively and is false while no command is running.
     */
    private boolean isCurrentPeripheral(String peripheralUUID) {
        return currentCommand != null && currentCommand.getIdentifier().equalsIgnoreCase(peripheralUUID);
    }

    /**
     * A null command, or one without a beacon, counts as a duplicate so that addCommand rejects
     * it. Otherwise it matches on beacon ID against the current command and then against every
     * queued command. For example, if a command for beacon A is queued, a second command for A is
     * refused unless skipDuplicatedCheck is set.
     */
    private boolean isDuplicate(BCBeaconCommand command) {
        if ((command == null) || (command.beacon == null)) {
            return true;
        }
        synchronized (this.commandLock) {
            if (this.currentCommand != null && this.currentCommand.beacon != null) {
                if (this.currentCommand.beacon.getBeaconID().equals(command.beacon.getBeaconID())) {
                    return true;
                }
            }
        }
        BCBeaconCommand eachCommand;
        // Iterators over ConcurrentLinkedQueue are weakly consistent, so concurrent adds or polls
        // do not throw here.
        Iterator iterator = this.commandQueue.iterator();
        while (iterator.hasNext()) {
            eachCommand = (BCBeaconCommand) iterator.next();
            if (eachCommand != null && eachCommand.beacon != null) {
                if (eachCommand.beacon.getBeaconID().equals(command.beacon.getBeaconID())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns false for null, or when the command's identifier matches the peripheral of the
     * current command. processQueue has already polled the command by then, so a false return
     * drops it from the queue.
     */
    private boolean startCommand(BCBeaconCommand command) {
        if (command == null) {
            return false;
        }

        // a beacon must not be the peripheral of the current command
        if (isCurrentPeripheral(command.getIdentifier())) {
            return false;
        }

        // The connection is attached before the command becomes current, so it is already in place
        // when other threads first see the command.
        command.setConnection(this.peripheralHandler);

        synchronized (this.commandLock) {
            this.currentCommand = command;
        }
        // start command
        updateProgress(command, 5, "Retrieving...");
        command.markPreparingForConnection();
        BCLog.Log.d(TAG, "status btaddress : %s,bt_addata: %s,fw_addata: %s", command.beacon.getBluetoothAddress(),
            command.beacon.getBluetoothAddressFromValteNorAdData(),command.beacon.getFirmwareUIDFromValteNorAdData());

        return true;
    }

    /**
     * Under commandLock, a current command that is still CONNECTING, is a BeaconCommandBase and
     * has a callback gets error -1 "Connecting timeout.", and its beacon is told to rediscover.
     * The current command is then marked FINISHED and cleared, and the passed command is marked
     * FINISHED as well. A null argument is accepted; it still ends any current command and tears
     * down the gatt.
     */
    final void finishCommand(BCBeaconCommand command) {
        synchronized (this.commandLock) {
            if (this.currentCommand != null) {
                if (this.currentCommand.getState() == BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTING && this.currentCommand.getCallback() != null) {
                    if (this.currentCommand instanceof BeaconCommandBase) {
                        this.currentCommand.getCallback().onDidComplete(new BCError(-1, "Connecting timeout."));
                        if(this.currentCommand.beacon != null){
                            this.currentCommand.beacon.needsToRediscoverPeripheral();
                        }
                    }
                }
                this.currentCommand.setState(BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED);
                this.currentCommand = null;
                if (command != null && command != null) {
                    if (command.getState() == BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTING && command.getCallback() != null) {
                        if (this.currentCommand instanceof BeaconCommandBase) {
                            command.getCallback().onDidComplete(new BCError(-1, "Connecting timeout 2."));
                            if(command.beacon != null){
                                command.beacon.needsToRediscoverPeripheral();
                            }
                        }
                    }

                    command.setState(BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED);

                }

            }

        }
        // Teardown runs in two steps: DisconnectTask runs 30 ms after this call and CloseGattTask
        // 60 ms after that, so the gatt is closed about 90 ms after the command finished.
        if (this.gatt != null) {

            gattService = null;
            // disconnect first; the gatt is closed later by a delayed task
            this.handler.postDelayed(new DisconnectTask(this), 30L);
        }
    }

    final boolean isRunning() {
        boolean running;
        synchronized (this.running) {
            running = this.running;
        }
        return running;
    }

    final void clearCancel() {
        synchronized (this.cancelled) {
            this.cancelled = false;
        }
    }

    final boolean isCancelled() {
        boolean cancelled;
        synchronized (this.cancelled) {
            cancelled = this.cancelled;
        }
        return cancelled;
    }

    /**
     * Runs in two phases. First, when idle and the queue is non-empty, it polls the head and
     * starts it. Then it checks the current command: a pending cancel reports error -5, finishes
     * the command and clears the flag, and an expired command goes to finishCommand, which reports
     * the connecting timeout only if the command is still connecting.
     */
    final void processQueue() {
        if (!hasCurrentCommand() && this.commandQueue.peek() != null) {
            BCBeaconCommand bcBeaconCommandPrepareToRun;
            // Locks the same queue object that CommandLoop locks while it peeks.
            synchronized (this.commandQueue) {
                bcBeaconCommandPrepareToRun = (BCBeaconCommand) this.commandQueue.poll();
            }
            startCommand(bcBeaconCommandPrepareToRun);
        }

        // Read after the start attempt, so a command started just above is checked for cancel and
        // timeout in this same call.
        BCBeaconCommand command = this.currentCommand;
        if (command == null) {
            // With nothing running, a stale cancel request is discarded so that it cannot cancel
            // the next command.
            clearCancel();
        } else if (isCancelled()) {
            // if the command was canceled call the callback to send an error Code
            if (command.getCallback() != null) {
                BCError error = new BCError(-5, "Operation is cancelled by user.");
                command.getCallback().onDidComplete(error);
            }

            BCLog.Log.d(TAG, "cancelled the running command");
            command.setState(BCBeaconCommand.BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED);
            finishCommand(command);
            clearCancel();
        } else if (command.isTimedOut()) {
            finishCommand(command);
        }

    }

    /**
     * Calling this again while running has no effect apart from the log line; the thread is
     * created only if none exists.
     */
    public void start() {
        if (!isRunning()) {
            setRunning(true);
            if (commandThread == null) {
                BeaconCommandManager.commandThread = new Thread(this.commandRunnable, "BeaconCommandThread");
                BeaconCommandManager.commandThread.setPriority(Thread.MIN_PRIORITY);
                BeaconCommandManager.commandThread.start();
            }
        }
        BCLog.Log.d(TAG, "mBeaconCommandThread started timer with time interval %d milliseconds", COMMAND_TIMER_INTERVAL);
    }

    public void addCommand(BCBeaconCommand cmd) {
        this.addCommand(cmd, false);
    }

    /**
     * Under queueLock it drops null commands and commands already in the queue. Unless
     * skipDuplicatedCheck is true, it also drops any command whose beacon is already current or
     * queued. The retry paths in GattEventHandler pass true because the command they re-queue may
     * still be the current one.
     */
    public void addCommand(BCBeaconCommand cmd, boolean skipDuplicatedCheck) {
        synchronized (this.queueLock) {
            if (cmd != null && !this.commandQueue.contains(cmd) && (skipDuplicatedCheck || !isDuplicate(cmd))) {
                cmd.refreshBeaconInternal();
                this.commandQueue.add(cmd);
                BCLog.Log.d(TAG, "command added in queue.");
            }
        }
    }

    /**
     * Ends the current command and schedules teardown, then interrupts the thread. The interrupt
     * makes CommandLoop's sleep throw, and the loop returns. It then empties the queue and resets
     * the current command and the cancel flag.
     */
    public void stop() {
        finishCommand(this.currentCommand);

        if (isRunning()) {
            setRunning(false);
            if (BeaconCommandManager.commandThread != null) {
                BeaconCommandManager.commandThread.interrupt();
                BeaconCommandManager.commandThread = null;
            }
        }
        synchronized (this.queueLock) {
            this.commandQueue.clear();
        }
        this.currentCommand = null;
        clearCancel();
    }

    public boolean hasCurrentCommand() {
        boolean hasCommand;
        synchronized (this.commandLock) {
            hasCommand = this.currentCommand != null;
        }
        return hasCommand;
    }

    /**
     * Only raises a flag. While a command is running, CommandLoop sees the flag on a later pass
     * and calls processQueue, which reports error -5.
     */
    public void cancelCommand() {
        synchronized (this.cancelled) {
            this.cancelled = true;
        }
    }

    /**
     * Discards only the waiting commands; the current command keeps running.
     */
    public void clearQueue() {
        synchronized (this.queueLock) {
            BCLog.Log.d(TAG, "%d commands in Q is discarded.", this.commandQueue.size());
            this.commandQueue.clear();
        }
    }

}
