package com.melrivio.carshare.ble.vehicleaction;

import com.melrivio.carshare.ble.BluetoothMgr;
import com.melrivio.carshare.ble.command.CommandDispatcher;
import com.melrivio.carshare.ble.model.VlgErrorsEnum;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs vehicle actions one at a time, in the order they were queued. Only the head of the list is
 * ever started, and each action reports back through actionTerminated when it ends.
 */
public class ActionQueue implements VehicleAction.ActionListener {

    /**
     * A copy-on-write list, so perform can iterate it while actionTerminated removes entries.
     */
    public final List<VehicleAction> queue = new CopyOnWriteArrayList<>();

    public static final ActionQueue INSTANCE = new ActionQueue();

    /**
     * Starts the head action unless it is already running. Calling this again while the head is
     * active does nothing.
     */
    public final void processNext() {
        if (queue.isEmpty()) return;
        // Get the first command in the queue
        VehicleAction action = queue.get(0);
        //Check if the command is already under process
        if (!action.active) {
            // The action must be registered before start() writes its request, so that no early
            // response is missed.
            CommandDispatcher.getInstance().registerListenerForReceivedCommand(action);
            //Bind the action to this queue so it reports back when it terminates
            action.queue = this;
            //Executing the first action command in the queue
            action.start();
        }
    }

    /**
     * Drops every queued action. Only the head gets a callback; the rest are discarded silently.
     */
    public void reset() {
        if (queue.isEmpty()) return;

        // The head is removed before abort/fail. That way finish() finds an empty queue and
        // processNext starts nothing.
        VehicleAction action = queue.remove(0);
        queue.clear();

        if (action.active) {
            // An active AUTH action ends without a callback. Any other active action fails with
            // CODE_2008.
            if (action.getActionType() == VehicleAction.ActionType.AUTH) {
                action.abort();
            } else {
                action.fail(VlgErrorsEnum.CODE_2008);
            }
        }
    }

    public static ActionQueue getInstance() {
        return INSTANCE;
    }

    @Override
    public void actionTerminated(VehicleAction action) {
        queue.remove(action);
        //Ex: Executes the second command after the first one has terminated
        processNext();
    }

    /**
     * Method that queues a VehicleAction to be processed
     *
     * @param action the action to queue
     */
    public void perform(final VehicleAction action) {
        if ((action.getActionType() == VehicleAction.ActionType.AUTH && BluetoothMgr.getInstance().getCurrentStatus() == BluetoothMgr.BluetoothStatus.CONNECTED) || BluetoothMgr.getInstance().isLinkedToVubox()) {
            // If an action of the same type is already on the queue, fail the new one.
            for (VehicleAction vehicleAction : queue) {
                // Only one action per ActionType may be queued. DirectCommandAction and
                // DirectCommandBulkAction share DIRECT_COMMAND, so they also exclude each other.
                if (vehicleAction.getActionType() == action.getActionType()) {
                    action.fail(VlgErrorsEnum.CODE_2003);
                    return;
                }
            }
            queue.add(action);
            processNext();
        } else {
            action.fail(VlgErrorsEnum.CODE_2004);
        }
    }

}
