package com.zalroren.dataaccess;

import com.zalroren.base.exceptions.DataException;

/**
 * A connector whose work can be committed or rolled back.
 */
public interface Commitable
{
	/**
	 * Commits the work done on the connection.
	 * 
	 * @throws DataException
	 *             the data exception
	 */
	void commit() throws DataException;

	/**
	 * Rolls back the work done on the connection.
	 * 
	 * @throws DataException
	 *             the data exception
	 */
	void rollback() throws DataException;
}
