/*
 * Finds a BLE peripheral by scanning, connects to it over GATT, authenticates, and then exchanges
 * framed commands with it. Scan results are matched against vuboxId, and the first match is
 * connected after 100 ms. The GATT callbacks then run a fixed chain: on connect, request an MTU
 * (if accepted, onMtuChanged sizes frames); start service discovery; enable notifications; and,
 * when the descriptor write completes, run AuthAction. Incoming notifications go to
 * CommandDispatcher, and outgoing CommandRequest frames pass through frameQueue on a 200 ms timer.
 * Any failure or disconnect ends in resetConnection, which clears the connection state and reports
 * a status to the listener.
 */
package com.melrivio.carshare.ble;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.melrivio.carshare.ble.action.ActionCallback;
import com.melrivio.carshare.ble.frame.RawFrame;
import com.melrivio.carshare.ble.model.VlgErrorsEnum;
import com.melrivio.carshare.ble.model.VlgSessionReports;
import com.melrivio.carshare.ble.vehicleaction.ActionQueue;
import com.melrivio.carshare.ble.vehicleaction.AuthAction;
import com.melrivio.carshare.ble.command.Command;
import com.melrivio.carshare.ble.command.CommandDispatcher;
import com.melrivio.carshare.ble.command.CommandRequest;
import com.melrivio.carshare.ble.response.VuboxStatusCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Lint's permission warnings are silenced for the whole class; isMissingPermission is checked at
 * runtime only by isConnected and resetConnection.
 */
@SuppressLint("MissingPermission")
public class BluetoothConnector implements CommandDispatcher.CommandListener {

    /**
     * Bytes of header in each frame; the maximum payload is always the maximum frame size minus
     * these 4 bytes.
     */
    public static final int FRAME_HEADER_SIZE = 4;
    /**
     * Milliseconds that locationCheckRunnable waits before scanTimeoutTask reports a failure.
     */
    public static final long SCAN_TIMEOUT = 10000;

    /**
     * The notify characteristic lives under SERVICE_UUID and the write characteristic under
     * WRITE_SERVICE_UUID; onServicesDiscovered resets the connection unless both services are
     * present.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("00001911-0000-1000-8000-00805F9B34FB");
    public static final UUID WRITE_SERVICE_UUID = UUID.fromString("00002011-0000-1000-8000-00805F9B34FB");
    public static final UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("00001921-0000-1000-8000-00805F9B34FB");
    public static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("00002021-0000-1000-8000-00805F9B34FB");

    /**
     * Defaults fit the 23-byte BLE default MTU: 20 bytes after the 3-byte ATT overhead, 16 after
     * the 4-byte frame header. These are static, so a size raised by one connection is seen by
     * every instance until the next connection starts again from the defaults.
     */
    public static int FULL_FRAME_SIZE = 20;
    public static int PAYLOAD_FRAME_SIZE = 16;
    public static int FULL_MAX_FRAME_SIZE = 20;
    public static int PAYLOAD_MAX_FRAME_SIZE = 16;
    public static boolean IS_DIRECT_COMMAND = false;
    public static boolean IS_FULL_TRIP_BLE = true;
    public static final int ENCRYPTION_OFFSET = 1;

    /**
     * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it makes the peripheral send notifications.
     */
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    public final Context context;
    public final BluetoothAdapter bluetoothAdapter;
    public final BluetoothManager bluetoothManager;
    public final BluetoothStatusListener statusListener;
    /**
     * Collects signatures and trip report data for the current session; resetConnection empties
     * it.
     */
    public final VlgSessionReports sessionReports = new VlgSessionReports();
    public final LocationManager locationManager;
    /**
     * Reports a connect failure and resets; it is posted on mainHandler so that onScanResults and
     * stopScanning can cancel it.
     */
    public final Runnable scanTimeoutTask;
    public final Runnable locationCheckRunnable;

    public ScanCallback scanCallback = null;
    /**
     * Name fragment matched, ignoring case, against scanned device names; while it is null or
     * empty, onScanResults ignores every batch. resetConnection sets it to null.
     */
    public String vuboxId = null;
    /**
     * tripId and remainingTime are handed to AuthAction when notifications are enabled;
     * resetConnection clears tripId but leaves remainingTime as it is.
     */
    public String tripId = null;
    public long remainingTime = 0;

