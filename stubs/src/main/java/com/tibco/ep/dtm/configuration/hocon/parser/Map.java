// Stand-in for the host runtime's class of the same name: only what the component calls.
package com.tibco.ep.dtm.configuration.hocon.parser;

import java.util.HashMap;

/**
 * A keyed map of a configuration; the type argument tells the parser what its values are.
 */
public class Map<T> extends HashMap<String, Object> {
}
