/*
 * Checks and applies JDBC data source configuration as configuration versions are activated,
 * deactivated or replaced. A version may hold one data source named by its group id, a group whose
 * map keys name member data sources, or both. Each method gathers these by name and hands each one
 * to a per-source method on JDBCDataSource. The audit methods run every check, join all messages
 * into one comma-separated string and throw a single ConfigurationException. The callback methods
 * then register, unregister or repoint registry entries, and replaced must sort names into the
 * same three sets that auditReplace validated.
 */
package com.tibco.ep.streambase.configuration.jdbcdatasource;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.parser.StartupOnlyProcessedConfigurationNotifier;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class ConfigurationNotifier extends StartupOnlyProcessedConfigurationNotifier
{
    public ConfigurationNotifier()
    {
        super(ConfigurationNotifier.class.getPackage().getName());
    }

    /**
     * Validates a first-time activation: every data source in the version must pass the activation
     * checks, which include a registry lookup for a name already in use.
     */
    @Override
    public void auditActivate(Version version) throws ConfigurationException
    {
        super.auditActivate(version);

        // A version need not contain either type; a null result means that type is absent, and its
        // checks are skipped.
        JDBCDataSource dataSource = getInstanceFromVersion(version, JDBCDataSource.class);
        JDBCDataSourceGroup dataSourceGroup = getInstanceFromVersion(version, JDBCDataSourceGroup.class);

        StringBuilder sb = new StringBuilder();

        // The lone data source is named by the group id, so a group member under the same key
        // would claim the same name twice; for group id "db1" and a group member "db1", this
        // message is added.
        if (dataSource != null && dataSourceGroup != null && dataSourceGroup.jdbcDataSources.get(version.groupId) != null)
        {
            sb.append(MessageFormat.format("configuration ({0}, {1}, {2}) contains a data source group member with name \"{3}\", which collides with a legacy data source in the same configuration, ", version.groupId, version.groupKindId, version.versionId, version.groupId));
        }

        if (dataSource != null)
        {
            try
            {
                // Errors are caught per source, so one bad source does not hide the messages of
                // the others.
                dataSource.runtimeValidateActivate(version.groupId);
            }
            catch (ConfigurationException e)
            {
                sb.append(MessageFormat.format("errors in data source \"{0}\": {1}, ", version.groupId, e.getMessage()));
            }
        }

        if (dataSourceGroup != null)
        {
            for (Entry<String, Object> ent : dataSourceGroup.jdbcDataSources.entrySet())
            {
                try
                {
                    ((JDBCDataSource)ent.getValue()).runtimeValidateActivate(ent.getKey());
                }
                catch (ConfigurationException e)
                {
                    sb.append(MessageFormat.format("errors in data source \"{0}\": {1}, ", ent.getKey(), e.getMessage()));
                }
            }
        }

        // Every message ends in ", ", so a length over 2 means at least one was appended; dropping
        // the last two characters removes the trailing separator, so "a, b, " becomes "a, b".
        if (sb.length() > 2)
        {
            sb.setLength(sb.length() - 2);
            throw new ConfigurationException(sb.toString());
        }
    }

    /**
     * Validates swapping one version for another by splitting data sources by name into three
     * sets: only in the old version (deactivate), only in the new one (activate), or in both
     * (replace). A replaced name skips the already-exists lookup, since the old version still
     * holds it in the registry, and the new object gets only commonValidate.
     */
    @Override
    public void auditReplace(Version deactivating, Version activating) throws ConfigurationException
    {
        super.auditReplace(deactivating, activating);
        
        // Collect the old data sources
        JDBCDataSource deactivatingDataSource = getInstanceFromVersion(deactivating, JDBCDataSource.class);
        JDBCDataSourceGroup deactivatingDataSourceGroup = getInstanceFromVersion(deactivating, JDBCDataSourceGroup.class);

        // Collect the new data sources
        JDBCDataSource activatingDataSource = getInstanceFromVersion(activating, JDBCDataSource.class);
        JDBCDataSourceGroup activatingDataSourceGroup = getInstanceFromVersion(activating, JDBCDataSourceGroup.class);
        
        StringBuilder sb = new StringBuilder();

        if (activatingDataSource != null && activatingDataSourceGroup != null && activatingDataSourceGroup.jdbcDataSources.get(activating.groupId) != null)
        {
            sb.append(MessageFormat.format("configuration ({0}, {1}, {2}) contains a data source group member with name \"{3}\", which collides with a legacy data source in the same configuration, ", activating.groupId, activating.groupKindId, activating.versionId, activating.groupId));
        }

        // Keys are data source names; the activate and replace maps hold the incoming objects, and
        // the deactivate map holds the outgoing ones.
        Map<String, JDBCDataSource> activatingDataSources = new HashMap<String, JDBCDataSource>();
        Map<String, JDBCDataSource> deactivatingDataSources = new HashMap<String, JDBCDataSource>();
        Map<String, JDBCDataSource> replacingDataSources = new HashMap<String, JDBCDataSource>();

        // The activating map must be complete before the outgoing side is sorted, because
        // membership in it decides between deactivate and replace.
        if (activatingDataSource != null)
        {
            activatingDataSources.put(activating.groupId, activatingDataSource);
        }
        if (activatingDataSourceGroup != null)
        {
            for (Entry<String, Object> ent : activatingDataSourceGroup.jdbcDataSources.entrySet())
            {
                activatingDataSources.put(ent.getKey(), (JDBCDataSource)ent.getValue());
            }
        }
        // A name found in both versions is moved out of the activating map, so it is treated as a
        // replacement instead. Example: old {A, B} and new {B, C} give deactivate {A}, activate
        // {C}, replace {B mapped to the new B}.
        if (deactivatingDataSource != null)
        {
            if (!activatingDataSources.containsKey(deactivating.groupId))
            {
                deactivatingDataSources.put(deactivating.groupId, deactivatingDataSource);
            }
            else
            {
                replacingDataSources.put(deactivating.groupId, activatingDataSources.remove(deactivating.groupId));
            }
        }
        if (deactivatingDataSourceGroup != null)
        {
            for (Entry<String, Object> ent : deactivatingDataSourceGroup.jdbcDataSources.entrySet())
            {
                if (!activatingDataSources.containsKey(ent.getKey()))
                {
                    deactivatingDataSources.put(ent.getKey(), (JDBCDataSource)ent.getValue());
                }
                else
                {
                    replacingDataSources.put(ent.getKey(), activatingDataSources.remove(ent.getKey()));
                }
            }
        }

        // runtimeValidateDeactivate has an empty body, so this loop never adds a message.
        for (Entry<String, JDBCDataSource> ent : deactivatingDataSources.entrySet())
        {
            try
            {
                ent.getValue().runtimeValidateDeactivate(ent.getKey());
            }
            catch (ConfigurationException e)
            {
                sb.append(MessageFormat.format("errors in data source \"{0}\": {1}, ", ent.getKey(), e.getMessage()));
            }
        }
        for (Entry<String, JDBCDataSource> ent : activatingDataSources.entrySet())
        {
            try
            {
                ent.getValue().runtimeValidateActivate(ent.getKey());
            }
            catch (ConfigurationException e)
            {
                sb.append(MessageFormat.format("errors in data source \"{0}\": {1}, ", ent.getKey(), e.getMessage()));
            }
        }
        for (Entry<String, JDBCDataSource> ent : replacingDataSources.entrySet())
        {
            try
            {
                ent.getValue().runtimeValidateReplace(ent.getKey());
            }
            catch (ConfigurationException e)
            {
                sb.append(MessageFormat.format("errors in data source \"{0}\": {1}, ", ent.getKey(), e.getMessage()));
            }
        }

        if (sb.length() > 2)
        {
            sb.setLength(sb.length() - 2);
            throw new ConfigurationException(sb.toString());
        }
    }

    /**
     * Registers each data source of the version under its name: the lone source under the group
     * id, and group members under their map keys.
     */
    @Override
    public void activated(Version version)
    {
        JDBCDataSource dataSource = getInstanceFromVersion(version, JDBCDataSource.class);
        if (dataSource != null)
        {
            dataSource.onActivate(version.groupId);
        }

        JDBCDataSourceGroup dataSourceGroup = getInstanceFromVersion(version, JDBCDataSourceGroup.class);
        if (dataSourceGroup != null)
        {
            for (Entry<String, Object> ent : dataSourceGroup.jdbcDataSources.entrySet())
            {
                ((JDBCDataSource)ent.getValue()).onActivate(ent.getKey());
            }
        }
    }

    /**
     * Removes from the registry the same names that activated registered for this version.
     */
    @Override
    public void deactivated(Version version)
    {
        JDBCDataSource dataSource = getInstanceFromVersion(version, JDBCDataSource.class);
        if (dataSource != null)
        {
            dataSource.onDeactivate(version.groupId);
        }

        JDBCDataSourceGroup dataSourceGroup = getInstanceFromVersion(version, JDBCDataSourceGroup.class);
        if (dataSourceGroup != null)
        {
            for (Entry<String, Object> ent : dataSourceGroup.jdbcDataSources.entrySet())
            {
                ((JDBCDataSource)ent.getValue()).onDeactivate(ent.getKey());
            }
        }
    }
    
    /**
     * Repeats the three-way split from auditReplace and then applies it: outgoing-only names are
     * unregistered, incoming-only names are registered, and names in both keep their registry
     * entry but point it at the new object. Any change to the split here must be matched in
     * auditReplace, or the applied changes would differ from the validated ones.
     */
    @Override
    public void replaced(Version deactivated, Version activated)
    {
        // Collect the old data sources
        JDBCDataSource deactivatingDataSource = getInstanceFromVersion(deactivated, JDBCDataSource.class);
        JDBCDataSourceGroup deactivatingDataSourceGroup = getInstanceFromVersion(deactivated, JDBCDataSourceGroup.class);

        // Collect the new data sources
        JDBCDataSource activatingDataSource = getInstanceFromVersion(activated, JDBCDataSource.class);
        JDBCDataSourceGroup activatingDataSourceGroup = getInstanceFromVersion(activated, JDBCDataSourceGroup.class);
        
        Map<String, JDBCDataSource> activatingDataSources = new HashMap<String, JDBCDataSource>();
        Map<String, JDBCDataSource> deactivatingDataSources = new HashMap<String, JDBCDataSource>();
        Map<String, JDBCDataSource> replacingDataSources = new HashMap<String, JDBCDataSource>();

        if (activatingDataSource != null)
        {
            activatingDataSources.put(activated.groupId, activatingDataSource);
        }
        if (activatingDataSourceGroup != null)
        {
            for (Entry<String, Object> ent : activatingDataSourceGroup.jdbcDataSources.entrySet())
            {
                activatingDataSources.put(ent.getKey(), (JDBCDataSource)ent.getValue());
            }
        }
        if (deactivatingDataSource != null)
        {
            if (!activatingDataSources.containsKey(deactivated.groupId))
            {
                deactivatingDataSources.put(deactivated.groupId, deactivatingDataSource);
            }
            else
            {
                replacingDataSources.put(deactivated.groupId, activatingDataSources.remove(deactivated.groupId));
            }
        }
        if (deactivatingDataSourceGroup != null)
        {
            for (Entry<String, Object> ent : deactivatingDataSourceGroup.jdbcDataSources.entrySet())
            {
                if (!activatingDataSources.containsKey(ent.getKey()))
                {
                    deactivatingDataSources.put(ent.getKey(), (JDBCDataSource)ent.getValue());
                }
                else
                {
                    replacingDataSources.put(ent.getKey(), activatingDataSources.remove(ent.getKey()));
                }
            }
        }

        for (Entry<String, JDBCDataSource> ent : deactivatingDataSources.entrySet())
        {
            ent.getValue().onDeactivate(ent.getKey());
        }
        for (Entry<String, JDBCDataSource> ent : activatingDataSources.entrySet())
        {
            ent.getValue().onActivate(ent.getKey());
        }
        for (Entry<String, JDBCDataSource> ent : replacingDataSources.entrySet())
        {
            ent.getValue().onReplace(ent.getKey());
        }
    }
}
