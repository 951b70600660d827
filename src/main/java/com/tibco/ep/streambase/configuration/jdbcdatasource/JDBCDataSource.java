/*
 * Holds one JDBC data source's settings, filled from configuration with the defaults shown,
 * together with the per-source steps that ConfigurationNotifier calls. runtimeValidateActivate
 * refuses a name that JDBCDataSourceRegistry already holds. Both it and runtimeValidateReplace run
 * commonValidate, which gathers every settings error into one exception. The on* methods then add,
 * remove or repoint this object's registry entry under the given name, and that registry is the
 * state shared with the notifier.
 */
package com.tibco.ep.streambase.configuration.jdbcdatasource;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.hocon.parser.ConfigurationObjectReferences;
import com.tibco.ep.dtm.configuration.hocon.parser.Map;
import com.tibco.ep.dtm.configuration.hocon.parser.StartupOnlyProcessedConfiguration;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.crypto.MasterSecretManager;

import java.text.MessageFormat;

/**
 * Configuration items for a JDBC data source.
 */
public final class JDBCDataSource extends StartupOnlyProcessedConfiguration
{
    /**
     * Must be set in configuration; it may be an encrypted value, which commonValidate checks.
     */
    @Configuration.Mandatory
    String serverURL;

    @Configuration.Mandatory
    String driverClassName;

    /**
     * Optional, so null means not set; both may be encrypted, and non-empty values are checked in
     * commonValidate.
     */
    String userName;
    String password;

    public enum TransactionBoundary
    {
        OPERATION,
        PARALLEL_REGION
    }

    int fetchSize = 0;
    int operationTimeoutMilliseconds = 15000;
    int queryTimeoutMilliseconds = 0;
    int connectionTimeoutMilliseconds = 0;

    long maxColumnSizeBytes = 2048;

    String retrySQLStateValues[] = null;

    /**
     * Has no initializer, so it starts at 0; only a value above 0 is written out as a batch size,
     * and a value above 0 rules out PARALLEL_REGION.
     */
    int operationBatchSize;
    int batchTimeoutMilliseconds = 60000;

    /**
     * Defaults to a single pattern that matches any text.
     */
    String[] reconnectRegexps = new String[]{".*"};
    String[] dontReconnectRegexps = null;

    int maxTypeCheckReconnectAttempts = 0;
    int maxReconnectAttempts = 0;
    int reconnectSleepMilliseconds = 500;

    boolean shareConnection = false;

    boolean useConnectionPool = false;

    /**
     * The three pool sizes are compared only when useConnectionPool is set and the maximum is
     * above 0.
     */
    int maximumNumberOfConnections = 0;
    int minimumNumberOfConnections = 0;
    int initialNumberOfConnections = 0;

    int connectionWaitMilliseconds = 10000;

    TransactionBoundary transactionBoundary = TransactionBoundary.OPERATION;

    boolean attemptTransactionIsolation = true;
    boolean quoteStrings = false;

    /**
     * Each entry carries an index and a value; null means there are none.
     */
    ZeroValue zeroValues[];

    /**
     * Values are cast to String by both commonValidate and the XML generator, and may be
     * encrypted.
     */
    Map<String> additionalDriverArguments;

    /**
     * Refuses a name that JDBCDataSourceRegistry already holds, naming the configuration that owns
     * it, before running the shared checks.
     */
    void runtimeValidateActivate(String dataSourceName) throws ConfigurationException
    {
        // Do a pre-emptive check to see whether a data source with that name already exists
        ConfigurationObjectReferences ref = JDBCDataSourceRegistry.getInstance().getReferenceable(dataSourceName);

        if (ref != null)
        {
            throw new ConfigurationException(MessageFormat.format("configuration ({0}, {1}, {2}) contains a data source with name \"{3}\", which already exists with the same name in {4}",
                    this.groupId, this.groupKind, this.versionId, dataSourceName, ref.getOwningConfigDesc()));
        }

        commonValidate();
    }

