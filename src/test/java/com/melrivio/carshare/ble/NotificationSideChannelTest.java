/*
 * Checks the proxy that NotificationSideChannelStub.asInterface builds around a foreign binder.
 * Its notify, cancel and cancelAll calls must become transactions 1, 2 and 3, each headed by the
 * interface descriptor and sent with flag 1, IBinder.FLAG_ONEWAY, so no reply is awaited.
 * RemoteBinder decodes each parcel into a string in call order, so the whole exchange is compared
 * as one list.
 */
package com.melrivio.carshare.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Notification;
import android.os.Binder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationSideChannelTest {

    private static final String DESCRIPTOR = "android.support.v4.app.INotificationSideChannel";

    /** A binder from another process: it records each transaction as code, flags and fields. */
    private static class RemoteBinder extends Binder {
        final List<String> received = new ArrayList<>();

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Throws if the parcel does not begin with this interface token, so a proxy writing
            // another descriptor fails the test.
            data.enforceInterface(DESCRIPTOR);
            StringBuilder fields = new StringBuilder(code + "/" + flags + ":" + data.readString());
            if (code != 3) {
                fields.append(",").append(data.readInt()).append(",").append(data.readString());
            }
            // A 1 ahead of the notification marks it non-null, as AIDL writes parcelables; only
            // then is a Notification read back to get its ticker text.
            if (code == 1 && data.readInt() == 1) {
                fields.append(",").append(Notification.CREATOR.createFromParcel(data).tickerText);
            }
            received.add(fields.toString());
            return true;
        }
    }

    @Test
    public void theProxySendsNotifyCancelAndCancelAllToTheRemoteBinder() throws Exception {
        RemoteBinder remote = new RemoteBinder();
        // A plain Binder with no local interface attached makes asInterface wrap it in a proxy;
        // assertSame checks the proxy still hands back that binder.
        NotificationSideChannel channel = NotificationSideChannel.NotificationSideChannelStub.asInterface(remote);
        assertNotNull(channel);
        assertSame(remote, channel.asBinder());

        Notification notification = new Notification();
        notification.tickerText = "ticker";
        channel.notify("com.example", 7, "tag", notification);
        channel.cancel("com.example", 7, "tag");
        channel.cancelAll("com.example");

        List<String> expected = new ArrayList<>();
        expected.add("1/1:com.example,7,tag,ticker");
        expected.add("2/1:com.example,7,tag");
        expected.add("3/1:com.example");
        assertEquals(expected, remote.received);
    }
}
