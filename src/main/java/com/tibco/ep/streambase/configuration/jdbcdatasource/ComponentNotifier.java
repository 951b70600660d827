/*
 * Ties the data source configuration notifier's life to the component: one is created after
 * configuration initializes and deleted after configuration terminates.
 */
package com.tibco.ep.streambase.configuration.jdbcdatasource;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.component.Notifier;

public class ComponentNotifier extends Notifier
{

    private ConfigurationNotifier configurationNotifier;

    protected void postConfigurationInitialize()
    {
        configurationNotifier = new ConfigurationNotifier();
    }

    protected void postConfigurationTerminate()
    {
        ManagedObject.delete(configurationNotifier);
    }
}
