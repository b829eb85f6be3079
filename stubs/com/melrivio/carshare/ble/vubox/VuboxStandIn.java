/*
 * Stand-in for the vubox, the vehicle's Bluetooth LE box. The vubox is a device and is not rebuilt
 * here: this plain stand-in plays it under Robolectric for the example and the tests. It is found
 * by the app's scan, answers the GATT steps, reads every frame the app writes and answers through
 * the app's onCharacteristicChanged, with the project's own frame and crypto code.
 */
package com.melrivio.carshare.ble.vubox;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.melrivio.carshare.ble.BluetoothConnector;
import com.melrivio.carshare.ble.command.Command;
import com.melrivio.carshare.ble.crypto.CryptoUtils;
import com.melrivio.carshare.ble.error.ResponseErrors;
import com.melrivio.carshare.ble.frame.RawFrame;
import com.melrivio.carshare.ble.model.VlgDirectCommandsEnum;
import com.melrivio.carshare.ble.model.VlgVuboxStatus.VuboxStatusEnum;
import com.melrivio.carshare.ble.request.AuthRequest;
import com.melrivio.carshare.ble.request.AuthStartRequest;
import com.melrivio.carshare.ble.request.CancelRequest;
import com.melrivio.carshare.ble.request.DataRequest;
import com.melrivio.carshare.ble.request.DirectCommandBulkRequest;
import com.melrivio.carshare.ble.request.DirectCommandRequest;
import com.melrivio.carshare.ble.request.EndRequest;
import com.melrivio.carshare.ble.request.PauseRequest;
import com.melrivio.carshare.ble.request.ResumeRequest;
import com.melrivio.carshare.ble.request.SessionReportRequest;
import com.melrivio.carshare.ble.request.StartRequest;
import com.melrivio.carshare.ble.request.StatusRequest;
import com.melrivio.carshare.ble.response.AckResponse;
import com.melrivio.carshare.ble.response.AuthResponse;
import com.melrivio.carshare.ble.response.AuthStartResponse;
import com.melrivio.carshare.ble.response.DataResponse;
import com.melrivio.carshare.ble.response.SessionReportResponse;
import com.melrivio.carshare.ble.response.VuboxStatusCommand;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import javax.crypto.Cipher;

public class VuboxStandIn {

    /** The vubox in range; the two shadows below hand it the app's scans, MTU requests and writes. */
    static VuboxStandIn current;

    public final String vuboxId;
    public final String key;
    public final String tripId;
    public VuboxStatusEnum state = VuboxStatusEnum.IDLE;
    public boolean ignitionOn = false;
    public boolean doorsOpen = false;
    /** Refuses End as the driver's tag is out of the vehicle's zone. */
    public boolean tagOutOfZone = false;
    /** Stops all answers. */
    public boolean silent = false;
    /** The largest MTU it accepts. */
    public int mtu = 64;
    /** The uptime, in ms, of each frame the app wrote. */
    public final List<Long> writeTimes = new ArrayList<>();

    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream trl = new ByteArrayOutputStream();
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private int pendingId;
    private byte[] pendingBody;
    private byte[] challenge;

    /** Makes Bluetooth LE present, enabled and permitted, and puts the vubox in range. */
    public VuboxStandIn(String vuboxId, String key, String tripId) {
        this.vuboxId = vuboxId;
        this.key = key;
        this.tripId = tripId;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice("02:00:00:00:00:01");
        shadowOf(device).setName("VUBOX_" + vuboxId);
        shadowOf(device).setGattConnectionInterceptor(this::onConnection);
        current = this;
    }

