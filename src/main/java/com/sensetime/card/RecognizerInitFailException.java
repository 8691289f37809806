/*
 * Checked exception for a recognizer that could not start, carrying only a message.
 */
package com.sensetime.card;

/**
 * Thrown by a recognizer that cannot start: no model, or the engine refused it.
 */
public class RecognizerInitFailException extends Exception {

    public RecognizerInitFailException(String message) {
        super(message);
    }
}
