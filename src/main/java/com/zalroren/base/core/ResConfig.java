package com.zalroren.base.core;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The configuration, read once from a classpath resource of the form
 * &lt;persistence&gt;&lt;entry name="..."&gt;&lt;property name="..."
 * value="..."/&gt;&lt;/entry&gt;&lt;/persistence&gt;. Where there is no such
 * resource, every entry is missing.
 */
public class ResConfig
{
	/** The entries' properties, keyed by entry name. */
	private final Hashtable entries = new Hashtable();

	/**
	 * Reads the configuration from a classpath resource.
	 * 
	 * @param resourceName
	 *            the resource name
	 */
	public ResConfig(String resourceName)
	{
		InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceName);
		if (in == null)
		{
			return;
		}
		try (InputStream input = in)
		{
			NodeList entryNodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input)
					.getElementsByTagName("entry");
			for (int i = 0; i < entryNodes.getLength(); i++)
			{
				Element entry = (Element) entryNodes.item(i);
				Properties properties = new Properties();
				NodeList propertyNodes = entry.getElementsByTagName("property");
				for (int j = 0; j < propertyNodes.getLength(); j++)
				{
					Element property = (Element) propertyNodes.item(j);
					properties.setProperty(property.getAttribute("name"), property.getAttribute("value"));
				}
				entries.put(entry.getAttribute("name"), properties);
			}
		} catch (Exception e)
		{
			throw new IllegalStateException(new StringBuffer("Cannot read ").append(resourceName).toString(), e);
		}
	}

	/**
	 * Gets an entry's properties.
	 * 
	 * @param entry
	 *            the entry name
	 * @return the properties, or null where there is no such entry
	 */
	public Properties getSection(String entry)
	{
		return (Properties) entries.get(entry);
	}

	/**
	 * Gets a property of an entry.
	 * 
	 * @param entry
	 *            the entry name
	 * @param key
	 *            the property name
	 * @param defaultValue
	 *            the value where the entry or property is missing
	 * @return the value
	 */
	public String getProperty(String entry, String key, String defaultValue)
	{
		Properties section = getSection(entry);
		return section == null ? defaultValue : section.getProperty(key, defaultValue);
	}

	/**
	 * Gets an integer property of an entry.
	 * 
	 * @param entry
	 *            the entry name
	 * @param key
	 *            the property name
	 * @param defaultValue
	 *            the value where the entry or property is missing
	 * @return the value
	 */
	public int getIntegerProperty(String entry, String key, int defaultValue)
	{
		String value = getProperty(entry, key, null);
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}
}
