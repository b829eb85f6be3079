package com.melrivio.carshare.ble.action;

import com.melrivio.carshare.ble.model.VlgErrorsEnum;

/**
 * Receives the outcome of one vehicle action: its result, or the error that ended it.
 */
public interface ActionCallback<T> {
    void onSuccess(T result);

    void onFailure(VlgErrorsEnum error);
}
