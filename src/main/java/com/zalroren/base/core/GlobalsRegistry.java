package com.zalroren.base.core;

import java.util.Hashtable;

/**
 * Holds objects that a program shares by name, such as its StopWatch under
 * "Globals.Stopwatch".
 */
public final class GlobalsRegistry
{
	/** The registered objects, keyed by name. */
	private static final Hashtable registry = new Hashtable();

	private GlobalsRegistry()
	{
	}

	/**
	 * Registers an object under a name.
	 * 
	 * @param name
	 *            the name
	 * @param value
	 *            the object
	 */
	public static void register(String name, Object value)
	{
		registry.put(name, value);
	}

	/**
	 * Gets the object registered at a name.
	 * 
	 * @param name
	 *            the name
	 * @return the object, or null where nothing is registered
	 */
	public static Object registeredAt(String name)
	{
		return registry.get(name);
	}
}
