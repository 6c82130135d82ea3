package com.drarato.patientapp.exceptions;

/**
 * Custom exception class.
 *
 */
public class PortalException extends Exception {
    /**
     * Creates the exception with the given message.
     *
     * @param message that we want to print
     */
    public PortalException(final String message) {
        // Checked exception that carries only a message; no cause is attached.
        super(message);
    }

}
