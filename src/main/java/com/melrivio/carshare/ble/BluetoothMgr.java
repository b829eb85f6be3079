/*
 * Manages one BLE link to a vubox for a trip as a process-wide singleton. Connection requests go
 * to a BluetoothConnector, which reports back through the BluetoothStatusListener methods, and
 * each status is republished to RxJava subscribers. A connection attempt stores the caller's
 * callback, arms a timeout and starts scanning on the main thread. That callback is resolved at
 * most once by fireConnectionResult: on CONNECTED_AND_READY, on NOT_ENABLED or DISCONNECTED, or on
 * a reported error. Session actions run through ActionQueue, and cancel and end first fetch the
 * trip-lite report when its checksum is stale. init must run before anything else, since
 * bluetoothCore starts null.
 */
package com.melrivio.carshare.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.melrivio.carshare.ble.action.ActionCallback;
import com.melrivio.carshare.ble.command.CommandDispatcher;
import com.melrivio.carshare.ble.crypto.CryptoUtils;
import com.melrivio.carshare.ble.model.VlgDirectCommandsBulkEnum;
import com.melrivio.carshare.ble.model.VlgDirectCommandsEnum;
import com.melrivio.carshare.ble.model.VlgErrorsEnum;
import com.melrivio.carshare.ble.model.VlgSessionReports;
import com.melrivio.carshare.ble.model.VlgVuboxStatus;
import com.melrivio.carshare.ble.vehicleaction.ActionQueue;
import com.melrivio.carshare.ble.vehicleaction.CancelAction;
import com.melrivio.carshare.ble.vehicleaction.DirectCommandAction;
import com.melrivio.carshare.ble.vehicleaction.DirectCommandBulkAction;
import com.melrivio.carshare.ble.vehicleaction.EndAction;
import com.melrivio.carshare.ble.vehicleaction.PauseAction;
import com.melrivio.carshare.ble.vehicleaction.ResumeAction;
import com.melrivio.carshare.ble.vehicleaction.SessionReportAction;
import com.melrivio.carshare.ble.vehicleaction.StartAction;
import com.melrivio.carshare.ble.vehicleaction.StatusAction;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

public class BluetoothMgr implements BluetoothStatusListener{
    /**
     * Built eagerly when the class loads, but it cannot work until init supplies a Context and
     * creates the connector.
     */
    private static final BluetoothMgr INSTANCE = new BluetoothMgr();

    /**
     * Milliseconds: once the link reports CONNECTING or CONNECTED, it gets 20 s to reach
     * CONNECTED_AND_READY before it is torn down.
     */
    private static final int FINALIZE_CONNECTION_TIMEOUT = 20000;
    /**
     * BehaviorSubject replays the latest status to each new subscriber, so late listeners see the
     * current state at once.
     */
    private final BehaviorSubject<BluetoothStatus> bleStatusSubject = BehaviorSubject.create();

    private final BehaviorSubject<VlgVuboxStatus> vuboxStatusSubject = BehaviorSubject.create();

    public enum BluetoothStatus {
        NOT_AVAILABLE, MISSING_PERMISSION, NOT_ENABLED, DISCONNECTED, SCANNING, CONNECTING, CONNECTED, CONNECTED_AND_READY
    }

    private Context ctx = null;
    private BluetoothConnector bluetoothCore = null;
    /**
     * Stays NOT_AVAILABLE until refreshStatus or the connector reports otherwise.
     */
    private BluetoothStatus currentStatus = BluetoothStatus.NOT_AVAILABLE;
    private VlgVuboxStatus vlgVuboxStatus = new VlgVuboxStatus();
    /**
     * Holds the callback of the current attempt only; it is nulled after the first result so later
     * status changes do not notify it again.
     */
    private BluetoothConnectionCallback connectionCallback = null;

    /**
     * Handler() binds to the looper of the thread that loads this class, so that thread must have
     * a looper.
     */
    private final Handler connectionHandler = new Handler();
    /**
     * When the timer fires, an attempt that is not yet ready is torn down; a link already at
     * CONNECTED_AND_READY is left alone.
     */
    private final Runnable connectionTimeoutRunnable = () -> {
        if(!currentStatus.equals(BluetoothStatus.CONNECTED_AND_READY)) {
            destroyConnection();
        }
    };

