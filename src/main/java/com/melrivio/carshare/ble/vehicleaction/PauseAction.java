/*
 * Pauses a trip: sends a pause request, relays data frames, fails on a negative ack and settles
 * from the pause response. Unlike end and cancel, the request has no checksum. On full-trip
 * success it stores the returned signature and delivers the signatures report buffer, not the trip
 * report buffer. Failures take the code of the first matching error in a fixed priority order.
 */
package com.melrivio.carshare.ble.vehicleaction;

import com.melrivio.carshare.ble.BluetoothConnector;
import com.melrivio.carshare.ble.action.ActionCallback;
import com.melrivio.carshare.ble.command.Command;
import com.melrivio.carshare.ble.error.ResponseErrors;
import com.melrivio.carshare.ble.model.VlgErrorsEnum;
import com.melrivio.carshare.ble.request.DataRequest;
import com.melrivio.carshare.ble.request.PauseRequest;
import com.melrivio.carshare.ble.response.AckResponse;
import com.melrivio.carshare.ble.response.DataResponse;
import com.melrivio.carshare.ble.response.PauseResponse;

import java.util.List;

public class PauseAction extends VehicleAction {

    public PauseAction(final ActionCallback<String> callback, final BluetoothConnector bluetooth) {
        super(ActionType.PAUSE, callback, bluetooth);
    }

    @Override
    public void start() {
        armTimeout();
        PauseRequest command = new PauseRequest();
        bluetooth.writeCommand(command);
    }

    @Override
    public void onCommandReceived(Command command) {
        if (command instanceof DataResponse) {
            // Echoed with the box id; the action stays open and its timeout keeps running.
            final DataRequest dataCommand = new DataRequest(((DataResponse) command).getData(),
                    bluetooth.getVuboxId());
            bluetooth.writeCommand(dataCommand);
        }
        else if (command instanceof AckResponse) {
            // Positive acks are ignored.
            if (!((AckResponse) command).isSuccess()) {
                fail(VlgErrorsEnum.CODE_2006);
            }
        }
        else if (command instanceof PauseResponse) {
            PauseResponse pauseResponse = (PauseResponse) command;
            if (pauseResponse.isSuccess()) {
                if (BluetoothConnector.IS_FULL_TRIP_BLE) {
                    bluetooth.addTripSignature(pauseResponse.getSigning());
                    // The signature is added before the buffer is read for the callback.
                    succeed(bluetooth.getCurrentSessionReports().getSignaturesReportBuffer());
                }
                else {
                    // Same effect as succeed(""), ending the action and letting the queue start
                    // the next one.
                    callback.onSuccess("");
                    finish();
                }
            } else {
                List<ResponseErrors.PauseError> error = pauseResponse.getErrors();
                VlgErrorsEnum responseCode;
                // Example: errors [P_NOT_ENGAGED, KEYMISSING] yield CODE_2253 because the key
                // check comes first.
                if (error.contains(ResponseErrors.PauseError.ERROR_APC_ON)) {
                    responseCode = VlgErrorsEnum.CODE_2252;
                } else if (error.contains(ResponseErrors.PauseError.ERROR_DOORS_OR_WINDOWS_OPEN)) {
                    responseCode = VlgErrorsEnum.CODE_2251;
                } else if (error.contains(ResponseErrors.PauseError.ERROR_KEYMISSING)) {
                    responseCode = VlgErrorsEnum.CODE_2253;
                } else if (error.contains(ResponseErrors.PauseError.ERROR_CARDMISSING)) {
                    // The card check precedes the P check, so CODE_2255 outranks CODE_2254 when
                    // both errors are present.
                    responseCode = VlgErrorsEnum.CODE_2255;
                } else if (error.contains(ResponseErrors.PauseError.ERROR_P_NOT_ENGAGED)) {
                    responseCode = VlgErrorsEnum.CODE_2254;
                } else {
                    // An empty list or unlisted errors fall back here.
                    responseCode = VlgErrorsEnum.CODE_2250;
                }
                fail(responseCode);
            }
        }
    }

}
