/*
 * Sends a cancel request to the vehicle box and settles the callback from its cancel response,
 * relaying any data frames the box pushes while the action is open. In full-trip mode the request
 * carries the trip report checksum, and success stores the returned signature and delivers the
 * trip report buffer; otherwise success delivers an empty string.
 */
package com.melrivio.carshare.ble.vehicleaction;

import com.melrivio.carshare.ble.BluetoothConnector;
import com.melrivio.carshare.ble.action.ActionCallback;
import com.melrivio.carshare.ble.command.Command;
import com.melrivio.carshare.ble.error.ResponseErrors;
import com.melrivio.carshare.ble.model.VlgErrorsEnum;
import com.melrivio.carshare.ble.request.CancelRequest;
import com.melrivio.carshare.ble.request.DataRequest;
import com.melrivio.carshare.ble.response.AckResponse;
import com.melrivio.carshare.ble.response.CancelResponse;
import com.melrivio.carshare.ble.response.DataResponse;

public class CancelAction extends VehicleAction {

    public CancelAction(final ActionCallback<String> callback, final BluetoothConnector bluetooth) {
        super(ActionType.CANCEL, callback, bluetooth);
    }

    @Override
    public void start() {
        armTimeout();
        CancelRequest command;
        if (BluetoothConnector.IS_FULL_TRIP_BLE) {
            // In full-trip mode the request includes the checksum of the locally held trip report.
            command = new CancelRequest(bluetooth.getCurrentSessionReports().getTripReportChecksum());
        } else {
            command = new CancelRequest();
        }
        bluetooth.writeCommand(command);
    }

    @Override
    public void onCommandReceived(Command command) {
        if (command instanceof DataResponse) {
            // Each data frame is echoed back with the box id and does not end the action; the
            // timeout keeps running.
            final DataRequest dataCommand = new DataRequest(((DataResponse) command).getData(),
                    bluetooth.getVuboxId());
            bluetooth.writeCommand(dataCommand);
        }
        else if (command instanceof AckResponse) {
            // A positive ack is ignored; only a negative ack ends the action, with CODE_2006.
            if (!((AckResponse) command).isSuccess()) {
                fail(VlgErrorsEnum.CODE_2006);
            }
        }
        else if (command instanceof CancelResponse) {
            CancelResponse cancelResponse = (CancelResponse) command;

            if (cancelResponse.isSuccess()) {
                if (BluetoothConnector.IS_FULL_TRIP_BLE) {
                    bluetooth.addTripSignature(cancelResponse.getSigning());
                    succeed(bluetooth.getCurrentSessionReports().getTRLReportBuffer());
                }
                else {
                    // Same effect as succeed(""): callback first, then finish, which removes the
                    // action from the queue.
                    callback.onSuccess("");
                    finish();
                }
            } else {
                // ERROR_TRL_CRC wins over any other error in the list; any other failure gives
                // CODE_2270.
                if (cancelResponse.getErrors().contains(ResponseErrors.EndError.ERROR_TRL_CRC)) {
                    fail(VlgErrorsEnum.CODE_2271);
                } else {
                    fail(VlgErrorsEnum.CODE_2270);
                }
            }

        }
    }

}