    public BluetoothGatt gatt = null;
    public BluetoothGattService primaryService = null, writeService = null;
    public BluetoothGattCharacteristic notifyCharacteristic = null, writeCharacteristic = null;
    /**
     * True from the moment a matching device is scheduled for connection until the next connection
     * state change or reset; while true, further scan batches are ignored.
     */
    public boolean connectionPending = false;
    public boolean connectionInProgress = false;
    public boolean isReady = false;
    /**
     * True while a writeNextFrame timer chain is running; it is read and written only under the
     * connector's lock.
     */
    public boolean isWriting = false;
    /**
     * Only the two scan timers use this handler, so stopScanning can remove them; the frame and
     * discovery delays use new Handlers that it cannot cancel.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Outgoing frames waiting to be written; resetConnection does not empty it, so queued frames
     * still drain after a reset.
     */
    public List<RawFrame> frameQueue = new ArrayList<>();

    public BluetoothConnector(Context context, BluetoothStatusListener statusListener) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.statusListener = statusListener;
        // Captures the constructor's listener argument, which is the same object as the
        // statusListener field.
        scanTimeoutTask = () -> reportConnectFailure(statusListener);
        // Runs 3 s after a scan started without the GPS provider; if it is still off, the scan
        // gets SCAN_TIMEOUT ms to deliver a batch.
        locationCheckRunnable = () -> {
            if (locationManager == null || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                mainHandler.postDelayed(scanTimeoutTask, SCAN_TIMEOUT);
            }
        };

