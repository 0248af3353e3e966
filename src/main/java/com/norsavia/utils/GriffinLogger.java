/*
 * Sends error messages to a single Log4j logger named after this class, so every caller shares
 * that logger's level and output.
 */
package com.norsavia.utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GriffinLogger
{
	private static final Logger logger = LogManager.getLogger( GriffinLogger.class );

	public static void error( String message )
	{
		logger.error( message );
	}
}
