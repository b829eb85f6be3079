/*
 * Sends a list of direct commands in one request and maps the box's bulk response to a result,
 * relaying data frames and failing on negative acks as the single-command action does. It shares
 * the DIRECT_COMMAND type, so the queue holds at most one of the two variants at a time. On
 * failure the error list is checked in a fixed priority order, and the first matching error picks
 * the code.
 */
package com.melrivio.carshare.ble.vehicleaction;

import com.melrivio.carshare.ble.BluetoothConnector;
import com.melrivio.carshare.ble.action.ActionCallback;
import com.melrivio.carshare.ble.command.Command;
import com.melrivio.carshare.ble.error.ResponseErrors;
import com.melrivio.carshare.ble.model.VlgDirectCommandsBulkEnum;
import com.melrivio.carshare.ble.model.VlgErrorsEnum;
import com.melrivio.carshare.ble.request.DataRequest;
import com.melrivio.carshare.ble.request.DirectCommandBulkRequest;
import com.melrivio.carshare.ble.response.AckResponse;
import com.melrivio.carshare.ble.response.DataResponse;
import com.melrivio.carshare.ble.response.DirectCommandBulkResponse;

import java.util.List;

public class DirectCommandBulkAction extends VehicleAction {

    /**
     * Passed to the request as given, in the caller's order.
     */
    public final List<VlgDirectCommandsBulkEnum> commands;

    public DirectCommandBulkAction(final ActionCallback callback, final BluetoothConnector bluetooth, final List<VlgDirectCommandsBulkEnum> commands) {
        super(ActionType.DIRECT_COMMAND, callback, bluetooth);
        this.commands = commands;
    }

    @Override
    public void start() {
        armTimeout();
        // armTimeout above fails the action with CODE_2002 if no final response arrives within 15
        // seconds.
        final DirectCommandBulkRequest request = new DirectCommandBulkRequest(commands);
        bluetooth.writeCommand(request);
    }

    @Override
    public void onCommandReceived(final Command response) {
        if (response instanceof DirectCommandBulkResponse) {
            final DirectCommandBulkResponse directCommandBulkResponse = (DirectCommandBulkResponse) response;
            if (directCommandBulkResponse.isSuccess()) {
                succeed(null);
            }
            else {
                // Checked in order; for example, errors [DOORS_OPEN, APC_ON] give CODE_2301
                // because APC_ON is tested first.
                List<ResponseErrors.DirectCommandError> errors = directCommandBulkResponse.getErrors();
                VlgErrorsEnum responseCode;
                if (errors.contains(ResponseErrors.DirectCommandError.ERROR_DIRECT_COMMAND_APC_ON)) {
                    responseCode = VlgErrorsEnum.CODE_2301;
                } else if (errors.contains(ResponseErrors.DirectCommandError.ERROR_DIRECT_COMMAND_DOORS_OPEN)) {
                    responseCode = VlgErrorsEnum.CODE_2302;
                } else if (errors.contains(ResponseErrors.DirectCommandError.ERROR_DIRECT_COMMAND_WINDOWS_OPEN)) {
                    responseCode = VlgErrorsEnum.CODE_2303;
                } else if (errors.contains(ResponseErrors.DirectCommandError.ERROR_DIRECT_COMMAND_TOKEN_EXPIRED)) {
                    responseCode = VlgErrorsEnum.CODE_2304;
                } else if (errors.contains(ResponseErrors.DirectCommandError.ERROR_DIRECT_COMMAND_NOT_ENOUGH_RIGHTS)) {
                    responseCode = VlgErrorsEnum.CODE_2305;
                } else if (errors.contains(ResponseErrors.DirectCommandError.ERROR_DIRECT_COMMAND_OPERATION_NOT_PERMITTED)) {
                    responseCode = VlgErrorsEnum.CODE_2306;
                } else if (errors.contains(ResponseErrors.DirectCommandError.ERROR_DIRECT_COMMAND_NOT_SUPPORTED)) {
                    responseCode = VlgErrorsEnum.CODE_2307;
                } else {
                    // Covers an empty list and any errors not tested above, unlike the
                    // single-command action, which ignores an empty list.
                    responseCode = VlgErrorsEnum.CODE_2300;
                }
                fail(responseCode);
            }
        }
        else if (response instanceof DataResponse) {
            // Echoed back with the box id; the action stays active and its timeout keeps running.
            DataRequest commandData = new DataRequest(((DataResponse) response).getData(),
                    bluetooth.getVuboxId());
            bluetooth.writeCommand(commandData);
        }
        else if (response instanceof AckResponse) {
            if (((AckResponse) response).isSuccess()) {
                return;
            }
            // Reached only for a negative ack.
            fail(VlgErrorsEnum.CODE_2006);
        }
    }
}
