package com.selnoto.host.mercury;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Look-ups in the TStream / RStream documents (org.w3c.dom), matching tag names the way
 * com.selnoto.util.XmlUtils does for Codename One elements: depth-first, in document order,
 * ignoring case, never comparing the root itself.
 */
public class XmlUtils {

    /**
     * The first element below root whose tag name equals name, ignoring case; null when there is
     * none or root is null.
     */
    public static Element getElement(Element root, String name) {
        if (root == null) {
            return null;
        }
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) child;
                if (name.equalsIgnoreCase(element.getTagName())) {
                    return element;
                }
                element = getElement(element, name);
                if (element != null) {
                    return element;
                }
            }
        }
        return null;
    }

    /**
     * The text of the first matching element, or null when there is no such element. An element
     * with no text gives "".
     */
    public static String getValue(Element root, String name) {
        Element element = getElement(root, name);
        return element == null ? null : element.getTextContent();
    }

    /**
     * Replaces the text of the first matching element. Nothing is created when no element
     * matches; the result tells whether one was found.
     */
    public static boolean setValue(Element root, String name, String value) {
        Element element = getElement(root, name);
        if (element != null) {
            element.setTextContent(value);
        }
        return element != null;
    }
}
