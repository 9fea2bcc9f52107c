/*
 * Helpers over the Codename One XML Element tree: they find elements by tag name, read and write
 * their text, build simple text elements and print a tree as indented markup. Tag names are
 * compared ignoring case. getElement searches all descendants, while the getChild methods look
 * only at direct children. An element's value is always taken from its first child when that child
 * is a text node; the typed getters parse that string and return null when the child or its text
 * is missing.
 */
package com.selnoto.util;

import com.codename1.xml.Element;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class XmlUtils {
    
    /**
     * Depth-first search in document order that returns the first non-text descendant whose tag
     * matches, without testing root itself. For example, in <a><b><c/></b><c/></a> a search for c
     * returns the one nested under b. name must be non-null once root has element children.
     */
    public static Element getElement(Element root, String name) {
        Element element = null;
        
        if (root != null && !root.isEmpty()) {
            Iterator<Element> children = root.iterator();
            while (children.hasNext()) {
                Element child = children.next();
                // Text nodes are skipped, so their content is never compared or descended into.
                if (!child.isTextElement()) {
                    if (name.equalsIgnoreCase(child.getTagName())) {
                        element = child;
                        break;
                    } else {
                        element = getElement(child, name);
                        if (element != null) {
                            break;
                        }
                    }
                }
            }
        }
        return element;
    }

    public static String getValue(Element root, String name) {
        String value = null;
        Element element = getElement(root, name);
        if (element != null) {
            // Only the first child counts, so <x><y/>text</x> yields null even though it contains
            // text.
            Element data = element.isEmpty() ? null : element.getChildAt(0);
            if (data != null &&  data.isTextElement()) {
                value = data.getText();
            }
        }
        return value;
    }

    public static String getValue(Element element) {
        String value = null;
        if (element != null) {
            Element data = element.isEmpty() ? null : element.getChildAt(0);
            if (data != null && data.isTextElement()) {
                value = data.getText();
            }
        }
        return value;
    }

    /**
     * Replaces existing text only: a match with no text child, such as <x/>, returns false and is
     * left unchanged rather than given a new text node.
     */
    public static boolean setValue(Element element, String name, String value) {
        if (name == null) {
            throw new NullPointerException("name == null");
        }
        if (value == null) {
            throw new NullPointerException("value == null");
        }
        boolean b = false;
        Element e = getElement(element, name);
        if (e != null) {
            Element data = e.isEmpty() ? null : e.getChildAt(0);
            if (data != null && data.isTextElement()) {
                data.setText(value);
                b = true;
            }
        }
        return b;
    }

    public static Element createElement(String name, String value) {
        if (name == null) {
            throw new NullPointerException("name == null");
        }
        if (value == null) {
            throw new NullPointerException("value == null");
        }

        Element element = new Element(name);
        // The second constructor argument marks this child as a text node holding value.
        element.addChild(new Element(value, true));
        return element;
    }


    /**
     * A null object is skipped, so that field is simply left out; root must be non-null whenever
     * object is not.
     */
    public static void addChildElement(Element root, String name, Object object) {
        if (object != null) {
            Element element = createElement(name, object.toString());
            root.addChild(element);
        }
    }

    public static Element getChildElement(Element root, String name) {
        Element element = null;
        if (root != null && !root.isEmpty()) {
            Iterator<Element> children = root.iterator();
            while (children.hasNext()) {
                Element child = children.next();
                // Unlike getElement, this does not filter out text children, and it never searches
                // grandchildren.
                if (name.equalsIgnoreCase(child.getTagName())) {
                    element = child;
                    break;
                }
            }
        }
        return element;
    }

    public static String getChildValue(Element root, String name) {
        String value = null;
        Element element = getChildElement(root, name);
        if (element != null) {
            Element data = element.isEmpty() ? null : element.getChildAt(0);
            if (data != null &&  data.isTextElement()) {
                value = data.getText();
            }
        }
        return value;
    }
    
    public static Float getChildFloat(Element root, String name) {
        Float f = null;
        String value = getChildValue(root, name);
        if (value != null) {
            // A non-numeric value throws NumberFormatException instead of returning null.
            f = Float.parseFloat(value);
        }
        return f;
    }

    public static Integer getChildInteger(Element root, String name) {
        Integer i = null;
        String value = getChildValue(root, name);
        if (value != null) {
            i = Integer.parseInt(value);
        }
        return i;
    }

    public static Long getChildLong(Element root, String name) {
        Long l = null;
        String value = getChildValue(root, name);
        if (value != null) {
            l = Long.parseLong(value);
        }
        return l;
    }

    public static Long getChildAmount(Element root, String name) {
        Long l = null;
        String value = getChildValue(root, name);
        if (value != null) {
            l = Formatter.parseAmount(value);
        }
        return l;
    }

    public static Boolean getChildBoolean(Element root, String name) {
        Boolean b = null;
        String value = getChildValue(root, name);
        if (value != null) {
            // Any text other than "true" (in any case) parses to false, e.g. "yes" gives false.
            b = Boolean.parseBoolean(value);
        }
        return b;
    }
    
    /**
     * Never returns null: a null or childless root yields an empty Vector.
     */
    public static Vector<Element> getChildElements(Element root, String name) {
        Vector<Element> elements = new Vector<Element>();
        
        if (root != null && !root.isEmpty()) {
            Iterator<Element> children = root.iterator();
            while (children.hasNext()) {
                Element child = children.next();
                if (name.equalsIgnoreCase(child.getTagName())) {
                    elements.add(child);
                }
            }
        }
        return elements;
    }
  
    public static Element removeChild(Element root, String name) {
        // Removes only the first matching direct child and returns it, or null if nothing matched.
        Element element = root.getFirstChildByTagName(name);
        if (element != null) {
            root.removeChildAt(root.getChildIndex(element));
        }
        return element;
    }    
    
    public static String toString(Element element) {
        return toString(element, "");
    }
    
    /**
     * Each nested element starts on a new line indented one more tab. The outermost element gets
     * no leading newline because its indent is empty. Attribute values are quoted; they and text
     * are appended as stored, with no escaping.
     */
    public static String toString(Element element, String indent){
        StringBuilder sb = new StringBuilder();
        if(!element.isTextElement()) {
            Hashtable attributes = element.getAttributes();
            String tagName = element.getTagName();
            // Turns false once any child is an element, which puts the closing tag on its own
            // line. For <a><b>x</b></a> the output is "<a>", newline, tab, "<b>x</b>", newline,
            // "</a>".
            boolean textOnly = true;
            if(!indent.isEmpty()) {
                sb.append("\n");
                sb.append(indent);
            }
            sb.append("<");
            sb.append(tagName);
            // Hashtable enumeration order is unspecified, so attributes may come out in a
            // different order than they were set.
            if(attributes != null) {
                Enumeration e=attributes.keys();
                while(e.hasMoreElements()) {
                    String attr = (String)e.nextElement();
                    String val = (String)attributes.get(attr);
                    sb.append(" ");
                    sb.append(attr);
                    sb.append("=\"");
                    sb.append(val);
                    sb.append("\"");
                }
            }
            sb.append(">");
            if(!element.isEmpty()) {
                Iterator<Element> iterator = element.iterator();
                while(iterator.hasNext()) {
                    Element e = iterator.next();
                    // Children are rendered one tab deeper, but text children ignore the indent
                    // and are appended inline.
                    sb.append(toString(e, indent + '\t'));
                    if(textOnly && !e.isTextElement()) {
                        textOnly = false;
                    }
                }
            }
            if(!textOnly) {
                sb.append("\n");
                sb.append(indent);
            }
            sb.append("</");
            sb.append(element.getTagName());
            sb.append(">");
        } else {
            // A text node contributes only its text, with no indent or newline.
            sb.append(element.getText());
        }
        
        return sb.toString();
    }    
    
}
