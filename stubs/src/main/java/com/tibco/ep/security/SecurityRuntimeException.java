// Stand-in for the host runtime's class of the same name: only what the component calls.
package com.tibco.ep.security;

public class SecurityRuntimeException extends RuntimeException {

    public SecurityRuntimeException(String message) {
        super(message);
    }
}
