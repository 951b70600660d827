/*
 * Holds a group of JDBC data sources read as startup-only configuration, kept in a Map of
 * JDBCDataSource entries.
 */
package com.tibco.ep.streambase.configuration.jdbcdatasource;

import com.tibco.ep.dtm.configuration.hocon.parser.Map;
import com.tibco.ep.dtm.configuration.hocon.parser.StartupOnlyProcessedConfiguration;

public final class JDBCDataSourceGroup extends StartupOnlyProcessedConfiguration {
	public Map<JDBCDataSource> jdbcDataSources;
}
