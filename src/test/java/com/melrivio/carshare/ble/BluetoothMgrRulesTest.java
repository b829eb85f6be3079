/*
 * Drives mgr against the vubox object, whose flags (silent, doorsOpen, ignitionOn, tagOutOfZone,
 * mtu) decide how it answers, and checks the status or error code each path ends in. Each test
 * advances time with idle and reads outcomes from the error and succeeded fields of Result
 * objects. Tests that need a ready link call connect first. The timed checks bracket each timeout
 * between two idle totals: no error before the first total, the expected code after it.
 */
package com.melrivio.carshare.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.melrivio.carshare.ble.BluetoothMgr.BluetoothStatus;
import com.melrivio.carshare.ble.model.VlgDirectCommandsBulkEnum;
import com.melrivio.carshare.ble.model.VlgDirectCommandsEnum;
import com.melrivio.carshare.ble.model.VlgErrorsEnum;
import com.melrivio.carshare.ble.model.VlgVuboxStatus;
import com.melrivio.carshare.ble.vubox.VuboxStandIn;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * The rules, branches and error paths that the jobs rest on.
 */
public class BluetoothMgrRulesTest extends VuboxTestBase {

    @Test
    public void initReportsAMissingFeatureOrPermission() {
        Application app = RuntimeEnvironment.getApplication();
        // With only BLUETOOTH_CONNECT denied, init reports MISSING_PERMISSION.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        mgr.init(app);
        assertEquals(BluetoothStatus.MISSING_PERMISSION, mgr.getCurrentStatus());
        // The permission is still denied here, yet init reports NOT_AVAILABLE, so a missing BLE
        // feature takes precedence over a missing permission.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        mgr.init(app);
        assertEquals(BluetoothStatus.NOT_AVAILABLE, mgr.getCurrentStatus());
    }

    @Test
    public void performConnectionIsRefusedWithCode9999() {
        Result<Void> emptyKey = new Result<>();
        // An empty key is refused at once: the error is set before any idle.
        mgr.performConnection(VUBOX_ID, "", TRIP_ID, tripEnd(), 30000, emptyKey);
        assertEquals(VlgErrorsEnum.CODE_9999, emptyKey.error);

        Result<Void> malformedKey = new Result<>();
        // "=AAA" starts with padding, so it is not valid Base64, but this refusal only arrives
        // after idle(1), unlike the empty key.
        mgr.performConnection(VUBOX_ID, "=AAA", TRIP_ID, tripEnd(), 30000, malformedKey);
        idle(1);
        assertEquals(VlgErrorsEnum.CODE_9999, malformedKey.error);
        mgr.destroyConnection();

        connect();
        Result<Void> again = new Result<>();
        // Asking for a connection while one is already up is refused with CODE_9999 as well.
        mgr.performConnection(VUBOX_ID, encode(KEY), TRIP_ID, tripEnd(), 30000, again);
        assertEquals(VlgErrorsEnum.CODE_9999, again.error);
    }

    @Test
    public void aRefusedAuthenticationTearsTheLinkDown() {
        Result<Void> wrongTrip = new Result<>();
        // A trip id the vubox was not built with is refused, and the manager ends DISCONNECTED
        // rather than staying connected.
        mgr.performConnection(VUBOX_ID, encode(KEY), "another-trip", tripEnd(), 30000, wrongTrip);
        idle(5);
        assertEquals(VlgErrorsEnum.CODE_9999, wrongTrip.error);
        assertEquals(BluetoothStatus.DISCONNECTED, mgr.getCurrentStatus());

        // The vubox cannot read what a wrong key encrypts, so it never answers.
        Result<Void> wrongKey = new Result<>();
        mgr.performConnection(VUBOX_ID, encode("another-key"), TRIP_ID, tripEnd(), 30000, wrongKey);
        // The error appears only after a long wait, so here it comes from a timeout rather than
        // from a reply.
        idle(25);
        assertEquals(VlgErrorsEnum.CODE_9999, wrongKey.error);
        assertEquals(BluetoothStatus.DISCONNECTED, mgr.getCurrentStatus());
    }

    @Test
    public void withoutGpsAScanThatFindsNothingEndsWithCode2007() {
        LocationManager location = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Result<Void> nothingFound = new Result<>();
        // No vubox answers to VB9999, so the scan finds nothing; with GPS off the failure lands
        // between 12 and 14 idle steps, as CODE_2007.
        mgr.performConnection("VB9999", encode(KEY), TRIP_ID, tripEnd(), -1, nothingFound);
        idle(12);
        assertNull(nothingFound.error);
        idle(2);
        assertEquals(VlgErrorsEnum.CODE_2007, nothingFound.error);
        assertEquals(BluetoothStatus.DISCONNECTED, mgr.getCurrentStatus());

        // Once the vubox is found, the pending location check no longer ends the link.
        connect();
        // Twenty steps is well past the point that gave CODE_2007 above, and the link stays ready.
        idle(20);
        assertEquals(BluetoothStatus.CONNECTED_AND_READY, mgr.getCurrentStatus());
    }

