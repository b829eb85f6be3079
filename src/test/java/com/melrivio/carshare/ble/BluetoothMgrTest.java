/*
 * Exercises BluetoothMgr against a VuboxStandIn that VuboxTestBase puts in range before each test.
 * It covers adapter status tracking, enabling and disabling, connecting in three modes, vubox
 * status reports, the whole trip lifecycle and direct commands. Each request only queues work,
 * because VuboxStandIn answers by posting to the main looper, so every call is followed by idle
 * before the assertions read a Result or the manager's state. Session replies arrive as Base64
 * strings that the tests decode to check lengths and byte layout.
 */
package com.melrivio.carshare.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.melrivio.carshare.ble.BluetoothMgr.BluetoothStatus;
import com.melrivio.carshare.ble.model.VlgDirectCommandsBulkEnum;
import com.melrivio.carshare.ble.model.VlgDirectCommandsEnum;
import com.melrivio.carshare.ble.model.VlgVuboxStatus;
import com.melrivio.carshare.ble.model.VlgVuboxStatus.VuboxStatusEnum;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.reactivex.rxjava3.disposables.Disposable;

/**
 * One test a job, through BluetoothMgr against the vubox stand-in.
 */
public class BluetoothMgrTest extends VuboxTestBase {

    /**
     * Goes through the application's BluetoothManager, the same path VuboxStandIn uses when it
     * enables the shadowed adapter.
     */
    private BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    private void broadcastAdapterState(int state) {
        Context app = RuntimeEnvironment.getApplication();
        // Robolectric delivers the broadcast on the main looper, so idle(1) must run before the
        // caller checks what the manager saw.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle(1);
    }

    @Test
    public void bluetoothStatusFollowsTheAdapterUntilStopped() {
        List<BluetoothStatus> seen = new ArrayList<>();
        Disposable listening = mgr.listenForBluetoothStatus(seen::add);
        // The adapter is switched before each broadcast so that a manager reading isEnabled sees
        // the state the broadcast claims.
        shadowOf(adapter()).setEnabled(false);
        broadcastAdapterState(BluetoothAdapter.STATE_OFF);
        shadowOf(adapter()).setEnabled(true);
        broadcastAdapterState(BluetoothAdapter.STATE_ON);
        // The first DISCONNECTED is expected before either broadcast arrives. OFF then maps to
        // NOT_ENABLED, and ON maps back to DISCONNECTED rather than to a connected state, since no
        // vubox link exists yet.
        assertEquals(Arrays.asList(BluetoothStatus.DISCONNECTED, BluetoothStatus.NOT_ENABLED, BluetoothStatus.DISCONNECTED), seen);

        // Once stopped, the manager must ignore adapter broadcasts: the OFF below leaves the
        // status at DISCONNECTED instead of NOT_ENABLED.
        mgr.stopBluetoothManager();
        shadowOf(adapter()).setEnabled(false);
        broadcastAdapterState(BluetoothAdapter.STATE_OFF);
        assertEquals(BluetoothStatus.DISCONNECTED, mgr.getCurrentStatus());
        listening.dispose();
    }

    @Test
    public void enableAndDisableSwitchTheAdapter() {
        // Disabling first is needed to prove enableBluetooth really switches the adapter, since
        // VuboxStandIn enables it before every test.
        mgr.disableBluetooth();
        assertFalse(adapter().isEnabled());
        mgr.enableBluetooth();
        assertTrue(adapter().isEnabled());
    }

    @Test
    public void connectReachesReadyAndDestroyDisconnects() {
        Result<Void> result = new Result<>();
        mgr.performConnection(VUBOX_ID, encode(KEY), TRIP_ID, tripEnd(), 30000, result);
        // Five seconds of looper time lets the posted scan result, GATT connection and
        // authentication exchanges with VuboxStandIn all complete.
        idle(5);
        assertTrue(result.succeeded);
        assertTrue(mgr.isLinkedToVubox());

        // No idle follows destroyConnection, so the DISCONNECTED and UNKNOWN states must be set
        // synchronously by the call itself.
        mgr.destroyConnection();
        assertEquals(BluetoothStatus.DISCONNECTED, mgr.getCurrentStatus());
        assertEquals(VuboxStatusEnum.UNKNOWN, mgr.getCurrentVuboxStatus().getStatus());
    }

    @Test
    public void vuboxStatusIsReportedAndAChangedChecksumFetchesTheTripReport() {
        connect();
        List<VuboxStatusEnum> seen = new ArrayList<>();
        Disposable listening = mgr.listenForVuboxStatus(status -> seen.add(status.getStatus()));
        Result<VlgVuboxStatus> status = new Result<>();
        mgr.requestVuboxStatus(status);
        idle(2);
        assertEquals(VuboxStatusEnum.IDLE, status.value.getStatus());

        mgr.requestStartSession(new Result<>());
        idle(5);
        assertEquals(Arrays.asList(VuboxStatusEnum.IDLE, VuboxStatusEnum.IN_TRIP), seen);
        // Before start the TRL is empty and CRC32 of no bytes is 0. After start, VuboxStandIn
        // reports the CRC32 of its one 5-byte start record, so the value is expected to differ
        // from 0.
        int checksum = mgr.getCurrentVuboxStatus().getTrlChecksum();
        assertNotEquals(0, checksum);
        // The test expects the manager to have fetched the trip report and recorded the same
        // checksum the new status carried.
        assertEquals(checksum, mgr.getCurrentSessionReports().getTripReportChecksum());
        listening.dispose();
    }

