// Stand-in for the host runtime's class of the same name: only what the component calls.
package com.kabira.platform.component;

/**
 * A component's entry point: the host calls it when it starts and stops the component.
 */
public abstract class Notifier {

    protected void postConfigurationInitialize() {
    }

    protected void postConfigurationTerminate() {
    }
}
