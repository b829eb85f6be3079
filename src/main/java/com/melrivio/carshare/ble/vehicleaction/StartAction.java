/*
 * Runs a trip start over the BLE link: start sends a StartRequest, and each command the vubox
 * sends back goes through onCommandReceived until a StartResponse decides the outcome. Data
 * messages are echoed back in a DataRequest that carries the vubox id. A refused ack fails with
 * CODE_2006 and a refused start with CODE_2230. On success the callback gets either the Base64
 * signatures buffer or an empty string, depending on IS_FULL_TRIP_BLE.
 */
package com.melrivio.carshare.ble.vehicleaction;

import com.melrivio.carshare.ble.BluetoothConnector;
import com.melrivio.carshare.ble.action.ActionCallback;
import com.melrivio.carshare.ble.command.Command;
import com.melrivio.carshare.ble.model.VlgErrorsEnum;
import com.melrivio.carshare.ble.request.DataRequest;
import com.melrivio.carshare.ble.request.StartRequest;
import com.melrivio.carshare.ble.response.AckResponse;
import com.melrivio.carshare.ble.response.DataResponse;
import com.melrivio.carshare.ble.response.StartResponse;

/**
 * Starts the trip and waits for a StartResponse, relaying data messages back with the Vubox id
 * in between.
 */
public class StartAction extends VehicleAction {

    public StartAction(final ActionCallback<String> callback, final BluetoothConnector bluetooth) {
        super(ActionType.START, callback, bluetooth);
    }

    @Override
    public void start() {
        armTimeout();
        StartRequest command = new StartRequest();
        bluetooth.writeCommand(command);
    }

    @Override
    public void onCommandReceived(Command command) {
        // Commands of any other type match no branch and are ignored.
        if (command instanceof DataResponse) {
            // The data is relayed unchanged, and DataRequest puts the vubox id length and the id
            // in front of it.
            final DataRequest dataCommand = new DataRequest(((DataResponse) command).getData(),
                    bluetooth.getVuboxId());
            bluetooth.writeCommand(dataCommand);
        }
        else if (command instanceof AckResponse) {
            // A positive ack does not finish the action; it keeps waiting for the StartResponse.
            if (!((AckResponse) command).isSuccess()) {
                fail(VlgErrorsEnum.CODE_2006);
            }
        }
        else if (command instanceof StartResponse) {
            StartResponse startResponse = (StartResponse) command;
            if (startResponse.isSuccess()) {
                if (BluetoothConnector.IS_FULL_TRIP_BLE) {
                    bluetooth.addTripSignature(startResponse.getSigning());
                    // The signing is stored first, so the buffer includes it after any signatures
                    // received earlier in the connection.
                    succeed(bluetooth.getCurrentSessionReports().getSignaturesReportBuffer());
                }
                else {
                    callback.onSuccess("");
                    finish();
                }
            } else {
                // Every failed start gives CODE_2230, whatever errors the response lists.
                fail(VlgErrorsEnum.CODE_2230);
            }
        }
    }

}
