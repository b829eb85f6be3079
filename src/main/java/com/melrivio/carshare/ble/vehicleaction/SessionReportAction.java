/*
 * Fetches the trip report from the vehicle box. It sends a session report request, echoes data
 * frames and fails on a negative ack. On the session report response it stores the lite trip
 * report on the connector, then succeeds with no value.
 */
package com.melrivio.carshare.ble.vehicleaction;

import com.melrivio.carshare.ble.BluetoothConnector;
import com.melrivio.carshare.ble.action.ActionCallback;
import com.melrivio.carshare.ble.command.Command;
import com.melrivio.carshare.ble.model.VlgErrorsEnum;
import com.melrivio.carshare.ble.request.DataRequest;
import com.melrivio.carshare.ble.request.SessionReportRequest;
import com.melrivio.carshare.ble.response.AckResponse;
import com.melrivio.carshare.ble.response.DataResponse;
import com.melrivio.carshare.ble.response.SessionReportResponse;

public class SessionReportAction extends VehicleAction {

    public SessionReportAction(final ActionCallback<Void> callback, final BluetoothConnector bluetooth) {
        super(ActionType.SESSION_REPORT, callback, bluetooth);
    }

    @Override
    public void start() {
        armTimeout();
        SessionReportRequest command = new SessionReportRequest();
        bluetooth.writeCommand(command);
    }

    @Override
    public void onCommandReceived(Command command) {
        if (command instanceof DataResponse) {
            // Data frames are answered with the payload and box id; the action stays open.
            final DataRequest dataCommand = new DataRequest(((DataResponse) command).getData(),
                    bluetooth.getVuboxId());
            bluetooth.writeCommand(dataCommand);
        }
        else if (command instanceof AckResponse) {
            if (!((AckResponse) command).isSuccess()) {
                fail(VlgErrorsEnum.CODE_2006);
            }
        }
        else if (command instanceof SessionReportResponse) {
            SessionReportResponse sessionReportCommand = (SessionReportResponse) command;
            // The report is stored before succeed, so the connector holds it by the time the Void
            // callback runs and the next queued action starts.
            byte[] tripReport = sessionReportCommand.getTripReportLite();
            bluetooth.updateTripReport(tripReport);
            // No result is passed to the callback.
            succeed(null);
        }
    }

}
