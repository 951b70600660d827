/*
 * Provides a single shared registry bound to the JDBCDataSource type, and callers reach it only
 * through getInstance.
 */
package com.tibco.ep.streambase.configuration.jdbcdatasource;

import com.tibco.ep.dtm.configuration.hocon.parser.ConfigurationObjectReferenceRegistry;

/**
 * {@link ConfigurationObjectReferenceRegistry} implementation which
 * is tied to the {@link JDBCDataSource} type.
 */
final class JDBCDataSourceRegistry extends ConfigurationObjectReferenceRegistry {

    /**
     * Created when the class initializes, so getInstance never returns null.
     */
    private static final JDBCDataSourceRegistry INSTANCE = new JDBCDataSourceRegistry();

    public static JDBCDataSourceRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Private so no other instances can be made.
     */
    private JDBCDataSourceRegistry() {
        super(JDBCDataSource.class);
    }
}
