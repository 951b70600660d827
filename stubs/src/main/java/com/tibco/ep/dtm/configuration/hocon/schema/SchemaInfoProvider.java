// Stand-in for the host runtime's interface of the same name: only what the component calls.
package com.tibco.ep.dtm.configuration.hocon.schema;

import java.util.Set;

/**
 * Names the classpath resources that hold a component's configuration schemas.
 */
public interface SchemaInfoProvider {

    Set<String> getSchemaResourcePaths();
}