    private void onConnection(BluetoothGatt gatt) {
        this.gatt = gatt;
        BluetoothGattService primary = new BluetoothGattService(BluetoothConnector.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifyCharacteristic = new BluetoothGattCharacteristic(BluetoothConnector.NOTIFY_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(BluetoothConnector.CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        primary.addCharacteristic(notifyCharacteristic);
        BluetoothGattService write = new BluetoothGattService(BluetoothConnector.WRITE_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        write.addCharacteristic(new BluetoothGattCharacteristic(BluetoothConnector.WRITE_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(primary);
        shadowOf(gatt).addDiscoverableService(write);
        shadowOf(gatt).allowCharacteristicNotification(notifyCharacteristic);
        handler.post(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
    }

    private void onFrameWritten(byte[] frame) {
        writeTimes.add(SystemClock.uptimeMillis());
        byte[] message = RawFrame.gather(incoming, frame);
        if (message != null) {
            try {
                onRequest(message[0], Command.bodyOf(message, key, vuboxId));
            } catch (GeneralSecurityException e) {
                // Like the device, it drops what it cannot decrypt.
            }
        }
    }

    private void onRequest(int id, byte[] body) throws GeneralSecurityException {
        switch (id) {
            case AuthStartRequest.ID:
                send(AuthStartResponse.ID, new byte[0]);
                break;
            case AuthRequest.ID:
                boolean known = new String(body, 4, body.length - 4, StandardCharsets.UTF_8).equals(tripId);
                send(AuthResponse.ID, new byte[]{(byte) (known ? 0 : 1)});
                if (known) {
                    sendStatus();
                }
                break;
            case StatusRequest.ID:
                sendStatus();
                break;
            case SessionReportRequest.ID:
                send(SessionReportResponse.ID, trl.toByteArray());
                break;
            case DataRequest.ID:
                String sender = new String(body, 1, body[0], StandardCharsets.UTF_8);
                if (challenge != null && sender.equals(vuboxId) && Arrays.equals(Arrays.copyOfRange(body, 1 + body[0], body.length), challenge)) {
                    challenge = null;
                    answer(pendingId, pendingBody);
                }
                break;
            default:
                // A command is acknowledged, then answered once the app sends the data back.
                pendingId = id;
                pendingBody = body;
                challenge = new byte[4];
                new SecureRandom().nextBytes(challenge);
                send(AckResponse.ID, new byte[]{0});
                send(DataResponse.ID, challenge);
        }
    }

    private void answer(int id, byte[] body) throws GeneralSecurityException {
        // Each response id is its request id with the high bit set.
        int responseId = id | 0x80;
        if (id == DirectCommandRequest.ID || id == DirectCommandBulkRequest.ID) {
            boolean lock = false;
            for (byte code : body) {
                lock |= code == VlgDirectCommandsEnum.LOCK.code;
            }
            int errors = lock ? errors(ResponseErrors.DirectCommandError.ERROR_DIRECT_COMMAND_APC_ON,
                    ResponseErrors.DirectCommandError.ERROR_DIRECT_COMMAND_DOORS_OPEN) : 0;
            send(responseId, new byte[]{(byte) (errors == 0 ? 0 : 1), (byte) errors});
            return;
        }
        boolean inTrip = state == VuboxStatusEnum.IN_TRIP || state == VuboxStatusEnum.PAUSED;
        boolean stateOk;
        int errors = 0;
        VuboxStatusEnum next;
        switch (id) {
            case StartRequest.ID:
                stateOk = state == VuboxStatusEnum.IDLE;
                next = VuboxStatusEnum.IN_TRIP;
                break;
            case PauseRequest.ID:
                stateOk = state == VuboxStatusEnum.IN_TRIP;
                errors = errors(ResponseErrors.PauseError.ERROR_APC_ON, ResponseErrors.PauseError.ERROR_DOORS_OR_WINDOWS_OPEN);
                next = VuboxStatusEnum.PAUSED;
                break;
            case ResumeRequest.ID:
                stateOk = state == VuboxStatusEnum.PAUSED;
                next = VuboxStatusEnum.IN_TRIP;
                break;
            case EndRequest.ID:
            case CancelRequest.ID:
                stateOk = inTrip;
                if (id == EndRequest.ID) {
                    errors = errors(ResponseErrors.EndError.ERROR_APC_ON, ResponseErrors.EndError.ERROR_DOORS_OR_WINDOWS_OPEN)
                            | (tagOutOfZone ? 1 << ResponseErrors.EndError.ERROR_TAG_OUTOFZONE.ordinal() : 0);
                }
                if (body.length == 4 && ByteBuffer.wrap(body).getInt() != crc()) {
                    errors |= 1 << ResponseErrors.EndError.ERROR_TRL_CRC.ordinal();
                }
                next = VuboxStatusEnum.IDLE;
                break;
            default:
                return;
        }
        if (!stateOk || errors != 0) {
            send(responseId, new byte[]{1, (byte) (stateOk ? errors : 0)});
            return;
        }
        if (id == StartRequest.ID) {
            trl.reset();
        }
        if (id == StartRequest.ID || id == PauseRequest.ID || id == ResumeRequest.ID) {
            trl.write(id);
            trl.write(ByteBuffer.allocate(4).putInt((int) (System.currentTimeMillis() / 1000)).array(), 0, 4);
        }
        state = next;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(key.getBytes(StandardCharsets.UTF_8));
        digest.update(trl.toByteArray());
        digest.update((byte) id);
        ByteBuffer response = ByteBuffer.allocate(10).put((byte) 0).put((byte) 0).put(digest.digest(), 0, 8);
        send(responseId, response.array());
        sendStatus();
    }

    /** The bits of the two refusals that ignitionOn and doorsOpen stand for. */
    private int errors(Enum<?> ignitionError, Enum<?> doorsError) {
        return (ignitionOn ? 1 << ignitionError.ordinal() : 0) | (doorsOpen ? 1 << doorsError.ordinal() : 0);
    }

    private int crc() {
        CRC32 crc = new CRC32();
        crc.update(trl.toByteArray());
        return (int) crc.getValue();
    }

    private void sendStatus() throws GeneralSecurityException {
        send(VuboxStatusCommand.ID, ByteBuffer.allocate(5).put((byte) state.ordinal()).putInt(crc()).array());
    }

    /** Notifies the message frame by frame, each in its own main-looper turn. */
    private void send(int id, byte[] body) throws GeneralSecurityException {
        if (silent) {
            return;
        }
        byte[] message = Command.toMessage(id, CryptoUtils.cipher(Cipher.ENCRYPT_MODE, body, key, vuboxId));
        for (RawFrame frame : RawFrame.split(message)) {
            handler.post(() -> {
                notifyCharacteristic.setValue(frame.getRawBytes());
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifyCharacteristic);
            });
        }
    }

    /** Hands the stand-in every frame the app writes, and caps the MTU at the stand-in's. */
    @Implements(BluetoothGatt.class)
    public static class GattShadow extends ShadowBluetoothGatt {
        @RealObject
        private BluetoothGatt realGatt;

        @Override
        @Implementation
        protected boolean requestMtu(int mtu) {
            // Reports the MTU at once, inside the call, capped at the VuboxStandIn's mtu field.
            // Android's BluetoothGatt.requestMtu instead only queues the request and delivers
            // onMtuChanged later through the callback.
            getGattCallback().onMtuChanged(realGatt, Math.min(mtu, current.mtu), BluetoothGatt.GATT_SUCCESS);
            return true;
        }

        @Override
        @Implementation
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            boolean written = super.writeCharacteristic(characteristic);
            current.onFrameWritten(characteristic.getValue());
            return written;
        }
    }

    /** Lets a scan find the stand-in, as a device in range advertising its name. */
    @Implements(BluetoothLeScanner.class)
    public static class ScannerShadow extends ShadowBluetoothLeScanner {
        @Override
        @Implementation
        protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
            super.startScan(filters, settings, callback);
            VuboxStandIn vubox = current;
            vubox.handler.post(() -> {
                if (getScanCallbacks().contains(callback)) {
                    // The result is posted whether or not the filters match, and it carries no
                    // scan record. Android reports only devices that pass the filters, each with
                    // its advertising record.
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(vubox.device, null, -50, 0L));
                }
            });
        }
    }
}
