/*
 * Runs the authentication handshake as a queued action. Start sends an auth-start request, and the
 * start response begins a keep-alive loop that resends an auth request with the session key every
 * 2 seconds. An auth response or a status frame ends the loop and settles the callback. The
 * keep-alive uses its own main-thread handler, apart from the base timeout handler, so each exit
 * path cancels it itself.
 */
package com.melrivio.carshare.ble.vehicleaction;

import android.os.Handler;
import android.os.Looper;

import com.melrivio.carshare.ble.BluetoothConnector;
import com.melrivio.carshare.ble.action.ActionCallback;
import com.melrivio.carshare.ble.command.Command;
import com.melrivio.carshare.ble.model.VlgErrorsEnum;
import com.melrivio.carshare.ble.request.AuthRequest;
import com.melrivio.carshare.ble.request.AuthStartRequest;
import com.melrivio.carshare.ble.response.AuthResponse;
import com.melrivio.carshare.ble.response.AuthStartResponse;
import com.melrivio.carshare.ble.response.VuboxStatusCommand;

public class AuthAction extends VehicleAction {

    public final String sessionKey;
    public final long validitySeconds;

    /**
     * validitySeconds is added to the current epoch seconds on every keep-alive write, so each
     * resent request carries a fresh expiry.
     */
    public AuthAction(final ActionCallback callback, final BluetoothConnector bluetooth, final String sessionKey, final long validitySeconds) {
        super(ActionType.AUTH, callback, bluetooth);
        this.sessionKey = sessionKey;
        this.validitySeconds = validitySeconds;
    }

    @Override
    public void start() {
        // Arms a 20-second timeout rather than calling armTimeout, which uses 15 seconds; expiry
        // still runs the base timeoutRunnable and fails with CODE_2002.
        handler.removeCallbacks(timeoutRunnable);
        active = true;
        handler.postDelayed(timeoutRunnable, 20000);
        AuthStartRequest authStartRequest = new AuthStartRequest();
        bluetooth.writeCommand(authStartRequest);
    }

    public final Handler keepAliveHandler = new Handler(Looper.getMainLooper());
    public final Runnable keepAliveRunnable = new Runnable() {
        @Override
        public void run() {
            // Example: at 1000 seconds since the epoch with validitySeconds 60, the request
            // carries 1060.
            final long validityTimestamp = System.currentTimeMillis() / 1000 + validitySeconds;
            AuthRequest authCommand = new AuthRequest(sessionKey, validityTimestamp);
            bluetooth.writeCommand(authCommand);
            // Reschedules itself, so one run repeats every 2000 ms until removeCallbacks is
            // called.
            keepAliveHandler.postDelayed(keepAliveRunnable, 2000);
        }
    };

    @Override
    public void abort() {
        // ActionQueue.reset calls abort, not fail, for an active auth action, so no callback
        // fires; finish never touches keepAliveHandler, hence the removal here.
        finish();
        keepAliveHandler.removeCallbacks(keepAliveRunnable);
    }

    @Override
    public void onCommandReceived(Command command) {

        if (command instanceof AuthStartResponse) {
            // Sends the first auth request at once; later sends come from the main-looper handler.
            keepAliveRunnable.run();
        }
        else if (command instanceof AuthResponse) {
            keepAliveHandler.removeCallbacks(keepAliveRunnable);
            if (((AuthResponse) command).isSuccess()) {
                succeed(null);
            }
            else {
                fail(VlgErrorsEnum.CODE_2005);
            }
        }
        else if (command instanceof VuboxStatusCommand) {
            // A status frame also counts as success and stops the keep-alive.
            keepAliveHandler.removeCallbacks(keepAliveRunnable);
            succeed(null);
        }
    }

}
