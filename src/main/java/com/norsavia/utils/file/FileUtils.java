/*
 * Deletes folder trees depth first and reads whole files as UTF-8 text.
 */
package com.norsavia.utils.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtils
{
	/** Deletes a folder and all that is in it. */
	public static void deleteFolder( File folder ) throws IOException
	{
		File[] files = folder.listFiles();
		// listFiles gives null when the path is not a folder or cannot be listed. In that case the
		// loop is skipped and only deleteIfExists runs.
		if( files != null )
		{
			for( File file : files )
			{
				if( file.isDirectory() )
					deleteFolder( file );
				else
					Files.delete( file.toPath() );
			}
		}
		Files.deleteIfExists( folder.toPath() );
	}

	public static String readFileToString( String path ) throws IOException
	{
		return new String( Files.readAllBytes( Paths.get( path ) ), StandardCharsets.UTF_8 );
	}
}
