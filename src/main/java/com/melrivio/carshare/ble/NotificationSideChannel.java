/*
 * Defines a binder interface for posting and cancelling notifications in another process.
 * asInterface turns an IBinder into a NotificationSideChannel: it returns the local object for a
 * binder in the same process, or else a proxy. The proxy writes each call's arguments into a
 * Parcel under one interface token. It then sends them as a one-way transaction with code 1 for
 * notify, 2 for cancel and 3 for cancelAll.
 */
package com.melrivio.carshare.ble;

import android.app.Notification;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface NotificationSideChannel extends IInterface {
  abstract class NotificationSideChannelStub extends Binder implements NotificationSideChannel {
    /**
     * A null binder gives null; queryLocalInterface returns the object itself when the binder
     * lives in this process under this descriptor, which avoids parceling.
     */
    public static NotificationSideChannel asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      }
      IInterface iInterface =
          binder.queryLocalInterface("android.support.v4.app.INotificationSideChannel");
      if (iInterface != null && iInterface instanceof NotificationSideChannel) {
        return (NotificationSideChannel) iInterface;
      }
      return new NotificationSideChannelProxy(binder);
    }

    /**
     * Returns the fallback held in the proxy's static field; it is null until something assigns
     * it.
     */
    public static NotificationSideChannel getDefaultImpl() {
      return NotificationSideChannelProxy.sDefaultImpl;
    }

    private static class NotificationSideChannelProxy implements NotificationSideChannel {
      /**
       * One static field shared by all proxies.
       */
      public static NotificationSideChannel sDefaultImpl;
      private IBinder remote;

      NotificationSideChannelProxy(IBinder remote) {
        this.remote = remote;
      }

      @Override
      public void notify(String packageName, int id, String tag, Notification notification)
          throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          // The token is written first so the receiver can check the descriptor; the rest must be
          // read back in the same order of string, int, string and presence flag.
          data.writeInterfaceToken("android.support.v4.app.INotificationSideChannel");
          data.writeString(packageName);
          data.writeInt(id);
          data.writeString(tag);
          if (notification != null) {
            // A presence flag of 1 or 0 lets the receiver tell a missing notification from one
            // that was sent.
            data.writeInt(1);
            notification.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          // FLAG_ONEWAY: there is no reply parcel, and the call does not wait for the
          // remote. A false return falls back to the default implementation, if one is set.
          if (!this.remote.transact(1, data, null, IBinder.FLAG_ONEWAY)
              && getDefaultImpl() != null) {
            getDefaultImpl().notify(packageName, id, tag, notification);
          }
        } finally {
          // Recycling in finally returns the parcel to the pool even if transact throws.
          data.recycle();
        }
      }

      @Override
      public IBinder asBinder() {
        return this.remote;
      }

      @Override
      public void cancelAll(String packageName) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken("android.support.v4.app.INotificationSideChannel");
          data.writeString(packageName);
          // Transaction code 3 carries only the package name after the token.
          if (!this.remote.transact(3, data, null, IBinder.FLAG_ONEWAY)
              && getDefaultImpl() != null) {
            getDefaultImpl().cancelAll(packageName);
          }
        } finally {
          data.recycle();
        }
      }

      @Override
      public void cancel(String packageName, int id, String tag) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken("android.support.v4.app.INotificationSideChannel");
          data.writeString(packageName);
          data.writeInt(id);
          data.writeString(tag);
          // Code 2 uses the same layout as notify, without the flag and the notification.
          if (!this.remote.transact(2, data, null, IBinder.FLAG_ONEWAY)
              && getDefaultImpl() != null) {
            getDefaultImpl().cancel(packageName, id, tag);
          }
        } finally {
          data.recycle();
        }
      }
    }
  }

  /**
   * Each method may throw RemoteException when the binder call fails.
   */
  void cancel(String packageName, int id, String tag) throws RemoteException;

  void cancelAll(String packageName) throws RemoteException;

  void notify(String packageName, int id, String tag, Notification notification)
      throws RemoteException;
}
