/*
 * Configuration entry that pairs a mandatory integer index with a mandatory string value.
 */
package com.tibco.ep.streambase.configuration.jdbcdatasource;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

public final class ZeroValue extends Configuration {
    @Mandatory
    int index;
    @Mandatory
    String value;
}
