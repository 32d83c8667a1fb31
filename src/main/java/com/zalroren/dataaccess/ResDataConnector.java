package com.zalroren.dataaccess;

/**
 * The Class ResDataConnector.
 */
public abstract class ResDataConnector extends DataConnector
{
	/**
	 * Instantiates a new res data connector.
	 */
	public ResDataConnector()
	{
		// instantiates the configured connector.
		createConnector();
	}

}
