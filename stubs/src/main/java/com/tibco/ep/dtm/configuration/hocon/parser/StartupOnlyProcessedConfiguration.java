// Stand-in for the host runtime's class of the same name: only what the component calls.
package com.tibco.ep.dtm.configuration.hocon.parser;

public abstract class StartupOnlyProcessedConfiguration extends Configuration {
}
