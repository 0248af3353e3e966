/*
 * Resolves the program's working folders under one root folder and creates each folder on first
 * use. Every getter calls home() again, so both the root and the subfolder are created, and the
 * platform.home property is read again, on every call.
 */
package com.norsavia.common;

import java.io.File;

/**
 * The folders the programs keep their files in, all under one root: the system property
 * platform.home, or a folder in the user's home. Each folder is created when missing.
 */
public class PlatformSettings
{
	private static File home()
	{
		// When platform.home is not set, the root is ".norsavia" under the user.home property.
		return folder( new File( System.getProperty( "platform.home",
				new File( System.getProperty( "user.home" ), ".norsavia" ).getPath() ) ) );
	}

	public static File GetDbDirectory()
	{
		return folder( new File( home(), "db" ) );
	}

	public static File GetLogDirectory()
	{
		return folder( new File( home(), "log" ) );
	}

	public static File GetDataLinkDirectory()
	{
		return folder( new File( home(), "datalink" ) );
	}

	public static File GetCfgDirectory()
	{
		return folder( new File( home(), "cfg" ) );
	}

	public static File GetInfluxDBDirectory()
	{
		return folder( new File( home(), "influxdb" ) );
	}

	private static File folder( File dir )
	{
		// The result of mkdirs is ignored, so the folder is returned whether it already existed,
		// was created, or could not be made.
		dir.mkdirs();
		return dir;
	}
}
