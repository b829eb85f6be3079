/*
 * Callbacks through which the connector reports link status, vubox status and errors to
 * BluetoothMgr.
 */
package com.melrivio.carshare.ble;

import com.melrivio.carshare.ble.model.VlgErrorsEnum;
import com.melrivio.carshare.ble.model.VlgVuboxStatus;

public interface BluetoothStatusListener {
    void updateStatus(BluetoothMgr.BluetoothStatus status);

    void updateVuboxStatus(VlgVuboxStatus vuboxStatus);

    void triggerError(VlgErrorsEnum vee);
}
