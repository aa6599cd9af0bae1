/*
 * Helpers for reading parsed XML DOM trees: attribute values with defaults, descent along a path
 * of child tag names, case-insensitive child lookup with an optional namespace filter, trimmed
 * text content, and creation of a DocumentBuilder. The getByPath overloads all funnel into the
 * recursive four-argument form. That form follows the first matching child for each name and, when
 * the path breaks, throws or returns null depending on whether a message is given.
 */
package com.evbetia.player.util;

import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DOMUtil {

    /**
     * A null node or a missing attribute yields an empty string.
     */
    public static String getAttribute(Node node, String name) {
        return getAttribute(node, name, "");
    }

    public static String getAttribute(Node node, String name, String defaultValue) {
        if (node != null) {
            Node namedItem = node.getAttributes().getNamedItem(name);
            if (namedItem != null) {
                String val = namedItem.getTextContent();
                if (val != null) {
                    return val;
                }
            }
        }
        return defaultValue;
    }

    /**
     * Throws when the path cannot be followed.
     */
    public static Element getByPath(Node node, String... path) {
        return getByPath("element not found", node, path);
    }

    public static Element getByPath(boolean throwsIfNotFound, Node node, String... path) {
        return getByPath(node, path, 0, throwsIfNotFound ? "element not found" : null);
    }

    public static Element getByPath(String throwsMessageIfNotFound, Node node, String... path) {
        return getByPath(node, path, 0, throwsMessageIfNotFound);
    }

    /**
     * Each step takes the first child matching the next name, and a missing child ends the descent
     * with null. At the end, an Element is returned, including the start node itself for an empty
     * path. The message acts only as a flag: the exception text is fixed plus the path, e.g. ["a",
     * "b"] gives "element not found [a. b]".
     */
    public static Element getByPath(Node node, String[] path, int pathPosition, String throwsMessageIfNotFound) {
        if (pathPosition < path.length && node != null) {
            Element child = getChildElementByTagName(node, null, path[pathPosition]);
            return getByPath(child, path, pathPosition + 1, throwsMessageIfNotFound);
        } else if (node instanceof Element) {
            return (Element)node;
        } else if (throwsMessageIfNotFound != null) {
            throw new IndexOutOfBoundsException("element not found " + Arrays.asList(path).toString().replace(',', '.'));
        } else {
            return null;
        }
    }

    /**
     * A null or "*" namespace matches any node; a blank one matches only nodes with a blank or
     * absent namespace; otherwise an exact match is required.
     */
    public static boolean matchesNamespace(Node node, String namespace) {
        if (namespace == null || "*".equals(namespace)) {
            return true; // match all - means skip namespace
        }
        String nodeNamespace = node.getNamespaceURI();
        if (!StringUtils.isBlank(namespace)) {
            return namespace.equals(nodeNamespace);
        } else {
            return StringUtils.isBlank(nodeNamespace);
        }
    }

    public static Element getChildElementByTagName(Node parent, String namespace, String elementName) {
        Node node = getChildByTagName(parent, namespace, elementName);
        if (node instanceof Element) {
            return (Element)node;
        }
        return null;
    }

    /**
     * Checks only direct children, in document order, comparing node names without case. Node
     * names include any prefix, so "ns:item" does not match "item".
     */
    public static Node getChildByTagName(Node parent, String namespace, String elementName) {
        if (parent != null) {
            Node child = parent.getFirstChild();
            while (child != null) {
                String name = child.getNodeName();
                name = name != null ? name.toLowerCase() : "";
                if (elementName.toLowerCase().equals(name) && matchesNamespace(child, namespace)) {
                    return child;
                }
                child = child.getNextSibling();
            }
        }
        return null;
    }

    public static String getText(Node node) throws IllegalArgumentException {
        return getText(node, true);
    }

    /**
     * Content is trimmed first, so whitespace-only text such as "  " counts as empty and throws
     * when notEmpty is set.
     */
    public static String getText(Node node, boolean notEmpty) {
        String content = node.getTextContent();
        if (content == null) {
            content = "";
        }
        content = content.trim();
        if (content.isEmpty() && notEmpty) {
            throw new IllegalArgumentException(node.getNodeName() + ": empty content");
        } else {
            return content;
        }
    }

    /**
     * Turns off external general and parameter entities where the parser supports those features;
     * if it does not, the builder is still created.
     */
    public static DocumentBuilder createDocumentBuilder() throws RuntimeException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // disable external entity resolution where the parser supports it
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // parser does not support these features
            }
            return factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
    }
}
