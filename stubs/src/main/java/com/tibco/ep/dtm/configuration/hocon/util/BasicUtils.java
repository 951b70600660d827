// Stand-in for the host runtime's class of the same name: only what the component calls.
package com.tibco.ep.dtm.configuration.hocon.util;

public final class BasicUtils {

    private BasicUtils() {
    }

    public static void assertNotNull(String name, Object value) {
        if (value == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
    }
}