    @Test
    public void aWholeTripReturnsTheSignaturesThenTheTripReport() {
        connect();
        Result<String> start = new Result<>();
        Result<String> pause = new Result<>();
        Result<String> resume = new Result<>();
        Result<String> end = new Result<>();
        mgr.requestStartSession(start);
        idle(5);
        mgr.requestPauseSession(pause);
        idle(5);
        mgr.requestResumeSession(resume);
        idle(5);
        mgr.requestEndSession(end);
        idle(5);

        // VuboxStandIn answers each step with 8 bytes of a SHA-256 digest. The test expects the
        // signatures to accumulate: start gives 8 bytes, pause 16 and resume 24, each a prefix of
        // the next.
        byte[] signatures = Base64.decode(resume.value, Base64.DEFAULT);
        assertEquals(24, signatures.length);
        assertArrayEquals(Arrays.copyOf(signatures, 8), Base64.decode(start.value, Base64.DEFAULT));
        assertArrayEquals(Arrays.copyOf(signatures, 16), Base64.decode(pause.value, Base64.DEFAULT));
        // The TRL holds the start, pause and resume records (5 bytes each), then the four signatures.
        byte[] report = Base64.decode(end.value, Base64.DEFAULT);
        // The first byte is the start record's request id, which VuboxStandIn writes first after
        // resetting its TRL on start. Bytes 15 to 38 must equal the three signatures resume
        // returned.
        assertEquals(15 + 32, report.length);
        assertEquals(0x05, report[0]);
        assertArrayEquals(signatures, Arrays.copyOfRange(report, 15, 39));
        assertEquals(VuboxStatusEnum.IDLE, mgr.getCurrentVuboxStatus().getStatus());
    }

    @Test
    public void cancelReturnsTheTripReport() {
        connect();
        mgr.requestStartSession(new Result<>());
        idle(5);
        Result<String> cancel = new Result<>();
        mgr.requestCancelSession(cancel);
        idle(5);
        // Only the 5-byte start record is in the TRL here; the 16 bytes fit two 8-byte signatures,
        // start's and cancel's, by the same layout as the end report.
        assertEquals(5 + 16, Base64.decode(cancel.value, Base64.DEFAULT).length);
        assertEquals(VuboxStatusEnum.IDLE, vubox.state);
    }

    @Test
    public void directCommandsSingleAndBulkSucceed() {
        connect();
        Result<Object> lock = new Result<>();
        // VuboxStandIn refuses a LOCK only while ignitionOn or doorsOpen is set. Both start false,
        // so the single and bulk commands containing LOCK succeed.
        mgr.requestDirectCommand(lock, VlgDirectCommandsEnum.LOCK);
        idle(5);
        assertTrue(lock.succeeded);

        Result<Object> bulk = new Result<>();
        mgr.requestDirectCommand(bulk, Arrays.asList(VlgDirectCommandsBulkEnum.UNLOCK, VlgDirectCommandsBulkEnum.LOCK));
        idle(5);
        assertTrue(bulk.succeeded);
    }

    @Test
    public void legacyAndDirectCommandConnections() {
        Result<Void> legacy = new Result<>();
        mgr.performConnectionLegacy(VUBOX_ID, encode(KEY), TRIP_ID, 30000, legacy);
        idle(5);
        assertTrue(legacy.succeeded);
        Result<String> start = new Result<>();
        mgr.requestStartSession(start);
        idle(5);
        // In legacy mode a successful start yields an empty string rather than a Base64 signature.
        assertEquals("", start.value);
        mgr.destroyConnection();

        Result<Void> direct = new Result<>();
        mgr.performConnectionDirectCommand(VUBOX_ID, encode(KEY), TRIP_ID, tripEnd(), 30000, direct);
        idle(5);
        assertTrue(direct.succeeded);
        Result<String> pause = new Result<>();
        // VuboxStandIn accepts a pause only in IN_TRIP. This relies on the legacy start above
        // having left it in a trip, since destroyConnection does not reset the VuboxStandIn's
        // state.
        mgr.requestPauseSession(pause);
        idle(5);
        // Just one 8-byte signature comes back, the pause's own, not an accumulated set.
        assertEquals(8, Base64.decode(pause.value, Base64.DEFAULT).length);
        // Direct-command mode never fetches the trip report, though its checksum changed.
        assertEquals(0, mgr.getCurrentSessionReports().getTripReportChecksum());
        assertNotEquals(0, mgr.getCurrentVuboxStatus().getTrlChecksum());
    }
}
