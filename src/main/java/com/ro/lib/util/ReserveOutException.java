package com.ro.lib.util;

/**
 * Unchecked exception of the library, made from a message or from a String.format pattern and its
 * arguments.
 */
public class ReserveOutException extends RuntimeException {

    public ReserveOutException(String message) {
        super(message);
    }

    /**
     * A lone string picks the constructor above, so its % signs stay literal.
     */
    public ReserveOutException(String format, Object... args) {
        super(String.format(format, args));
    }
}
