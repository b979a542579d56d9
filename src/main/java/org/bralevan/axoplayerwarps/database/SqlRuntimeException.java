/*
 * Unchecked exception carrying a message and cause, throwable from Supplier lambdas.
 */
package org.bralevan.axoplayerwarps.database;

public final class SqlRuntimeException extends RuntimeException {
    public SqlRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
