// Stand-in for the host runtime's class of the same name: only what the component calls.
package com.kabira.platform;

/**
 * An object whose life the host manages. Deleting it runs its {@link #deleted()} hook.
 */
public class ManagedObject {

    public static void delete(Object object) {
        ((ManagedObject) object).deleted();
    }

    /**
     * Called once when the object is deleted; subclasses release what they hold with the host.
     */
    protected void deleted() {
    }
}
