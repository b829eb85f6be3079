package com.melrivio.carshare.ble;

import android.app.Notification;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface; the descriptor token, the transaction codes and the field order must match the
 * receiving side exactly.
 */
public interface NotificationSideChannel extends IInterface {
  abstract class NotificationSideChannelStub extends Binder implements NotificationSideChannel {
    /**
     * Returns the local object when the binder lives in this process, and a proxy otherwise.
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
      return new NotificationSideChannel.NotificationSideChannelStub.NotificationSideChannelProxy(
          binder);
    }

    public static NotificationSideChannel getDefaultImpl() {
      return NotificationSideChannel.NotificationSideChannelStub.NotificationSideChannelProxy
          .sDefaultImpl;
    }

    private static class NotificationSideChannelProxy implements NotificationSideChannel {
      public static NotificationSideChannel sDefaultImpl;
      private IBinder remote;

      NotificationSideChannelProxy(IBinder remote) {
        this.remote = remote;
      }

      @Override
      public void notify(String packageName, int id, String tag, Notification notification)
          throws RemoteException {
        // Parcels are pooled, so each is recycled in finally even when transact throws.
        Parcel obtain = Parcel.obtain();
        try {
          obtain.writeInterfaceToken("android.support.v4.app.INotificationSideChannel");
          obtain.writeString(packageName);
          obtain.writeInt(id);
          obtain.writeString(tag);
          // A leading 1 or 0 tells the receiver whether a Notification follows.
          if (notification != null) {
            obtain.writeInt(1);
            notification.writeToParcel(obtain, 0);
          } else {
            obtain.writeInt(0);
          }
          // Flag 1 is one-way: there is no reply parcel, and the call does not wait for the
          // remote. A false return falls back to the default implementation, if one is set.
          if (!this.remote.transact(1, obtain, null, 1)
              && NotificationSideChannel.NotificationSideChannelStub.getDefaultImpl() != null) {
            NotificationSideChannel.NotificationSideChannelStub.getDefaultImpl()
                .notify(packageName, id, tag, notification);
          }
        } finally {
          obtain.recycle();
        }
      }

      @Override
      public IBinder asBinder() {
        return this.remote;
      }

      @Override
      public void cancelAll(String packageName) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
          obtain.writeInterfaceToken("android.support.v4.app.INotificationSideChannel");
          obtain.writeString(packageName);
          // Code 3 is cancelAll, 2 is cancel and 1 is notify.
          if (!this.remote.transact(3, obtain, null, 1)
              && NotificationSideChannel.NotificationSideChannelStub.getDefaultImpl() != null) {
            NotificationSideChannel.NotificationSideChannelStub.getDefaultImpl()
                .cancelAll(packageName);
          }
        } finally {
          obtain.recycle();
        }
      }

      @Override
      public void cancel(String packageName, int id, String tag) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
          obtain.writeInterfaceToken("android.support.v4.app.INotificationSideChannel");
          obtain.writeString(packageName);
          obtain.writeInt(id);
          obtain.writeString(tag);
          if (!this.remote.transact(2, obtain, null, 1)
              && NotificationSideChannel.NotificationSideChannelStub.getDefaultImpl() != null) {
            NotificationSideChannel.NotificationSideChannelStub.getDefaultImpl()
                .cancel(packageName, id, tag);
          }
        } finally {
          obtain.recycle();
        }
      }
    }
  }

  void cancel(String packageName, int id, String tag) throws RemoteException;

  void cancelAll(String packageName) throws RemoteException;

  void notify(String packageName, int id, String tag, Notification notification)
      throws RemoteException;
}
