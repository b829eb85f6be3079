/*
 * Drives a whole trip through BluetoothMgr as an app would and prints each callback instead of
 * asserting. It puts a VuboxStandIn in range, starts the manager with two status listeners and
 * connects in full-trip mode. It then asks for status and runs start, pause, resume and end before
 * disconnecting. Every call only queues work on the main looper, where VuboxStandIn posts its
 * answers, so settle runs five seconds of looper time after each step to let replies and printouts
 * arrive in order.
 */
package com.melrivio.carshare.ble;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.melrivio.carshare.ble.action.ActionCallback;
import com.melrivio.carshare.ble.model.VlgErrorsEnum;
import com.melrivio.carshare.ble.model.VlgVuboxStatus;
import com.melrivio.carshare.ble.vubox.VuboxStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Connects to the vubox stand-in as an app would, then runs a whole trip and prints what it sees.
 */
@RunWith(RobolectricTestRunner.class)
public class VuboxExample {

    @Test
    public void run() {
        String key = "example-session-key";
        // The instance need not be kept: its constructor makes itself the current vubox that the
        // GATT and scanner shadows forward to.
        new VuboxStandIn("VB0042", key, "trip-1234");

        BluetoothMgr mgr = BluetoothMgr.getInstance();
        mgr.init(RuntimeEnvironment.getApplication());
        mgr.startBluetoothManager();
        mgr.listenForBluetoothStatus(status -> System.out.println("Bluetooth: " + status));
        mgr.listenForVuboxStatus(status -> System.out.println("Vubox: " + status.getStatus()));

        // The manager takes the key as Base64 of its UTF-8 bytes, while VuboxStandIn holds the
        // plain string. Both must name the same key, or VuboxStandIn drops every frame it cannot
        // decrypt. The trip end is one hour from now, in Unix seconds.
        mgr.performConnection("VB0042", Base64.encodeToString(key.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP),
                "trip-1234", System.currentTimeMillis() / 1000 + 3600, 30000, new BluetoothMgr.BluetoothConnectionCallback() {
                    @Override
                    public void connectionFailure(VlgErrorsEnum vee) {
                        System.out.println("Connection failed: " + vee);
                    }

                    @Override
                    public void connectionSuccess() {
                        System.out.println("Connected");
                    }
                });
        settle();
        mgr.requestVuboxStatus(new ActionCallback<VlgVuboxStatus>() {
            @Override
            public void onSuccess(VlgVuboxStatus result) {
                System.out.println("Status: " + result.getStatus());
            }

            @Override
            public void onFailure(VlgErrorsEnum error) {
                System.out.println("Status failed: " + error);
            }
        });
        settle();
        mgr.requestStartSession(print("Start"));
        settle();
        mgr.requestPauseSession(print("Pause"));
        settle();
        mgr.requestResumeSession(print("Resume"));
        settle();
        mgr.requestEndSession(print("End"));
        settle();
        mgr.destroyConnection();
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private static ActionCallback<String> print(String job) {
        return new ActionCallback<String>() {
            @Override
            public void onSuccess(String result) {
                System.out.println(job + ": " + result);
            }

            @Override
            public void onFailure(VlgErrorsEnum error) {
                System.out.println(job + " failed: " + error);
            }
        };
    }
}
