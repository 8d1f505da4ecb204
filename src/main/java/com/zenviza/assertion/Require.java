package com.zenviza.assertion;

/**
 * Argument assertions.
 */
public final class Require {

    /**
     * Holds only static checks, so it is never instantiated.
     */
    private Require() {
    }

    /**
     * Rejects a null value.
     *
     * @param value value to check
     * @throws IllegalArgumentException if the value is null
     */
    public static void nonNullValue(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("Value must not be null");
        }
    }
}
