package com.zalroren.base.collections;

/**
 * Loads classes by name for the framework.
 */
public final class ResLoader
{
	private ResLoader()
	{
	}

	/**
	 * Gets the class for a name, through the current thread's context class
	 * loader where there is one, else through Class.forName.
	 * 
	 * @param className
	 *            the fully qualified class name
	 * @return the class
	 * @throws ClassNotFoundException
	 *             if no such class is found
	 */
	public static Class getClassForName(String className) throws ClassNotFoundException
	{
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null)
		{
			return Class.forName(className);
		}
		return Class.forName(className, true, loader);
	}
}
