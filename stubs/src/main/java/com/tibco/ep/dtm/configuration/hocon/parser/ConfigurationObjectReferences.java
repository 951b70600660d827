// Stand-in for the host runtime's class of the same name: only what the component and the stand-in
// node call.
package com.tibco.ep.dtm.configuration.hocon.parser;

import java.text.MessageFormat;

/**
 * One registry entry: the configuration object that currently stands under a name.
 */
public class ConfigurationObjectReferences {

    public Configuration objectContents;

    ConfigurationObjectReferences(Configuration objectContents) {
        this.objectContents = objectContents;
    }

    /**
     * The configuration that owns the current contents, as "configuration (name, type, version)".
     */
    public String getOwningConfigDesc() {
        return MessageFormat.format("configuration ({0}, {1}, {2})",
                objectContents.groupId, objectContents.groupKind, objectContents.versionId);
    }
}
