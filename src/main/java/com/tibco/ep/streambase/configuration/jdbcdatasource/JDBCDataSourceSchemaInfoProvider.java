/*
 * Reports the one schema resource path that describes the JDBC data source group configuration.
 */
package com.tibco.ep.streambase.configuration.jdbcdatasource;

import com.tibco.ep.dtm.configuration.hocon.schema.SchemaInfoProvider;

import java.util.HashSet;
import java.util.Set;

public class JDBCDataSourceSchemaInfoProvider implements SchemaInfoProvider {

    @Override
    public Set<String> getSchemaResourcePaths() {
        // A new set is built on each call, so a caller that changes it does not affect later
        // results.
        Set<String> paths = new HashSet<String>();
        paths.add("com/tibco/ep/streambase/configuration/jdbcdatasource/JDBCDataSourceGroup.schema");
        return paths;
    }
}
