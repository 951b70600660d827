// Stand-in for the host runtime's class of the same name: only what the component calls.
package com.kabira.platform.switchconfig;

public class ConfigurationException extends Exception {

    public ConfigurationException(String message) {
        super(message);
    }
}
