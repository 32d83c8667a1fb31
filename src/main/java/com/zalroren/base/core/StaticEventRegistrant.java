package com.zalroren.base.core;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Registers a class's public static staticNotify(EventInformation) for events
 * posted by name.
 */
public class StaticEventRegistrant
{
	/** The prefix of the events that ClockTicker posts. */
	private static final String CLOCK_TICKER_PREFIX = "ClockTicker: ";

	/** The interested registrants, a Vector for each event name. */
	private static final Hashtable interests = new Hashtable();

	/** The registered class's staticNotify. */
	private final Method notifyMethod;

	/**
	 * Instantiates a new registrant.
	 * 
	 * @param registrantClass
	 *            the class to notify
	 * @throws NoSuchMethodException
	 *             if the class has no public static
	 *             staticNotify(EventInformation)
	 */
	public StaticEventRegistrant(Class registrantClass) throws NoSuchMethodException
	{
		notifyMethod = registrantClass.getMethod("staticNotify", new Class[] {EventInformation.class});
		if (!Modifier.isStatic(notifyMethod.getModifiers()))
		{
			throw new NoSuchMethodException(new StringBuffer(registrantClass.getName())
					.append(".staticNotify(EventInformation) is not static").toString());
		}
	}

	/**
	 * Registers interest in an event; the first interest in a ClockTicker
	 * event starts the clock.
	 * 
	 * @param eventName
	 *            the event name
	 */
	public void registerInterest(String eventName)
	{
		synchronized (interests)
		{
			Vector registrants = (Vector) interests.get(eventName);
			if (registrants == null)
			{
				registrants = new Vector();
				interests.put(eventName, registrants);
			}
			registrants.addElement(this);
		}
		if (eventName.startsWith(CLOCK_TICKER_PREFIX))
		{
			ClockTicker.start();
		}
	}

	/**
	 * Posts an event to every registrant interested in its name.
	 * 
	 * @param event
	 *            the event
	 */
	public static void post(EventInformation event)
	{
		Vector registrants = (Vector) interests.get(event.name);
		if (registrants == null)
		{
			return;
		}
		for (Enumeration e = ((Vector) registrants.clone()).elements(); e.hasMoreElements();)
		{
			StaticEventRegistrant registrant = (StaticEventRegistrant) e.nextElement();
			try
			{
				registrant.notifyMethod.invoke(null, new Object[] {event});
			} catch (Exception excp)
			{
				ResSystem.getLog().reportException(excp,
						new StringBuffer("While posting ").append(event.name).toString());
			}
		}
	}
}
