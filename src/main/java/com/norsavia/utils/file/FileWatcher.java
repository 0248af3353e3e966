/*
 * Wraps a java.nio WatchService on one folder. start registers the folder for creates, modifies
 * and deletes, then starts a daemon thread running run, which blocks on take and passes each event
 * to every listener in turn. close shuts the service, which makes the blocked take throw
 * ClosedWatchServiceException and ends the thread. start must come before run or close, because
 * both use the service it creates.
 */
package com.norsavia.utils.file;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches one folder on a thread of its own and tells its listeners of files created, modified
 * and deleted in it.
 */
public class FileWatcher implements Runnable
{
	private final File folder;
	/**
	 * Copy-on-write, so listeners may be added while the watch thread is iterating over them.
	 */
	private final List<FileListener> listeners = new CopyOnWriteArrayList<>();
	private WatchService watchService;

	public FileWatcher( File folder )
	{
		this.folder = folder;
	}

	public void addListener( FileListener listener )
	{
		listeners.add( listener );
	}

	public void start()
	{
		try
		{
			watchService = FileSystems.getDefault().newWatchService();
			folder.toPath().register( watchService, StandardWatchEventKinds.ENTRY_CREATE,
					StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE );
		}
		catch( IOException ex )
		{
			// A folder that is missing or cannot be watched fails start here, before any thread
			// exists.
			throw new UncheckedIOException( ex );
		}
		Thread thread = new Thread( this, "FileWatcher " + folder.getName() );
		thread.setDaemon( true );
		thread.start();
	}

	public void close()
	{
		try
		{
			if( watchService != null )
				watchService.close();
		}
		catch( IOException ex )
		{
			/* already closed */
		}
	}

	@Override
	public void run()
	{
		try
		{
			for( ; ; )
			{
				WatchKey key = watchService.take();
				for( WatchEvent<?> event : key.pollEvents() )
				{
					WatchEvent.Kind<?> kind = event.kind();
					// An overflow event has no file name in its context, so the event reports the
					// folder.
					File file = kind == StandardWatchEventKinds.OVERFLOW ? folder
							: new File( folder, ((Path)event.context()).toString() );
					FileEvent fileEvent = new FileEvent( file );
					// Listeners run on the watch thread one after another, so a slow listener
					// delays all later events.
					for( FileListener listener : listeners )
					{
						if( kind == StandardWatchEventKinds.ENTRY_CREATE )
							listener.onCreated( fileEvent );
						else if( kind == StandardWatchEventKinds.ENTRY_MODIFY )
							listener.onModified( fileEvent );
						else if( kind == StandardWatchEventKinds.ENTRY_DELETE )
							listener.onDeleted( fileEvent );
						else
							listener.onOverflow( fileEvent );
					}
				}
				// reset returns false once the key is no longer valid, for example after the
				// folder is deleted, and the thread then ends.
				if( !key.reset() )
					break;
			}
		}
		catch( InterruptedException | ClosedWatchServiceException ex )
		{
			/* closed */
		}
	}
}
