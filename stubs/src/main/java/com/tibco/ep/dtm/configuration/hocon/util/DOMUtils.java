// Stand-in for the host runtime's class of the same name: only what the component calls.
package com.tibco.ep.dtm.configuration.hocon.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the elements of the engine's configuration. An enciphered element holds the value as
 * given, still encrypted, and says so; the engine decrypts it.
 */
public final class DOMUtils {

    private DOMUtils() {
    }

    public static Element createParam(Document document, String name, String value) {
        Element param = document.createElement("param");
        param.setAttribute("name", name);
        param.setAttribute("value", value);
        return param;
    }

    public static Element createEncipheredParam(Document document, String name, String value) {
        return createEncipheredElt(document, "param", name, value);
    }

    /**
     * A null name writes no name attribute.
     */
    public static Element createEncipheredElt(Document document, String elementName, String name, String value) {
        Element element = document.createElement(elementName);
        if (name != null) {
            element.setAttribute("name", name);
        }
        element.setAttribute("value", value);
        element.setAttribute("enciphered", "true");
        return element;
    }
}