    void runtimeValidateReplace(String dataSourceName) throws ConfigurationException
    {
        commonValidate();
    }

    void runtimeValidateDeactivate(String dataSourceName) throws ConfigurationException
    {
    }

    /**
     * Collects every problem before throwing, so one exception lists all faults. Encrypted
     * settings are checked by calling decryptIfNeeded and discarding the result; only a
     * SecurityRuntimeException counts as an error.
     */
    void commonValidate() throws ConfigurationException
    {
        StringBuilder sb = new StringBuilder();

        if (serverURL != null && !serverURL.isEmpty())
        {
            try
            {
                MasterSecretManager.getInstance().decryptIfNeeded(serverURL);
            }
            catch (SecurityRuntimeException e)
            {
                sb.append("JDBC data source has a server URL that is improperly encrypted, ");
            }
        }
        if (userName != null && !userName.isEmpty())
        {
            try
            {
                MasterSecretManager.getInstance().decryptIfNeeded(userName);
            }
            catch (SecurityRuntimeException e)
            {
                sb.append("JDBC data source has a user name that is improperly encrypted, ");
            }
        }
        if (password != null && !password.isEmpty())
        {
            try
            {
                MasterSecretManager.getInstance().decryptIfNeeded(password);
            }
            catch (SecurityRuntimeException e)
            {
                sb.append("JDBC data source has a password that is improperly encrypted, ");
            }
        }
        if (additionalDriverArguments != null)
        {
            for (java.util.Map.Entry<String, Object> ent : additionalDriverArguments.entrySet())
            {
                try
                {
                    MasterSecretManager.getInstance().decryptIfNeeded((String)ent.getValue());
                }
                catch (SecurityRuntimeException e)
                {
                    sb.append(MessageFormat.format("JDBC data source additional driver argument \"{0}\" has a value that is improperly encrypted, ", ent.getKey()));
                }
            }
        }

        if (shareConnection && useConnectionPool)
        {
            sb.append("JDBC data source set both shareConnection and useConnectionPool to true, ");
        }

        // Example: with useConnectionPool true, maximum 5, minimum 6 and initial 3, only the
        // minimum error is added; with maximum 0, no size check runs.
        if (useConnectionPool && maximumNumberOfConnections > 0)
        {
            if (minimumNumberOfConnections > maximumNumberOfConnections)
            {
                sb.append("JDBC data source set minimumNumberOfConnections greater than maximumNumberOfConnections, ");
            }

            if (initialNumberOfConnections > maximumNumberOfConnections)
            {
                sb.append("JDBC data source set initialNumberOfConnections greater than maximumNumberOfConnections, ");
            }
        }

        if (transactionBoundary == JDBCDataSource.TransactionBoundary.PARALLEL_REGION)
        {
            if (!useConnectionPool)
            {
                sb.append("JDBC data source cannot set transactionBoundary to PARALLEL_REGION when useConnectionPool is false, ");
            }

            if (operationBatchSize > 0)
            {
                sb.append("JDBC data source cannot set transactionBoundary to PARALLEL_REGION when operationBatchSize is greater than 0, ");
            }
        }

        // Each message ends in ", ", which the two-character trim removes.
        if (sb.length() > 0)
        {
            sb.setLength(sb.length() - 2);
            throw new ConfigurationException(sb.toString());
        }
    }

    void onActivate(String dataSourceName)
    {
        JDBCDataSourceRegistry.getInstance().createReferenceable(dataSourceName, this);
    }

    void onDeactivate(String dataSourceName)
    {
        JDBCDataSourceRegistry.getInstance().deleteReferenceable(dataSourceName);
    }

    /**
     * Keeps the existing registry entry and only replaces its contents with this object. The name
     * must already be registered, and the assert checks this only when assertions are enabled.
     */
    void onReplace(String dataSourceName)
    {
        ConfigurationObjectReferences ref = JDBCDataSourceRegistry.getInstance().getReferenceable(dataSourceName);

        assert ref != null;
        ref.objectContents = this;
    }
}