        // Without the BLE feature, both manager and adapter stay null, so isAdapterAvailable and
        // isBluetoothEnabled return false and connectDevice returns at once.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            bluetoothManager = null;
            bluetoothAdapter = null;
        } else {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // A single result is wrapped in a one-element list so that both callback paths
                // share the same matching code.
                List<ScanResult> scanResults = new ArrayList<>();
                scanResults.add(result);
                onScanResults(scanResults);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                onScanResults(results);
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                // A failed scan goes through the full reset, which also reports a status to the
                // listener.
                resetConnection();
            }
        };
    }

    private void connectScanResult(ScanResult result) {
        connectDevice(result.getDevice());
    }

    private void reportConnectFailure(BluetoothStatusListener statusListener) {
        // The error is sent first; resetConnection then also sends a status, so the listener
        // receives both.
        statusListener.triggerError(VlgErrorsEnum.CODE_2007);
        resetConnection();
    }

    private void continueFrameWrite() {
        writeNextFrame();
    }

    /**
     * Frames go out in FIFO order, paced by a 200 ms timer rather than by onCharacteristicWrite.
     * Each call removes the head even when there is no gatt or write characteristic, so such a
     * frame is dropped. The chain stops once the queue is empty, and only then may writeCommand
     * start a new one. Responses call writeCommand on the binder thread while this timer runs on
     * the main thread, so both hold the connector's lock.
     */
    public final synchronized void writeNextFrame() {
        // Computed before the empty check, so the tick that finds the queue empty clears the flag.
        // For example, three frames are written at 0, 200 and 400 ms, and the call at 600 ms sets
        // isWriting to false.
        isWriting = !frameQueue.isEmpty();
        if (frameQueue.isEmpty())
            return;

        RawFrame frame = frameQueue.remove(0);
        final byte[] frameBytes = frame.getRawBytes();
        // Local copies keep a concurrent resetConnection, which does not take the lock, from
        // nulling the fields between the check and their use.
        BluetoothGatt gatt = this.gatt;
        BluetoothGattCharacteristic writeCharacteristic = this.writeCharacteristic;
        if (gatt != null && writeCharacteristic != null) {
            // The value is stored on the characteristic object and then written; the boolean
            // result of writeCharacteristic is not examined, and the next frame follows on the
            // timer regardless.
            writeCharacteristic.setValue(frameBytes);
            gatt.writeCharacteristic(writeCharacteristic);
        }

        // This timer is not tied to mainHandler, so stopScanning and resetConnection do not stop
        // the chain.
        new Handler(Looper.getMainLooper()).postDelayed(this::continueFrameWrite, 200);
    }

    /**
     * Matches the whole name, ignoring case, among devices the system reports as connected over
     * GATT; scanning instead matches on a substring. Returns null when there is no manager or no
     * match.
     */
    public final BluetoothDevice findConnectedDevice(String deviceName) {
        if (bluetoothManager != null) {
            for (BluetoothDevice device : bluetoothManager.getConnectedDevices(BluetoothProfile.GATT)) {
                if (!TextUtils.isEmpty(device.getName()) && device.getName().equalsIgnoreCase(deviceName)) {
                    return device;
                }
            }
        }
        return null;
    }

    /**
     * Returns silently when the adapter is missing or off, leaving connectionPending unchanged.
     */
    public final synchronized void connectDevice(BluetoothDevice device) {
        if (!isBluetoothEnabled())
            return;

        stopScanning();
        statusListener.updateStatus(BluetoothMgr.BluetoothStatus.CONNECTING);

        // autoConnect is false, so this makes a direct connection attempt; on Marshmallow and
        // later, TRANSPORT_LE forces the LE transport on dual-mode devices.
        gatt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE) :
                device.connectGatt(context, false, gattCallback);
    }

    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A 52-byte frame plus 3 bytes of ATT overhead needs an MTU of at least 55. With
                // the requested 64, the maximum frame is 61 and the maximum payload is 57. A
                // smaller MTU or a failed exchange keeps the 20/16 defaults set on connect.
                if (mtu >= 55) {
                    FULL_FRAME_SIZE = 52; //total frame size
                    PAYLOAD_FRAME_SIZE = 48; //payload frame size
                    FULL_MAX_FRAME_SIZE = mtu - 3; //total frame size (MTU - 3 bytes overhead)
                    PAYLOAD_MAX_FRAME_SIZE = FULL_MAX_FRAME_SIZE - FRAME_HEADER_SIZE; //payload frame size
                }
            }

            // Discovery starts here whatever the status, because an accepted MTU request leaves it
            // to this callback.
            new Handler(Looper.getMainLooper()).postDelayed(() -> gatt.discoverServices(), 100);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Any state change ends the pending phase, so later scan results can match again.
            connectionPending = false;

            if (BluetoothProfile.STATE_CONNECTED == newState) {
                statusListener.updateStatus(BluetoothMgr.BluetoothStatus.CONNECTED);
                stopScanning();
                // The sizes are static, so they go back to the defaults on every connect before
                // the MTU exchange can raise them.
                FULL_FRAME_SIZE = FULL_MAX_FRAME_SIZE = 20;
                PAYLOAD_FRAME_SIZE = PAYLOAD_MAX_FRAME_SIZE = 16;
                // If the request is accepted, onMtuChanged starts discovery; if it is refused,
                // discovery is started here, so exactly one path starts it.
                boolean result = gatt.requestMtu(64);
                if (!result) {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> gatt.discoverServices(), 100);
                }

            } else if (BluetoothProfile.STATE_DISCONNECTED == newState) {
                resetConnection();
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                primaryService = gatt.getService(SERVICE_UUID);
                writeService = gatt.getService(WRITE_SERVICE_UUID);

                if (primaryService == null || writeService == null) {
                    resetConnection();
                    return;
                }

                notifyCharacteristic = primaryService.getCharacteristic(NOTIFY_CHARACTERISTIC_UUID);
                writeCharacteristic = writeService.getCharacteristic(WRITE_CHARACTERISTIC_UUID);

                // Enabling notifications needs both the local flag and the descriptor write to the
                // peripheral; the completion of that write drives the authentication step.
                gatt.setCharacteristicNotification(notifyCharacteristic, true);
                BluetoothGattDescriptor configDescriptor = notifyCharacteristic.getDescriptor(CLIENT_CONFIG_UUID);
                configDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(configDescriptor);
                // Asks for a high-priority connection interval, which shortens the gap between
                // packets for the command traffic that follows.
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

            } else {
                resetConnection();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Each notification value is passed as-is to the shared dispatcher.
            CommandDispatcher.getInstance().onFrameReceived(characteristic.getValue());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The CCC descriptor is the only descriptor written here, so its completion starts
            // authentication, whatever the status.
            super.onDescriptorWrite(gatt, descriptor, status);

            // On success the listener sees CONNECTED_AND_READY; on failure the connection is
            // reset.
            ActionQueue.getInstance().perform(new AuthAction(new ActionCallback() {
                @Override
                public void onSuccess(Object resultObject) {
                    statusListener.updateStatus(BluetoothMgr.BluetoothStatus.CONNECTED_AND_READY);
                }

                @Override
                public void onFailure(VlgErrorsEnum failureCode) {
                    resetConnection();
                }
            }, BluetoothConnector.this, tripId, remainingTime));
        }
    };

    /**
     * Synchronized because scan callbacks and the delayed connect may run on different threads.
     */
    public final synchronized void onScanResults(List<ScanResult> results) {
        if (connectionPending || results == null || TextUtils.isEmpty(vuboxId))
            return;

        // A batch that arrives while vuboxId is set cancels the timeout, even if no device in it
        // matches.
        mainHandler.removeCallbacks(scanTimeoutTask);
        for (int i = 0; i < results.size(); i++) {
            ScanResult result = results.get(i);
            String scanRecordDeviceName = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
            String deviceServiceDeviceName = result.getDevice() == null ? null : result.getDevice().getName();

            // Either the advertised name or the device's cached name may contain vuboxId, ignoring
            // case; for example, the fragment "ab1" matches a device named "Car-AB12".
            if (!TextUtils.isEmpty(scanRecordDeviceName) && scanRecordDeviceName.toLowerCase().contains(vuboxId.toLowerCase())
                    || !TextUtils.isEmpty(deviceServiceDeviceName) && deviceServiceDeviceName.toLowerCase().contains(vuboxId.toLowerCase())) {
                // The flag is set at once and the loop breaks, so only the first match in the
                // first matching batch is connected.
                new Handler(Looper.getMainLooper()).postDelayed(() -> connectScanResult(result), 100);
                connectionPending = true;
                break;
            }
        }
    }


    // ---------
    // Helpers
    // ---------

    public boolean isAdapterAvailable() {
        return this.bluetoothAdapter != null;
    }

    public void addTripSignature(byte[] signature) {
        sessionReports.addSignatures(signature);
    }

    public boolean isConnected() {
        // The null checks and the permission check come first, so getConnectionState is reached
        // only when both objects exist and the permissions are granted.
        return (bluetoothManager != null && gatt != null) && !isMissingPermission() &&
                bluetoothManager.getConnectionState(this.gatt.getDevice(), BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED;
    }

    public boolean isBluetoothEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public boolean isMissingPermission() {
        // Android 6 to 11 need fine location, and Android 12 and later need both scan and connect
        // permissions; below Android 6 this always returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.R &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
            return true;
        }
        return false;
    }

    public void resetConnection() {
        // Scan timers are removed first so a pending timeout cannot fire after the reset. close()
        // releases the GATT client without a separate disconnect call.
        stopScanning();
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }

        vuboxId = null;
        tripId = null;
        primaryService = null;
        writeService = null;
        notifyCharacteristic = null;
        writeCharacteristic = null;
        connectionPending = false;
        connectionInProgress = false;
        isReady = false;
        sessionReports.reset();
        ActionQueue.getInstance().reset();

        // Removes this connector from the dispatcher's received-command listeners.
        CommandDispatcher.getInstance().unregisterListenerForReceivedCommand(this);

        // Statuses are checked in priority order: missing permission, then enabled (DISCONNECTED),
        // then no adapter (NOT_AVAILABLE), else NOT_ENABLED.
        if (isMissingPermission()) {
            statusListener.updateStatus(BluetoothMgr.BluetoothStatus.MISSING_PERMISSION);
        } else if (isBluetoothEnabled()) {
            statusListener.updateStatus(BluetoothMgr.BluetoothStatus.DISCONNECTED);
        } else if (!this.isAdapterAvailable()) {
            statusListener.updateStatus(BluetoothMgr.BluetoothStatus.NOT_AVAILABLE);
        } else {
            statusListener.updateStatus(BluetoothMgr.BluetoothStatus.NOT_ENABLED);
        }
    }

    public VlgSessionReports getCurrentSessionReports() {
        return sessionReports;
    }

    public String getVuboxId() {
        return vuboxId;
    }

    public final void stopScanning() {
        // Android matches stopScan by callback instance, so this must be the same scanCallback the
        // scan was started with; the scanner is null while the adapter is off.
        if (this.bluetoothAdapter != null && bluetoothAdapter.getBluetoothLeScanner() != null) {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
        mainHandler.removeCallbacks(scanTimeoutTask);
        mainHandler.removeCallbacks(locationCheckRunnable);
    }

    @Override
    public void onCommandReceived(Command command) {

        // Only status commands are handled here; all other command types are ignored.
        if (command instanceof VuboxStatusCommand) {
            VuboxStatusCommand statusCommand = (VuboxStatusCommand) command;
            statusListener.updateVuboxStatus(statusCommand.getVuboxStatus());
        }
    }

    public void updateTripReport(byte[] data) {
        sessionReports.updateTripReportLite(data);
    }

    public synchronized void writeCommand(CommandRequest commandRequest) {
        // Frames are appended in the request's order, after any still queued; a running chain
        // writes them in turn.
        frameQueue.addAll(commandRequest.getFrames());
        // If a chain is already running, its next tick picks up the new frames, so only an idle
        // connector starts one.
        if (!isWriting)
            writeNextFrame();
    }
}
