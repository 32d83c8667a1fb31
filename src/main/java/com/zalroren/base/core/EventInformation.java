package com.zalroren.base.core;

/**
 * An event posted by name to the registrants interested in it.
 */
public class EventInformation
{
	/** The event name. */
	public final String name;

	/**
	 * Instantiates a new event.
	 * 
	 * @param name
	 *            the event name
	 */
	public EventInformation(String name)
	{
		this.name = name;
	}
}