    private void fireConnectionResult(VlgErrorsEnum vee){
        if(connectionCallback != null){
            if(vee.equals(VlgErrorsEnum.NO_ERROR)) {
                connectionCallback.connectionSuccess();
            }
            else{
                connectionCallback.connectionFailure(vee);
            }
        }
        // Cancelling the timer here stops a stale timeout from one attempt destroying a later
        // connection.
        connectionHandler.removeCallbacks(connectionTimeoutRunnable);
        connectionCallback = null;
    }

    public static BluetoothMgr getInstance() {
        return INSTANCE;
    }

    private BluetoothMgr() {

    }

    /**
     * The callback is stored before validation, so invalid input is still reported as CODE_9999
     * through it. Only the DISCONNECTED state is accepted, so SCANNING, CONNECTING or an existing
     * link are all rejected. tripEndTime is in epoch seconds, and a negative timeout arms no
     * timer.
     */
    private void performConnection(String vuboxId, String key, String tripId, long tripEndTime, int timeout, BluetoothConnectionCallback connectionCallback, boolean fullTripBle, boolean directCommand) {
        this.connectionCallback = connectionCallback;
        if(currentStatus == BluetoothStatus.DISCONNECTED && !TextUtils.isEmpty(vuboxId) && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(tripId) && tripEndTime > 0) {
            if (timeout >= 0) {
                connectionHandler.postDelayed(connectionTimeoutRunnable, timeout);
            }
            Handler mainHandler = new Handler(Looper.getMainLooper());

            // Run the process on the main thread
            mainHandler.post(() -> {
                boolean canConnect = startingConnexion(vuboxId, key, tripId, tripEndTime, fullTripBle, directCommand);
                if (!canConnect){
                    fireConnectionResult(VlgErrorsEnum.CODE_9999);
                }
            });
        }
        else{
            fireConnectionResult(VlgErrorsEnum.CODE_9999);
        }
    }

    // Starts scanning for (or connecting to) the vubox and sets up the crypto; false when the connection cannot start
    private boolean startingConnexion(String vuboxId, String key, String tripId, long tripEndTime, boolean fullTripBle, boolean directCommand) {
        // The flag is tested and set under the connector's lock, so only one concurrent attempt
        // gets past this block.
        BluetoothConnector core = bluetoothCore;
        synchronized (core) {
            if (core.connectionInProgress) {
                return false;
            }
            core.connectionInProgress = true;
            if (core.isMissingPermission() || !core.isAdapterAvailable() || !core.isBluetoothEnabled() || core.isConnected()
                    || TextUtils.isEmpty(vuboxId) || TextUtils.isEmpty(key) || TextUtils.isEmpty(tripId) || tripEndTime <= 0L) {
                return false;
            }
            String decodedKey;
            try {
                // The key arrives as Base64; bad input makes decode throw
                // IllegalArgumentException, which ends the attempt. The decoded bytes are read
                // with the platform default charset.
                decodedKey = new String(Base64.decode(key, Base64.DEFAULT));
            } catch (IllegalArgumentException e) {
                return false;
            }
            // These static flags are read later by checkTripReportLite to decide whether a trip
            // report is needed.
            BluetoothConnector.IS_FULL_TRIP_BLE = fullTripBle;
            BluetoothConnector.IS_DIRECT_COMMAND = directCommand;
            core.statusListener.updateStatus(BluetoothStatus.SCANNING);
            core.vuboxId = vuboxId;
            core.tripId = tripId;
            // Seconds left in the trip, e.g. tripEndTime 1000 and now 400 give 600; the legacy
            // overloads pass the current time, so this comes out about 0.
            core.remainingTime = tripEndTime - System.currentTimeMillis() / 1000L;
            // A device the system already reports as connected is used directly and no scan is
            // started.
            if (core.findConnectedDevice(vuboxId) != null) {
                core.connectDevice(core.findConnectedDevice(vuboxId));
            } else {
                if (core.bluetoothAdapter.getBluetoothLeScanner() == null) {
                    return false;
                }
                LocationManager locationManager = core.locationManager;
                // With the GPS provider off, the location check is re-posted for 3 s later;
                // removing it first keeps repeated attempts from stacking checks.
                if (locationManager == null || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    core.mainHandler.removeCallbacks(core.locationCheckRunnable);
                    core.mainHandler.postDelayed(core.locationCheckRunnable, 3000L);
                }
                // Batches scan results every 1000 ms when the hardware supports offloaded
                // batching, and otherwise delivers each result at once (0). The empty filter list
                // scans every advertiser.
                ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setReportDelay(core.bluetoothAdapter.isOffloadedScanBatchingSupported() ? 1000L : 0L)
                        .build();
                core.bluetoothAdapter.getBluetoothLeScanner().startScan(new ArrayList<>(), settings, core.scanCallback);
            }
            // Both crypto holders get the same decoded key and vubox id before the connector is
            // registered for incoming commands.
            CryptoUtils.setupCrypto(decodedKey, vuboxId);
            CommandDispatcher.getInstance().setupCrypto(decodedKey, vuboxId);
            CommandDispatcher.getInstance().registerListenerForReceivedCommand(core);
            return true;
        }
    }

