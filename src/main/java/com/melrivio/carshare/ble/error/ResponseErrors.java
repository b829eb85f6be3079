package com.melrivio.carshare.ble.error;

import java.util.ArrayList;
import java.util.List;

/**
 * Errors that the vubox reports when it refuses a command. Constant i is bit i of the response's
 * error byte.
 */
public final class ResponseErrors {

    public enum EndError {
        ERROR_APC_ON,
        ERROR_DOORS_OR_WINDOWS_OPEN,
        ERROR_TAG_OUTOFZONE,
        ERROR_KEYMISSING,
        ERROR_P_NOT_ENGAGED,
        ERROR_REVERSE_GEAR_ENGAGED,
        ERROR_OUT_OF_COM,
        ERROR_TRL_CRC
    }

    public enum PauseError {
        ERROR_APC_ON,
        ERROR_DOORS_OR_WINDOWS_OPEN,
        ERROR_KEYMISSING,
        ERROR_CARDMISSING,
        ERROR_P_NOT_ENGAGED
    }

    public enum DirectCommandError {
        ERROR_DIRECT_COMMAND_APC_ON,
        ERROR_DIRECT_COMMAND_DOORS_OPEN,
        ERROR_DIRECT_COMMAND_WINDOWS_OPEN,
        ERROR_DIRECT_COMMAND_TOKEN_EXPIRED,
        ERROR_DIRECT_COMMAND_NOT_ENOUGH_RIGHTS,
        ERROR_DIRECT_COMMAND_OPERATION_NOT_PERMITTED,
        ERROR_DIRECT_COMMAND_NOT_SUPPORTED
    }

    private ResponseErrors() {
    }

    /**
     * The constants of type whose bit is set in errorByte, in declaration order.
     */
    public static <E extends Enum<E>> List<E> fromErrorByte(Class<E> type, int errorByte) {
        List<E> errors = new ArrayList<>();
        for (E error : type.getEnumConstants()) {
            if ((errorByte >> error.ordinal() & 1) == 1) {
                errors.add(error);
            }
        }
        return errors;
    }
}
