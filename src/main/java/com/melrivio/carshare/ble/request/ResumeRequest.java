/*
 * Builds the resume request: id 0x07 and an empty body, which AES padding still turns into one
 * block.
 */
package com.melrivio.carshare.ble.request;

import com.melrivio.carshare.ble.command.CommandRequest;

/**
 * Resumes the paused trip.
 */
public class ResumeRequest extends CommandRequest {

    public static final int ID = 0x07;

    public ResumeRequest() {
        super(ID, new byte[0]);
    }
}
