// Stand-in for the host runtime's class of the same name: only what the component calls.
package com.tibco.ep.dtm.configuration.hocon.parser;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Base of the objects built from a configuration, holding the version that each came from.
 */
public abstract class Configuration {

    /**
     * Marks a field whose key a configuration must hold.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Mandatory {
    }

    public String groupId;
    public String groupKind;
    public String versionId;
}
