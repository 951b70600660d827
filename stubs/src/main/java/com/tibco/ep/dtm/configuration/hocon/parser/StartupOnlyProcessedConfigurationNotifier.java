// Stand-in for the host runtime's class of the same name: only what the component and the stand-in
// node call.
package com.tibco.ep.dtm.configuration.hocon.parser;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.Version;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Receives the versions of one configuration type. Creating it registers it with the host under
 * that type; deleting it unregisters it.
 */
public abstract class StartupOnlyProcessedConfigurationNotifier extends ManagedObject {

    private static final java.util.Map<String, StartupOnlyProcessedConfigurationNotifier> NOTIFIERS =
            new ConcurrentHashMap<String, StartupOnlyProcessedConfigurationNotifier>();

    private final String typeName;

    protected StartupOnlyProcessedConfigurationNotifier(String typeName) {
        this.typeName = typeName;
        NOTIFIERS.put(typeName, this);
    }

    /**
     * The notifier registered for the configuration type, or null.
     */
    public static StartupOnlyProcessedConfigurationNotifier forType(String typeName) {
        return NOTIFIERS.get(typeName);
    }

    @Override
    protected void deleted() {
        NOTIFIERS.remove(typeName, this);
    }

    public void auditActivate(Version version) throws ConfigurationException {
    }

    public void auditReplace(Version deactivating, Version activating) throws ConfigurationException {
    }

    public void activated(Version version) {
    }

    public void deactivated(Version version) {
    }

    public void replaced(Version deactivated, Version activated) {
    }

    /**
     * The version's root object of the class, or null when the version has none.
     */
    public <T> T getInstanceFromVersion(Version version, Class<T> type) {
        for (Object root : version.roots) {
            if (type.isInstance(root)) {
                return type.cast(root);
            }
        }
        return null;
    }
}
