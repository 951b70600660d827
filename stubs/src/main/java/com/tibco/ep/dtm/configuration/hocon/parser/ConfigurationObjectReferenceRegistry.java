// Stand-in for the host runtime's class of the same name: only what the component and the stand-in
// node call.
package com.tibco.ep.dtm.configuration.hocon.parser;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Active configuration objects of one class, by name.
 */
public class ConfigurationObjectReferenceRegistry {

    private static final java.util.Map<Class<?>, ConfigurationObjectReferenceRegistry> REGISTRIES =
            new ConcurrentHashMap<Class<?>, ConfigurationObjectReferenceRegistry>();

    private final java.util.Map<String, ConfigurationObjectReferences> references =
            new ConcurrentHashMap<String, ConfigurationObjectReferences>();

    protected ConfigurationObjectReferenceRegistry(Class<? extends Configuration> type) {
        REGISTRIES.put(type, this);
    }

    /**
     * The registry of the class, or null when none has been created.
     */
    public static ConfigurationObjectReferenceRegistry forType(Class<? extends Configuration> type) {
        return REGISTRIES.get(type);
    }

    public ConfigurationObjectReferences getReferenceable(String name) {
        return references.get(name);
    }

    public void createReferenceable(String name, Configuration object) {
        references.put(name, new ConfigurationObjectReferences(object));
    }

    public void deleteReferenceable(String name) {
        references.remove(name);
    }
}
