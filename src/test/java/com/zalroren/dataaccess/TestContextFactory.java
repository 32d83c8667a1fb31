package com.zalroren.dataaccess;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

/**
 * The JNDI provider that a host (an application server) would give: a lookup
 * by name in BOUND.
 */
public class TestContextFactory implements InitialContextFactory
{
	/** The objects bound, by name. */
	public static final Hashtable<String, Object> BOUND = new Hashtable<>();

	@Override
	public Context getInitialContext(Hashtable<?, ?> environment)
	{
		// Every Context method but lookup returns null, so an unbound name gives null rather than
		// NameNotFoundException. String.valueOf lets a Name argument look up by its text.
		return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Context.class},
				(proxy, method, args) -> method.getName().equals("lookup") ? BOUND.get(String.valueOf(args[0])) : null);
	}
}
