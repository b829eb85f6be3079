/*
 * Requests the vehicle box status and succeeds with the status taken from the first status frame.
 * Other commands are ignored, so without one the 15-second timeout fails the action with
 * CODE_2002.
 */
package com.melrivio.carshare.ble.vehicleaction;

import com.melrivio.carshare.ble.BluetoothConnector;
import com.melrivio.carshare.ble.action.ActionCallback;
import com.melrivio.carshare.ble.command.Command;
import com.melrivio.carshare.ble.model.VlgVuboxStatus;
import com.melrivio.carshare.ble.request.StatusRequest;
import com.melrivio.carshare.ble.response.VuboxStatusCommand;

public class StatusAction extends VehicleAction {

    public StatusAction(final ActionCallback<VlgVuboxStatus> callback, final BluetoothConnector bluetooth) {
        super(ActionType.STATUS, callback, bluetooth);
    }

    @Override
    public void start() {
        armTimeout();
        StatusRequest command =  new StatusRequest();
        bluetooth.writeCommand(command);
    }

    @Override
    public void onCommandReceived(Command command) {
        if (command instanceof VuboxStatusCommand) {
            VuboxStatusCommand status = (VuboxStatusCommand) command;
            // The decoded status object becomes the callback result.
            succeed(status.getVuboxStatus());
        }
    }
}
