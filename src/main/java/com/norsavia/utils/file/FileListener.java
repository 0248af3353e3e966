/*
 * Callbacks that a FileWatcher calls on its own thread, one for each kind of change.
 */
package com.norsavia.utils.file;

public interface FileListener
{
	void onCreated( FileEvent event );

	void onModified( FileEvent event );

	void onDeleted( FileEvent event );

	void onOverflow( FileEvent event );
}