    /**
     * Succeeds at once unless the link is full-trip and not direct-command; in that case a report
     * is fetched only when the checksums differ.
     */
    private void checkTripReportLite(ActionCallback<Void> callback){
        if(!BluetoothConnector.IS_FULL_TRIP_BLE){
            callback.onSuccess(null);
            return;
        }
        if(BluetoothConnector.IS_DIRECT_COMMAND){
            callback.onSuccess(null);
            return;
        }
        // E.g. vubox checksum 42 against stored report checksum 41 queues a SessionReportAction,
        // whose outcome goes to the callback.
        if(vlgVuboxStatus.getTrlChecksum() != bluetoothCore.getCurrentSessionReports().getTripReportChecksum()){
            requestTripLiteReport(callback);
        }
        else{
            callback.onSuccess(null);
        }
    }

    private void requestTripLiteReport(ActionCallback<Void> callback) {
        ActionQueue.getInstance().perform(new SessionReportAction(callback, bluetoothCore));
    }

    /**
     * Does nothing without an adapter, when it is already off, or without permission;
     * enableBluetooth mirrors this.
     */
    public void disableBluetooth() {
        BluetoothAdapter adapter = bluetoothCore.bluetoothAdapter;
        if (adapter != null && adapter.isEnabled() && !bluetoothCore.isMissingPermission()) {
            adapter.disable();
        }
    }

    public void enableBluetooth() {
        BluetoothAdapter adapter = bluetoothCore.bluetoothAdapter;
        if (adapter != null && !adapter.isEnabled() && !bluetoothCore.isMissingPermission()) {
            adapter.enable();
        }
    }

    public void destroyConnection() {
        bluetoothCore.resetConnection();
    }


    public VlgSessionReports getCurrentSessionReports(){
        return bluetoothCore.getCurrentSessionReports();
    }

    public BluetoothStatus getCurrentStatus() {
        return currentStatus;
    }

    public VlgVuboxStatus getCurrentVuboxStatus(){
        return this.vlgVuboxStatus;
    }

    /**
     * Creates the connector with this object as its status listener, then publishes the initial
     * availability.
     */
    public void init(Context ctx) {
        this.ctx = ctx;
        bluetoothCore = new BluetoothConnector(this.ctx, this);

        refreshStatus();
    }


    @Override
    public void triggerError(VlgErrorsEnum vee){
        fireConnectionResult(vee);
    }

    @Override
    public void updateStatus(BluetoothStatus currentStatus) {
        this.currentStatus = currentStatus;
        if(!isLinkedToVubox()){
            updateVuboxStatus(new VlgVuboxStatus());
        }
        if(this.currentStatus.equals(BluetoothStatus.CONNECTED_AND_READY)){
            fireConnectionResult(VlgErrorsEnum.NO_ERROR);
        } else if (this.currentStatus.equals(BluetoothStatus.NOT_ENABLED) || this.currentStatus.equals(BluetoothStatus.DISCONNECTED)) {
            fireConnectionResult(VlgErrorsEnum.CODE_9999);
        } else if (this.currentStatus.equals(BluetoothStatus.CONNECTING) || this.currentStatus.equals(BluetoothStatus.CONNECTED)){
            // This restarts the timer at 20 s and replaces any timeout the caller passed, e.g. a 5
            // s timeout becomes 20 s counted from the CONNECTING report.
            connectionHandler.removeCallbacks(connectionTimeoutRunnable);
            connectionHandler.postDelayed(connectionTimeoutRunnable, FINALIZE_CONNECTION_TIMEOUT);
        }
        // Published even when unchanged; subscribers drop repeats through distinctUntilChanged.
        bleStatusSubject.onNext(currentStatus);
    }

