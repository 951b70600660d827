/*
 * Writes one JDBC data source as a "data-source" DOM element, with its name and the type "jdbc",
 * under a parent element supplied by the caller. The constructor fixes the name and the settings
 * object. generate reads JDBCDataSource fields directly and maps each one to a child element,
 * mostly "param" elements built by DOMUtils. Values that SDCrypto reports as encrypted go through
 * the enciphered DOMUtils helpers instead of being written as plain attributes or params.
 */
package com.tibco.ep.streambase.configuration.jdbcdatasource;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.DOMUtils;
import com.tibco.ep.security.crypto.SDCrypto;

import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class JDBCDataSourceConfigXMLGenerator
{
    private final String dataSourceName;
    private final JDBCDataSource dataSource;

    /**
     * Both arguments are checked for null here, before generate can be called.
     */
    public JDBCDataSourceConfigXMLGenerator(String dataSourceName, JDBCDataSource dataSource)
    {
        BasicUtils.assertNotNull("dataSourceName", dataSourceName);
        BasicUtils.assertNotNull("dataSource", dataSource);
        this.dataSourceName = dataSourceName;
        this.dataSource = dataSource;
    }

    /**
     * Each call builds a new element from the current field values.
     */
    public void generate(Document document, Element parentElt)
    {
        BasicUtils.assertNotNull("document", document);
        BasicUtils.assertNotNull("parentElt", parentElt);

        Element dataSourceElt = document.createElement("data-source");
        dataSourceElt.setAttribute("name", dataSourceName);
        dataSourceElt.setAttribute("type", "jdbc");

        // serverURL is mandatory in configuration, so it is tested without a null check; a plain
        // URL becomes a "uri" element with a "value" attribute.
        if (SDCrypto.isEncrypted(dataSource.serverURL))
        {
            dataSourceElt.appendChild(DOMUtils.createEncipheredElt(document, "uri",
                    null, dataSource.serverURL));
        }
        else
        {
            Element uriElt = document.createElement("uri");
            uriElt.setAttribute("value", dataSource.serverURL);
            dataSourceElt.appendChild(uriElt);
        }

        Element driverElt = document.createElement("driver");
        driverElt.setAttribute("value", dataSource.driverClassName);
        dataSourceElt.appendChild(driverElt);

        // User name and password are optional and produce no element when null, while an empty
        // string is still written.
        if (dataSource.userName != null)
        {
            if (SDCrypto.isEncrypted(dataSource.userName))
            {
                dataSourceElt.appendChild(DOMUtils.createEncipheredParam(document,
                        "user", dataSource.userName));
            }
            else
            {
                dataSourceElt.appendChild(DOMUtils.createParam(document,
                        "user", dataSource.userName));
            }
        }
        if (dataSource.password != null)
        {
            if (SDCrypto.isEncrypted(dataSource.password))
            {
                dataSourceElt.appendChild(DOMUtils.createEncipheredParam(document,
                        "password", dataSource.password));
            }
            else
            {
                dataSourceElt.appendChild(DOMUtils.createParam(document,
                        "password", dataSource.password));
            }
        }

        // These settings are written on every call, defaults included, for example fetch size 0
        // and operation timeout 15000.
        dataSourceElt.appendChild(DOMUtils.createParam(document,
                "jdbc-fetch-size", Integer.toString(dataSource.fetchSize)));
        dataSourceElt.appendChild(DOMUtils.createParam(document,
                "jdbc-max-column-size", Long.toString(dataSource.maxColumnSizeBytes)));
        dataSourceElt.appendChild(DOMUtils.createParam(document,
                "jdbc-timeout", Integer.toString(dataSource.operationTimeoutMilliseconds)));
        dataSourceElt.appendChild(DOMUtils.createParam(document,
                "jdbc-query-timeout", Integer.toString(dataSource.queryTimeoutMilliseconds)));
        dataSourceElt.appendChild(DOMUtils.createParam(document,
                "jdbc-connection-timeout", Integer.toString(dataSource.connectionTimeoutMilliseconds)));
        // List settings produce one param per entry under the same name; a null list writes
        // nothing.
        if (dataSource.retrySQLStateValues != null)
        {
            for (String v : dataSource.retrySQLStateValues)
            {
                dataSourceElt.appendChild(DOMUtils.createParam(document,
                        "jdbc-retry-sqlstate", v));
            }
        }
        // Batch size is written only when above 0, so the default of 0 produces no param, while
        // the batch timeout below is always written.
        if (dataSource.operationBatchSize > 0)
        {
            dataSourceElt.appendChild(DOMUtils.createParam(document,
                    "jdbc-batch-size", Integer.toString(dataSource.operationBatchSize)));
        }
        dataSourceElt.appendChild(DOMUtils.createParam(document,
                "jdbc-batch-timeout-ms", Integer.toString(dataSource.batchTimeoutMilliseconds)));
        // With the default reconnect list, this writes one param holding ".*".
        if (dataSource.reconnectRegexps != null)
        {
            for (String reconnectRegexp : dataSource.reconnectRegexps)
            {
                dataSourceElt.appendChild(DOMUtils.createParam(document,
                        "jdbc-reconnect-regexp", reconnectRegexp));
            }
        }
        if (dataSource.dontReconnectRegexps != null)
        {
            for (String dontReconnectRegexp : dataSource.dontReconnectRegexps)
            {
                dataSourceElt.appendChild(DOMUtils.createParam(document,
                        "jdbc-dont-reconnect-regexp", dontReconnectRegexp));
            }
        }
        dataSourceElt.appendChild(DOMUtils.createParam(document,
                "jdbc-reconnect-attempts", Integer.toString(dataSource.maxReconnectAttempts)));
        dataSourceElt.appendChild(DOMUtils.createParam(document,
                "jdbc-typecheck-reconnect-attempts", Integer.toString(dataSource.maxTypeCheckReconnectAttempts)));
        dataSourceElt.appendChild(DOMUtils.createParam(document,
                "jdbc-reconnect-sleep", Integer.toString(dataSource.reconnectSleepMilliseconds)));
        dataSourceElt.appendChild(DOMUtils.createParam(document,
                "jdbc-share-connection", Boolean.toString(dataSource.shareConnection)));
        dataSourceElt.appendChild(DOMUtils.createParam(document,
                "jdbc-use-connection-pool", Boolean.toString(dataSource.useConnectionPool)));
        dataSourceElt.appendChild(DOMUtils.createParam(document,
                "jdbc-max-pool-connections", Integer.toString(dataSource.maximumNumberOfConnections)));
        dataSourceElt.appendChild(DOMUtils.createParam(document,
                "jdbc-min-pool-connections", Integer.toString(dataSource.minimumNumberOfConnections)));
        dataSourceElt.appendChild(DOMUtils.createParam(document,
                "jdbc-initial-pool-connections", Integer.toString(dataSource.initialNumberOfConnections)));
        dataSourceElt.appendChild(DOMUtils.createParam(document,
                "jdbc-wait-pool-connection-ms", Integer.toString(dataSource.connectionWaitMilliseconds)));
        // The enum's toString gives its constant name, OPERATION or PARALLEL_REGION.
        dataSourceElt.appendChild(DOMUtils.createParam(document,
                "jdbc-transaction-boundary", dataSource.transactionBoundary.toString()));
        dataSourceElt.appendChild(DOMUtils.createParam(document,
                "jdbc-attempt-transaction-isolation", Boolean.toString(dataSource.attemptTransactionIsolation)));
        dataSourceElt.appendChild(DOMUtils.createParam(document,
                "jdbc-quote-strings", Boolean.toString(dataSource.quoteStrings)));
        // Zero values are built by hand with name, index and value attributes; index 2 with value
        // "0" gives a jdbc-zero-value param with index "2" and value "0".
        if (dataSource.zeroValues != null)
        {
            for (ZeroValue zv : dataSource.zeroValues)
            {
                Element param = document.createElement("param");
                param.setAttribute("name", "jdbc-zero-value");
                param.setAttribute("index", Integer.toString(zv.index));
                param.setAttribute("value", zv.value);
                dataSourceElt.appendChild(param);
            }
        }

        // Arguments are copied into a TreeMap so they are written in sorted key order, whatever
        // order the configuration map iterates in; keys "b" and "a" come out as a, then b. Each
        // key becomes the param name as it stands, and each value is cast to String.
        if (dataSource.additionalDriverArguments != null)
        {
            TreeMap<String, String> orderedMap = new TreeMap<String, String>();
            for (Map.Entry<String, Object> ent : dataSource.additionalDriverArguments.entrySet())
            {
                orderedMap.put(ent.getKey(), (String)ent.getValue());
            }

            for (Map.Entry<String, String> ent : orderedMap.entrySet())
            {
                String jdbcArgName = ent.getKey();
                String jdbcArgVal = ent.getValue();
                if (SDCrypto.isEncrypted(jdbcArgVal))
                {
                    dataSourceElt.appendChild(DOMUtils.createEncipheredParam(document,
                            jdbcArgName, jdbcArgVal));
                }
                else
                {
                    dataSourceElt.appendChild(DOMUtils.createParam(document, jdbcArgName, jdbcArgVal));
                }
            }
        }

        // Appending last means the parent never receives a half-built element if an earlier step
        // throws.
        parentElt.appendChild(dataSourceElt);
    }
}
