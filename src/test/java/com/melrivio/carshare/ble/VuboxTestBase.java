/*
 * Gives each test a fresh VuboxStandIn and a started BluetoothMgr, and stops the manager after the
 * test. It also provides helpers to encode the key, compute a trip end, run the main looper and
 * connect in full-trip mode. Result keeps whatever a callback reported, so tests can assert on it
 * once idle has run.
 */
package com.melrivio.carshare.ble;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.melrivio.carshare.ble.action.ActionCallback;
import com.melrivio.carshare.ble.model.VlgErrorsEnum;
import com.melrivio.carshare.ble.vubox.VuboxStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Puts the vubox stand-in in range and starts BluetoothMgr as an app would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class VuboxTestBase {

    static final String VUBOX_ID = "VB0042";
    static final String KEY = "test-session-key";
    static final String TRIP_ID = "trip-1234";

    final BluetoothMgr mgr = BluetoothMgr.getInstance();
    VuboxStandIn vubox;

    @Before
    public void startManager() {
        // Built before init, so that Bluetooth LE is already present, enabled and permitted when
        // the manager starts. It also makes this instance the one the shadows forward to.
        vubox = new VuboxStandIn(VUBOX_ID, KEY, TRIP_ID);
        mgr.init(RuntimeEnvironment.getApplication());
        mgr.startBluetoothManager();
    }

    @After
    public void stopManager() {
        mgr.stopBluetoothManager();
    }

    static String encode(String key) {
        return Base64.encodeToString(key.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    static long tripEnd() {
        // Unix seconds one hour ahead; for example, 1,000,000 ms now gives 1,000 + 3,600 = 4,600.
        return System.currentTimeMillis() / 1000 + 3600;
    }

    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Connects in full-trip mode and expects the link to be ready. */
    void connect() {
        Result<Void> result = new Result<>();
        mgr.performConnection(VUBOX_ID, encode(KEY), TRIP_ID, tripEnd(), 30000, result);
        idle(5);
        assertEquals(BluetoothMgr.BluetoothStatus.CONNECTED_AND_READY, mgr.getCurrentStatus());
    }

    /** Records what an action or a connection attempt reported. */
    static class Result<T> implements ActionCallback<T>, BluetoothMgr.BluetoothConnectionCallback {
        /**
         * One instance can serve an action or a connection. A connection success sets succeeded
         * but leaves value null, and either failure only sets error, leaving succeeded false.
         */
        boolean succeeded = false;
        T value = null;
        VlgErrorsEnum error = null;

        @Override
        public void onSuccess(T result) {
            succeeded = true;
            value = result;
        }

        @Override
        public void onFailure(VlgErrorsEnum error) {
            this.error = error;
        }

        @Override
        public void connectionSuccess() {
            succeeded = true;
        }

        @Override
        public void connectionFailure(VlgErrorsEnum vee) {
            error = vee;
        }
    }
}