    @Override
    public void updateVuboxStatus(VlgVuboxStatus vlgVuboxStatus) {
        // While unlinked, an incoming status is replaced by a fresh default unless the stored one
        // is already UNKNOWN. Otherwise it is stored, published, and a trip report check runs
        // whose result is ignored.
        if(!isLinkedToVubox() && !this.vlgVuboxStatus.getStatus().equals(VlgVuboxStatus.VuboxStatusEnum.UNKNOWN)){
            this.vlgVuboxStatus = new VlgVuboxStatus();
            vuboxStatusSubject.onNext(this.vlgVuboxStatus);
        } else {
            this.vlgVuboxStatus = vlgVuboxStatus;
            vuboxStatusSubject.onNext(this.vlgVuboxStatus);
            checkTripReportLite(new ActionCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                }

                @Override
                public void onFailure(VlgErrorsEnum e) {
                }
            });

        }
    }

    public boolean isLinkedToVubox(){
        return (currentStatus.equals(BluetoothStatus.CONNECTED_AND_READY));
    }

    /**
     * Delivers on the main thread, skips consecutive equal statuses, and gets the latest status
     * right away; the caller must dispose the result.
     */
    public Disposable listenForBluetoothStatus(Consumer<BluetoothStatus> l) {
        return bleStatusSubject.observeOn(AndroidSchedulers.mainThread()).distinctUntilChanged()
                .subscribe(l);
    }

    /**
     * Repeats are judged with VlgVuboxStatus.equals, so consecutive equal statuses reach the
     * consumer only once.
     */
    public Disposable listenForVuboxStatus(Consumer<VlgVuboxStatus> l) {
        return vuboxStatusSubject.observeOn(AndroidSchedulers.mainThread()).distinctUntilChanged()
                .subscribe(l);
    }

    /**
     * Full-trip mode with no timeout and no callback, so the outcome shows only through the status
     * streams.
     */
    public void performConnection(String vuboxId, String key, String tripId, long tripEndTime) {
        performConnection(vuboxId, key, tripId, tripEndTime, -1, null, true, false);
    }

    public void performConnection(String vuboxId, String key, String tripId, long tripEndTime, int timeout, BluetoothConnectionCallback connectionCallback) {
        performConnection(vuboxId, key, tripId, tripEndTime, timeout, connectionCallback, true, false);
    }

    /**
     * Direct-command mode sets both flags, so checkTripReportLite never fetches a report for this
     * link.
     */
    public void performConnectionDirectCommand(String vuboxId, String key, String tripId, long tripEndTime) {
        performConnection(vuboxId, key, tripId, tripEndTime, -1, null, true, true);
    }
    public void performConnectionDirectCommand(String vuboxId, String key, String tripId, long tripEndTime, int timeout, BluetoothConnectionCallback connectionCallback) {
        performConnection(vuboxId, key, tripId, tripEndTime, timeout, connectionCallback, true, true);
    }
    /**
     * Legacy mode turns off full-trip and passes the current time as the trip end, which meets the
     * tripEndTime > 0 check.
     */
    public void performConnectionLegacy(String vuboxId, String key, String tripId) {
        performConnection(vuboxId, key, tripId, System.currentTimeMillis() / 1000, -1, null, false, false);
    }

    public void performConnectionLegacy(String vuboxId, String key, String tripId, int timeout, BluetoothConnectionCallback connectionCallback) {
        performConnection(vuboxId, key, tripId, System.currentTimeMillis() / 1000, timeout, connectionCallback, false, false);
    }

    /**
     * Publishes a status itself only for NOT_AVAILABLE or MISSING_PERMISSION. When Bluetooth is
     * usable, it tears down a link that is disabled or not connected and returns without
     * publishing.
     */
    public void refreshStatus() {
        BluetoothStatus newStatus;

        if (!bluetoothCore.isAdapterAvailable()) {
            newStatus = BluetoothStatus.NOT_AVAILABLE;
        } else {
            if (bluetoothCore.isMissingPermission()) {
                newStatus = BluetoothStatus.MISSING_PERMISSION;
            } else {
                if (!bluetoothCore.isBluetoothEnabled() || !bluetoothCore.isConnected()) {
                    destroyConnection();
                }
                return;
            }
        }
        updateStatus(newStatus);
    }

    /**
     * Cancel and end wait for the trip report check; a failure there goes straight to the caller
     * and no action is queued.
     */
    public void requestCancelSession(final ActionCallback<String> callback) {
        checkTripReportLite(new ActionCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                ActionQueue.getInstance().perform(new CancelAction(callback, bluetoothCore));
            }

            @Override
            public void onFailure(VlgErrorsEnum e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * Direct commands, like pause, resume, start and status below, are queued at once without a
     * trip report check.
     */
    public void requestDirectCommand(ActionCallback callback, VlgDirectCommandsEnum command) {
        ActionQueue.getInstance().perform(new DirectCommandAction(callback, bluetoothCore, command));
    }

    public void requestDirectCommand(ActionCallback callback, List<VlgDirectCommandsBulkEnum> commands) {
        ActionQueue.getInstance().perform(new DirectCommandBulkAction(callback, bluetoothCore,commands));
    }

    public void requestEndSession(final ActionCallback<String> callback) {
        checkTripReportLite(new ActionCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                ActionQueue.getInstance().perform(new EndAction(callback, bluetoothCore));
            }

            @Override
            public void onFailure(VlgErrorsEnum e) {
                callback.onFailure(e);
            }

        });
    }

    public void requestPauseSession(ActionCallback<String> callback) {
        ActionQueue.getInstance().perform(new PauseAction(callback, bluetoothCore));
    }

    public void requestResumeSession(ActionCallback<String> callback) {
        ActionQueue.getInstance().perform(new ResumeAction(callback, bluetoothCore));
    }

    public void requestStartSession(ActionCallback<String> callback) {
        ActionQueue.getInstance().perform(new StartAction(callback, bluetoothCore));
    }

    public void requestVuboxStatus(ActionCallback<VlgVuboxStatus> callback) {
        ActionQueue.getInstance().perform(new StatusAction(callback, bluetoothCore));
    }

    /**
     * Registers the adapter-state receiver and must be paired with stopBluetoothManager to
     * unregister it.
     */
    public void startBluetoothManager() {
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        ctx.registerReceiver(broadcastReceiver, filter);
        refreshStatus();
    }

    public void stopBluetoothManager() {
        try {
            ctx.unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException e) {
            // Never registered: nothing to undo.
        }
        // The connection is torn down even if the receiver was never registered.
        destroyConnection();
    }


    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra yields ERROR, which matches no case and is ignored, as are the
                // TURNING_ON and other states.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        // Only reacts when Bluetooth had been usable; NOT_ENABLED fails any
                        // pending attempt with CODE_9999 before the connection is reset.
                        if (!currentStatus.equals(BluetoothStatus.NOT_AVAILABLE) && !currentStatus.equals(BluetoothStatus.MISSING_PERMISSION)) {
                            updateStatus(BluetoothStatus.NOT_ENABLED);
                            destroyConnection();
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        // Moving from NOT_ENABLED to DISCONNECTED brings back the only state in
                        // which performConnection accepts a new attempt.
                        if (currentStatus.equals(BluetoothStatus.NOT_ENABLED)) {
                            updateStatus(BluetoothStatus.DISCONNECTED);
                        }
                        break;
                }
            }
        }
    };

    /**
     * Receives the single outcome of one connection attempt, either success or an error code.
     */
    public interface BluetoothConnectionCallback{

        void connectionFailure(VlgErrorsEnum vee);

        void connectionSuccess();
    }
}
