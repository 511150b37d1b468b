/*
 * Unchecked exception carrying only a detail message, handed directly to RuntimeException.
 */
package com.lanrevo.sdk.crashlytics.lanrevo;

public class UninstallException extends RuntimeException {

    private static final long serialVersionUID = -8687131088157812075L;

    public UninstallException(String detailMessage) {
        super(detailMessage);
    }
}
