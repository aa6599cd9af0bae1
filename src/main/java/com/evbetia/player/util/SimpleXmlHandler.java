/*
 * SAX handler that records element text and attribute values for paths registered before parsing,
 * or for every path or attribute when the catch-all flags are on. While the parser walks the
 * document, startElement and endElement keep a slash-joined path of qualified names in
 * currentPath, using a stack of earlier lengths to cut it back. startElement fills attribute
 * entries for that path and characters() appends text to the path's entry. After parsing, callers
 * read results by path or through an XmlPathDef, as strings or numbers. Text from repeated
 * elements at one path is joined, while attributes keep the last value seen.
 */
package com.evbetia.player.util;

import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

//-------------------------------------------------------------------------
public class SimpleXmlHandler extends DefaultHandler
{
	/**
	 * An attribute of null selects the element's text; otherwise it names an attribute on the
	 * element at path.
	 */
	public static class XmlPathDef
	{
		public String path;
		public String attribute;
		
		public XmlPathDef(final String path)
		{
			this.path = path;
		}
		
		public XmlPathDef(final String path, final String attribute)
		{
			this.path = path;
			this.attribute = attribute;
		}
	}
	
	public static class XmlEntry
	{
		public String value;
		
		private XmlEntry() {}
		
		@Override
		public String toString()
		{
			// Concatenation yields the text null when nothing was captured.
			return "" + value;
		}
	}
	
	/**
	 * currentPath holds the qualified names from the root joined by slashes, such as /feed/item;
	 * pathPosition stores its length before each element so endElement can cut it back.
	 */
	public StringBuilder           currentPath        = new StringBuilder();
	public String                  currentPathStr     = "";
	public Stack<Integer>          pathPosition       = new Stack<>();
	public Map<String, XmlEntry>              enabledPaths       = CollectionsUtil.newHashMap();
	public Map<String, Map<String, XmlEntry>> enabledAttributes  = CollectionsUtil.newHashMap();
	
	public boolean enableAllAttributes = false;
	public boolean enabledAllPaths = false;
	
	//-------------------------------------------------------------------------
	public void enablePath(final String path)
	{
		// Any existing entry is replaced by an empty one, dropping a value already captured.
		enabledPaths.put(path, new XmlEntry());
	}
	
	//-------------------------------------------------------------------------
	public void enableAttribute(final String path, final String attributeName)
	{
		Map<String, XmlEntry> attributes = enabledAttributes.get(path);
		
		if (attributes == null) {
			attributes = CollectionsUtil.newHashMap();
			enabledAttributes.put(path, attributes);
		}
		
		attributes.put(attributeName, new XmlEntry());
	}
	
	//-------------------------------------------------------------------------
	public XmlPathDef enablePath(final XmlPathDef pathDef)
	{
		if (pathDef.attribute == null) {
			enablePath(pathDef.path);
		} else {
			enableAttribute(pathDef.path, pathDef.attribute);
		}
		
		return pathDef;
	}
	
	//-------------------------------------------------------------------------
	public void enableAllPaths(final boolean enable)
	{
		this.enabledAllPaths = enable;
	}
	
	//-------------------------------------------------------------------------
	public void enableAllAttributes(final boolean enable)
	{
		enableAllAttributes = enable;
	}
	
	//-------------------------------------------------------------------------
	public final XmlEntry getAttributeEntry(String path, String attributeName)
	{
		// With all attributes enabled, each occurrence registers a fresh entry, so the value from
		// the last element at that path wins.
		if (enableAllAttributes) {
			enableAttribute(path, attributeName);
		}
		
		Map<String, XmlEntry> attributes = enabledAttributes.get(path);
		
		if (attributes == null) {
			return null;
		}
		
		return attributes.get(attributeName);
	}
	
	//-------------------------------------------------------------------------
	public final XmlEntry getPathEntry(String path)
	{
		// Unlike attributes, an existing path entry is kept, so text from repeated elements at one
		// path is joined.
		if (enabledAllPaths && !enabledPaths.containsKey(path)) {
			enablePath(path);
		}
		
		return enabledPaths.get(path);
	}
	
	//-------------------------------------------------------------------------
	public String getPathContent(String path)
	{
		XmlEntry contentEntry = enabledPaths.get(path);
		
		if (contentEntry != null) {
			return contentEntry.value;
		}
		
		return null;
	}
	
	//-------------------------------------------------------------------------
	public String getAttributeValue(String path, String name)
	{
		String value = null;
		
		Map<String, XmlEntry> attributes = enabledAttributes.get(path);
		
		if (attributes == null) {
			return null;
		}
		
		XmlEntry attribute = attributes.get(name);
		
		if (attribute != null) {
			value = attribute.value;
		}
		
		return value;
	}
	
	//-------------------------------------------------------------------------
	public String getValue(final XmlPathDef pathDef)
	{
		if (pathDef.attribute != null) {
			return getAttributeValue(pathDef.path, pathDef.attribute);
		} else {
			return getPathContent(pathDef.path);
		}
	}
	
	//-------------------------------------------------------------------------
	public float getFloatValue(final XmlPathDef pathDef)
	{
		final String value = getValue(pathDef);
		// A missing value and unparsable text both yield NaN: parseFloat throws on null or bad
		// input and the catch keeps this default.
		float result = Float.NaN;
		
		try {
			result = Float.parseFloat(value);
		} catch (final Exception e) {}
		
		return result;
	}
	//-------------------------------------------------------------------------
	public int getIntValue(final XmlPathDef pathDef)
	{
		// The cast truncates toward zero and maps NaN to 0, so 12.7 gives 12 and a missing value
		// gives 0.
		return (int)getFloatValue(pathDef);
	}
	
	
	//-------------------------------------------------------------------------
	@Override
	public void startDocument()
	{
	}
	
	//-------------------------------------------------------------------------
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		// Example: at /a (length 2), starting b pushes 2 and makes /a/b; its end deletes from
		// index 2, leaving /a.
		pathPosition.push(currentPath.length());
		currentPath.append("/");
		currentPath.append(qName);
		
		currentPathStr = currentPath.toString();
		
		// Attributes are matched by qualified name.
		for (int i = 0; i < attributes.getLength(); i++) {
			
			XmlEntry attrEntry = getAttributeEntry(currentPathStr, attributes.getQName(i));
			
			if (attrEntry != null) {
				attrEntry.value = attributes.getValue(i);
			}
		}
	}
	
	//-------------------------------------------------------------------------
	@Override
	public void endElement(String uri, String localName, String qName)
	{
		final int pathPos = pathPosition.pop();
		currentPath.delete(pathPos, currentPath.length());
		// Text arriving after a child's end tag is looked up under null rather than the parent's
		// path, so it never joins the parent's entry.
		currentPathStr = null;
	}
	
	//-------------------------------------------------------------------------
	@Override
	public void characters(char ch[], int start, int length)
	{
		XmlEntry contentEntry = getPathEntry(currentPathStr);
		
		if (contentEntry != null) {
			
			// A parser can deliver one text node in several chunks, so later chunks are appended.
			if (contentEntry.value == null)
			{
				contentEntry.value = new String(ch, start, length);
			}
			else
			{
				contentEntry.value = contentEntry.value + new String(ch, start, length);
			}
		}
	}
}