    @Test
    public void theQueueRefusesTimesOutAndDropsActions() {
        Result<VlgVuboxStatus> notLinked = new Result<>();
        // With no link, an action is refused at once with CODE_2004 instead of being queued.
        mgr.requestVuboxStatus(notLinked);
        assertEquals(VlgErrorsEnum.CODE_2004, notLinked.error);

        connect();
        Result<String> first = new Result<>();
        Result<String> sameType = new Result<>();
        mgr.requestStartSession(first);
        // A second action of a type already queued is refused at once with CODE_2003, while the
        // first one still completes.
        mgr.requestStartSession(sameType);
        assertEquals(VlgErrorsEnum.CODE_2003, sameType.error);
        idle(5);
        assertTrue(first.succeeded);

        // A silent vubox never answers, so the status action times out: no error at 14 steps,
        // CODE_2002 by 16.
        vubox.silent = true;
        Result<VlgVuboxStatus> noAnswer = new Result<>();
        mgr.requestVuboxStatus(noAnswer);
        idle(14);
        assertNull(noAnswer.error);
        idle(2);
        assertEquals(VlgErrorsEnum.CODE_2002, noAnswer.error);

        Result<String> dropped = new Result<>();
        mgr.requestPauseSession(dropped);
        // The action still queued when destroyConnection runs gets CODE_2008 synchronously, before
        // any idle.
        mgr.destroyConnection();
        assertEquals(VlgErrorsEnum.CODE_2008, dropped.error);
    }

    @Test
    public void refusalsMapToTheirCodes() {
        connect();
        mgr.requestStartSession(new Result<>());
        idle(5);
        // One open-doors condition gives a different code per action type: CODE_2251 for a pause,
        // CODE_2300 for a single lock and CODE_2302 for a bulk lock.
        vubox.doorsOpen = true;
        Result<String> pause = new Result<>();
        mgr.requestPauseSession(pause);
        idle(5);
        assertEquals(VlgErrorsEnum.CODE_2251, pause.error);

        Result<Object> lock = new Result<>();
        mgr.requestDirectCommand(lock, VlgDirectCommandsEnum.LOCK);
        idle(5);
        assertEquals(VlgErrorsEnum.CODE_2300, lock.error);
        Result<Object> bulk = new Result<>();
        mgr.requestDirectCommand(bulk, Collections.singletonList(VlgDirectCommandsBulkEnum.LOCK));
        idle(5);
        assertEquals(VlgErrorsEnum.CODE_2302, bulk.error);

        // Each flag is cleared before the next is set, so every refusal carries exactly one error
        // bit and maps to one code.
        vubox.doorsOpen = false;
        vubox.ignitionOn = true;
        Result<String> end = new Result<>();
        mgr.requestEndSession(end);
        idle(5);
        assertEquals(VlgErrorsEnum.CODE_2242, end.error);

        vubox.ignitionOn = false;
        vubox.tagOutOfZone = true;
        Result<String> endOutOfZone = new Result<>();
        mgr.requestEndSession(endOutOfZone);
        idle(5);
        assertEquals(VlgErrorsEnum.CODE_2247, endOutOfZone.error);
    }

    @Test
    public void aStaleTripReportChecksumIsRefused() {
        connect();
        // Asked inside the previous result, before the vubox's new status arrives, the command
        // carries the checksum of the trip report as it was.
        Result<String> cancel = new Result<>();
        mgr.requestStartSession(new Result<String>() {
            @Override
            public void onSuccess(String result) {
                mgr.requestCancelSession(cancel);
            }
        });
        idle(5);
        assertEquals(VlgErrorsEnum.CODE_2271, cancel.error);

        Result<String> end = new Result<>();
        // The same holds for an end asked inside a pause's success: the pause changed the report,
        // so the end gets CODE_2246.
        mgr.requestPauseSession(new Result<String>() {
            @Override
            public void onSuccess(String result) {
                mgr.requestEndSession(end);
            }
        });
        idle(5);
        assertEquals(VlgErrorsEnum.CODE_2246, end.error);
    }

    @Test
    public void framesAreSplitPacedAndGatheredAtBothFrameSizes() {
        // A trip id this long makes the authentication span 2 frames of 48 bytes, or 6 of 16.
        String longTrip = "trip-0123456789-0123456789-0123456789-0123456789";
        // The vubox is rebuilt with the long trip id, since a trip it was not built with is
        // refused, as shown above.
        vubox = new VuboxStandIn(VUBOX_ID, KEY, longTrip);
        Result<Void> large = new Result<>();
        mgr.performConnection(VUBOX_ID, encode(KEY), longTrip, tripEnd(), 30000, large);
        idle(5);
        // PAYLOAD_FRAME_SIZE is static and set per link, so the next connection overwrites the 48
        // seen here.
        assertEquals(48, BluetoothConnector.PAYLOAD_FRAME_SIZE);
        assertTrue(large.succeeded);
        mgr.destroyConnection();

        // The next link keeps the default MTU, so its frames are back to 16 bytes.
        vubox.mtu = 23;
        // Cleared so that the pacing check covers only this link's writes.
        vubox.writeTimes.clear();
        Result<Void> small = new Result<>();
        mgr.performConnection(VUBOX_ID, encode(KEY), longTrip, tripEnd(), 30000, small);
        idle(5);
        assertEquals(16, BluetoothConnector.PAYLOAD_FRAME_SIZE);
        assertTrue(small.succeeded);
        // The auth request comes while the AuthStart frame's 200 ms pacing is still pending.
        for (int i = 1; i < vubox.writeTimes.size(); i++) {
            // Every pair of consecutive writes, including the frames of one message, is at least
            // 200 ms apart.
            assertTrue(vubox.writeTimes.get(i) - vubox.writeTimes.get(i - 1) >= 200);
        }
    }
}
