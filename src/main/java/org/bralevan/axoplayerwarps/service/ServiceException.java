/*
 * An unchecked exception that carries a message key and placeholder values for the caller to
 * render. The key also serves as the exception message.
 */
package org.bralevan.axoplayerwarps.service;

import java.util.Map;

public final class ServiceException extends RuntimeException {
    private final String messageKey;
    private final Map<String, String> placeholders;

    public ServiceException(String messageKey) {
        this(messageKey, Map.of());
    }

    public ServiceException(String messageKey, Map<String, String> placeholders) {
        super(messageKey);
        this.messageKey = messageKey;
        // Map.copyOf gives an unmodifiable copy and throws on null keys or values.
        this.placeholders = Map.copyOf(placeholders);
    }

    public String messageKey() {
        return messageKey;
    }

    public Map<String, String> placeholders() {
        return placeholders;
    }
}
