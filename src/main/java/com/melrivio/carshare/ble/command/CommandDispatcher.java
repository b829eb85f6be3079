/*
 * Turns the frames the vubox notifies into typed responses and hands each to the listeners.
 * onFrameReceived feeds every frame to RawFrame.gather, which adds its payload to the shared
 * message buffer until the last frame. The complete message's clear first byte picks the response
 * class in buildResponse, and its body is decrypted with the key and vubox id kept by setupCrypto.
 * setupCrypto must therefore run before frames arrive. One instance is shared through getInstance,
 * so its buffer, crypto fields and listeners serve every caller.
 */
package com.melrivio.carshare.ble.command;

import com.melrivio.carshare.ble.frame.RawFrame;
import com.melrivio.carshare.ble.response.AckResponse;
import com.melrivio.carshare.ble.response.AuthResponse;
import com.melrivio.carshare.ble.response.AuthStartResponse;
import com.melrivio.carshare.ble.response.CancelResponse;
import com.melrivio.carshare.ble.response.DataResponse;
import com.melrivio.carshare.ble.response.DirectCommandBulkResponse;
import com.melrivio.carshare.ble.response.DirectCommandResponse;
import com.melrivio.carshare.ble.response.EndResponse;
import com.melrivio.carshare.ble.response.PauseResponse;
import com.melrivio.carshare.ble.response.ResumeResponse;
import com.melrivio.carshare.ble.response.SessionReportResponse;
import com.melrivio.carshare.ble.response.StartResponse;
import com.melrivio.carshare.ble.response.VuboxStatusCommand;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Gathers the frames the vubox notifies into messages, decrypts them and hands each response to
 * every registered listener.
 */
public class CommandDispatcher {

    /**
     * The single dispatcher, so the gathering buffer and the decryption key outlive any one
     * action.
     */
    private static final CommandDispatcher INSTANCE = new CommandDispatcher();

    /**
     * Copy-on-write, so registering or removing a listener from another thread does not race with
     * a dispatch in progress.
     */
    private final CopyOnWriteArrayList<CommandListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Holds the payloads of the message being gathered; RawFrame.gather resets it on a frame with
     * index 0 and again after handing back a complete message.
     */
    private final ByteArrayOutputStream message = new ByteArrayOutputStream();
    /**
     * Null until setupCrypto; used only to decrypt what is received, while requests are encrypted
     * with the copy kept by CryptoUtils.setupCrypto.
     */
    private String key = null;
    private String vuboxId = null;

    public interface CommandListener {
        void onCommandReceived(Command command);
    }

    public static CommandDispatcher getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the key and vubox id used to decrypt what is received.
     */
    public void setupCrypto(String key, String vuboxId) {
        this.key = key;
        this.vuboxId = vuboxId;
    }

    /**
     * addIfAbsent makes a second registration of the same listener a no-op, so it is still called
     * once per response.
     */
    public void registerListenerForReceivedCommand(CommandListener listener) {
        listeners.addIfAbsent(listener);
    }

    /**
     * Removing a listener that is not registered changes nothing.
     */
    public void unregisterListenerForReceivedCommand(CommandListener listener) {
        listeners.remove(listener);
    }

    /**
     * A first frame starts a new message; the last one completes it. A message that does not
     * decrypt, or whose id names no response, is dropped.
     */
    public void onFrameReceived(byte[] frameBytes) {
        // Null until the frame whose index plus one reaches the frame count: with a count of 2,
        // frame 0 gives null and frame 1 gives the whole message.
        byte[] bytes = RawFrame.gather(message, frameBytes);
        if (bytes == null) {
            return;
        }
        Command command;
        try {
            // The id is masked to 0..255 so that byte 0x80, which Java reads as -128, matches
            // AckResponse.ID; bodyOf decrypts only from ENCRYPTION_OFFSET on.
            command = buildResponse(bytes[0] & 0xFF, Command.bodyOf(bytes, key, vuboxId));
        } catch (GeneralSecurityException e) {
            // A body that does not decrypt is dropped without reaching any listener, so a waiting
            // action sees no response at all.
            return;
        }
        // An id buildResponse does not know gives null and reaches no listener.
        if (command == null) {
            return;
        }
        // The listeners are read from a snapshot, so one may unregister itself or register the
        // next action while it is called.
        for (CommandListener listener : listeners) {
            listener.onCommandReceived(command);
        }
    }

    /**
     * Maps each response id to its class; ids not listed, such as the request ids, give null.
     */
    private static Command buildResponse(int id, byte[] body) {
        switch (id) {
            case AckResponse.ID:
                return new AckResponse(body);
            case AuthStartResponse.ID:
                return new AuthStartResponse(body);
            case AuthResponse.ID:
                return new AuthResponse(body);
            case VuboxStatusCommand.ID:
                return new VuboxStatusCommand(body);
            case SessionReportResponse.ID:
                return new SessionReportResponse(body);
            case StartResponse.ID:
                return new StartResponse(body);
            case PauseResponse.ID:
                return new PauseResponse(body);
            case ResumeResponse.ID:
                return new ResumeResponse(body);
            case EndResponse.ID:
                return new EndResponse(body);
            case CancelResponse.ID:
                return new CancelResponse(body);
            case DirectCommandResponse.ID:
                return new DirectCommandResponse(body);
            case DirectCommandBulkResponse.ID:
                return new DirectCommandBulkResponse(body);
            case DataResponse.ID:
                return new DataResponse(body);
            default:
                return null;
        }
    }
}
