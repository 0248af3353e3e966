/*
 * Carries the file a watch event refers to; for an overflow this is the watched folder itself.
 */
package com.norsavia.utils.file;

import java.io.File;

/**
 * A change to one file in the folder a FileWatcher watches.
 */
public class FileEvent
{
	private final File file;

	public FileEvent( File file )
	{
		this.file = file;
	}

	public File getFile()
	{
		return file;
	}
}
