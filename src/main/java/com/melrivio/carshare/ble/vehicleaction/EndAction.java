/*
 * Ends a trip on the vehicle box: sends an end request, relays data frames, and maps the end
 * response to success or an error code. In full-trip mode the request includes the local trip
 * report checksum, and success records the returned signature and delivers the trip report buffer;
 * otherwise success delivers an empty string. Failure codes come from the first matching error in
 * a fixed priority list.
 */
package com.melrivio.carshare.ble.vehicleaction;

import com.melrivio.carshare.ble.BluetoothConnector;
import com.melrivio.carshare.ble.action.ActionCallback;
import com.melrivio.carshare.ble.command.Command;
import com.melrivio.carshare.ble.error.ResponseErrors;
import com.melrivio.carshare.ble.model.VlgErrorsEnum;
import com.melrivio.carshare.ble.request.DataRequest;
import com.melrivio.carshare.ble.request.EndRequest;
import com.melrivio.carshare.ble.response.AckResponse;
import com.melrivio.carshare.ble.response.DataResponse;
import com.melrivio.carshare.ble.response.EndResponse;

import java.util.List;

public class EndAction extends VehicleAction {

    public EndAction(final ActionCallback<String> callback, final BluetoothConnector bluetooth) {
        super(ActionType.END,callback, bluetooth);
    }

    @Override
    public void start() {
        armTimeout();
        EndRequest command;
        if (BluetoothConnector.IS_FULL_TRIP_BLE) {
            // The checksum comes from the same session reports the cancel request uses.
            command = new EndRequest(bluetooth.getCurrentSessionReports().getTripReportChecksum());
        } else {
            command = new EndRequest();
        }
        bluetooth.writeCommand(command);
    }

    @Override
    public void onCommandReceived(Command command) {
        if (command instanceof DataResponse) {
            // Data frames are answered with the payload plus the box id and do not end the action.
            final DataRequest dataCommand = new DataRequest(((DataResponse) command).getData(),
                    bluetooth.getVuboxId());
            bluetooth.writeCommand(dataCommand);
        }
        else if (command instanceof AckResponse) {
            // Only a negative ack ends the action here; positive acks are ignored.
            if (!((AckResponse) command).isSuccess()) {
                fail(VlgErrorsEnum.CODE_2006);
            }
        }
        else if (command instanceof EndResponse) {
            EndResponse endResponse = (EndResponse) command;
            if (endResponse.isSuccess()) {
                if (BluetoothConnector.IS_FULL_TRIP_BLE) {
                    // The signature is added to the connector before the trip report buffer is
                    // fetched for the callback.
                    bluetooth.addTripSignature(endResponse.getSigning());
                    succeed(bluetooth.getCurrentSessionReports().getTRLReportBuffer());
                }
                else {
                    // Equivalent to succeed(""): callback first, then finish releases the queue.
                    callback.onSuccess("");
                    finish();
                }
            } else {
                VlgErrorsEnum responseCode;
                List<ResponseErrors.EndError> error = endResponse.getErrors();
                // The order sets priority: with both ERROR_APC_ON and ERROR_TRL_CRC present,
                // CODE_2242 is reported.
                if (error.contains(ResponseErrors.EndError.ERROR_APC_ON)) {
                    responseCode = VlgErrorsEnum.CODE_2242;
                }
                else if (error.contains(ResponseErrors.EndError.ERROR_DOORS_OR_WINDOWS_OPEN)) {
                    responseCode = VlgErrorsEnum.CODE_2241;
                }
                else if (error.contains(ResponseErrors.EndError.ERROR_TAG_OUTOFZONE)) {
                    responseCode = VlgErrorsEnum.CODE_2247;
                }
                else if (error.contains(ResponseErrors.EndError.ERROR_KEYMISSING)) {
                    responseCode = VlgErrorsEnum.CODE_2243;
                }
                else if (error.contains(ResponseErrors.EndError.ERROR_P_NOT_ENGAGED) || error.contains(ResponseErrors.EndError.ERROR_REVERSE_GEAR_ENGAGED)) {
                    // Either gear error maps to the same code.
                    responseCode = VlgErrorsEnum.CODE_2244;
                }
                else if (error.contains(ResponseErrors.EndError.ERROR_OUT_OF_COM)) {
                    responseCode = VlgErrorsEnum.CODE_2245;
                }
                else if (error.contains(ResponseErrors.EndError.ERROR_TRL_CRC)) {
                    responseCode = VlgErrorsEnum.CODE_2246;
                }
                else {
                    // Used when the list is empty or holds only errors not tested above.
                    responseCode = VlgErrorsEnum.CODE_2240;
                }
                fail(responseCode);
            }
        }
    }

}
