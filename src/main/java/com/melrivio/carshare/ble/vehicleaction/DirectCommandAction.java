/*
 * Sends one direct command to the vehicle box and completes when a direct-command response
 * arrives, echoing data frames back and failing on a negative ack. Its type is DIRECT_COMMAND, the
 * same as the bulk variant, so ActionQueue.perform rejects it with CODE_2003 while either one is
 * queued.
 */
package com.melrivio.carshare.ble.vehicleaction;

import com.melrivio.carshare.ble.BluetoothConnector;
import com.melrivio.carshare.ble.action.ActionCallback;
import com.melrivio.carshare.ble.command.Command;
import com.melrivio.carshare.ble.model.VlgDirectCommandsEnum;
import com.melrivio.carshare.ble.model.VlgErrorsEnum;
import com.melrivio.carshare.ble.request.DataRequest;
import com.melrivio.carshare.ble.request.DirectCommandRequest;
import com.melrivio.carshare.ble.response.AckResponse;
import com.melrivio.carshare.ble.response.DataResponse;
import com.melrivio.carshare.ble.response.DirectCommandResponse;

public class DirectCommandAction extends VehicleAction {

    public final VlgDirectCommandsEnum command;

    public DirectCommandAction(final ActionCallback callback, final BluetoothConnector bluetooth, final VlgDirectCommandsEnum command) {
        super(ActionType.DIRECT_COMMAND, callback, bluetooth);
        this.command = command;
    }

    @Override
    public void start() {
        armTimeout();
        final DirectCommandRequest request = new DirectCommandRequest(command);
        bluetooth.writeCommand(request);
    }

    @Override
    public void onCommandReceived(final Command response) {
        if (response instanceof DirectCommandResponse) {
            final DirectCommandResponse directCommandResponse = (DirectCommandResponse) response;
            if (directCommandResponse.isSuccess()) {
                succeed(null);
            }
            else {
                // A failed response with an empty error list is ignored, leaving the action open
                // until another response or the 15-second timeout.
                if (directCommandResponse.getErrors().isEmpty()) {
                    return;
                }
                fail(VlgErrorsEnum.CODE_2300);
            }
        }
        else if (response instanceof DataResponse) {
            // The data payload is returned with the box id; the action stays active.
            DataRequest commandData = new DataRequest(((DataResponse) response).getData(),
                    bluetooth.getVuboxId());
            bluetooth.writeCommand(commandData);
        }
        else if (response instanceof AckResponse) {
            // Positive acks only confirm delivery and leave the action running.
            if (((AckResponse) response).isSuccess()) {
                return;
            }
            fail(VlgErrorsEnum.CODE_2006);
        }
    }
}
