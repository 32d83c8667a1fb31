package com.zalroren.base.logs;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The framework's log: each call writes one dated entry to standard error.
 */
public class ResLog
{
	/**
	 * Notes a text.
	 * 
	 * @param text
	 *            the text
	 */
	public void note(String text)
	{
		write(text);
	}

	/**
	 * Notes a text with a severity and a message id.
	 * 
	 * @param severity
	 *            the severity, such as "E"
	 * @param messageId
	 *            the message id
	 * @param text
	 *            the text
	 */
	public void note(String severity, String messageId, String text)
	{
		write(new StringBuffer(severity).append(' ').append(messageId).append(' ').append(text).toString());
	}

	/**
	 * Reports an exception with notes, and its stack trace.
	 * 
	 * @param excp
	 *            the exception
	 * @param notes
	 *            the notes
	 */
	public void reportException(Throwable excp, String notes)
	{
		PrintStream err = System.err;
		synchronized (err)
		{
			write(new StringBuffer(String.valueOf(notes)).append(' ').append(excp).toString());
			excp.printStackTrace(err);
		}
	}

	/**
	 * Writes one dated entry.
	 * 
	 * @param text
	 *            the entry's text
	 */
	private void write(String text)
	{
		System.err.println(new StringBuffer(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()))
				.append(' ').append(text).toString());
	}
}
