/*
 * Base for every queued vehicle-box action: subclasses send a request in start and read replies in
 * onCommandReceived, while this class holds the callback, the timeout and the exit path.
 * ActionQueue sets queue and registers the action with the dispatcher before start. Succeed, fail
 * and abort all end in finish, which lets the queue start the next action.
 */
package com.melrivio.carshare.ble.vehicleaction;

import android.os.Handler;
import android.os.Looper;

import com.melrivio.carshare.ble.BluetoothConnector;
import com.melrivio.carshare.ble.action.ActionCallback;
import com.melrivio.carshare.ble.command.Command;
import com.melrivio.carshare.ble.command.CommandDispatcher;
import com.melrivio.carshare.ble.model.VlgErrorsEnum;

public abstract class VehicleAction implements CommandDispatcher.CommandListener {

    public final ActionType type;
    public final BluetoothConnector bluetooth;

    public final ActionCallback callback;
    /**
     * Set by start or armTimeout; ActionQueue.processNext skips an action already active, and
     * reset only fails or aborts an active one.
     */
    public boolean active = false;
    public ActionListener queue;
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Posted on the main looper, so a timeout failure runs on the main thread.
     */
    public final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            fail(VlgErrorsEnum.CODE_2002);
        }
    };

    public interface ActionListener {
        void actionTerminated(VehicleAction action);
    }

    public void armTimeout() {
        // Removing first keeps just one pending timeout if start runs again.
        handler.removeCallbacks(timeoutRunnable);
        active = true;
        handler.postDelayed(timeoutRunnable, 15000);
    }

    public final void finish() {
        handler.removeCallbacks(timeoutRunnable);
        active = false;
        CommandDispatcher.getInstance().unregisterListenerForReceivedCommand(this);
        // Null when the action never went through the queue; finish then only cleans up locally.
        if (queue != null) queue.actionTerminated(this);

    }

    public VehicleAction(final ActionType type, final ActionCallback callback, final BluetoothConnector bluetooth) {
        this.type = type;
        this.callback = callback;
        this.bluetooth = bluetooth;
    }

    public void fail(VlgErrorsEnum errorCode) {
        // The callback runs before finish, so during it the action is still at the head of the
        // queue and registered.
        callback.onFailure(errorCode);
        finish();
    }

    public <T> void succeed(T t) {
        callback.onSuccess(t);
        finish();
    }

    public abstract void start();

    public void abort() {
        finish();
    }


    public enum ActionType {

        AUTH("Auth"),

        STATUS("Status"),

        SESSION_REPORT("Session_Report"),

        CANCEL("Cancel"),

        START("Start"),

        PAUSE("Pause"),

        RESUME("Resume"),

        END("End"),

        DIRECT_COMMAND("Direct_Command");

        public final String label;

        ActionType(String label) {
            this.label = label;
        }

        public String getName() {
            return label;
        }
    }

    public ActionType getActionType() {
        return type;
    }

    @Override
    public abstract void onCommandReceived(Command command);

}
