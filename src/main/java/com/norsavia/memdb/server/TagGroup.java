/*
 * Holds one group's TagValue objects keyed by upper-cased tag name in creation order. Every method
 * that touches the map is synchronized on the group, and MemDBServer calls in under this lock
 * rather than its own. Tags keep the spelling they were created with.
 */
package com.norsavia.memdb.server;

import com.norsavia.common.TagInfo;

import java.util.LinkedHashMap;

/**
 * One group of tags, keyed by the upper-cased tag name.
 */
public class TagGroup
{
	/**
	 * Back-reference to the owning server, visible within the package.
	 */
	final MemDBServer server;
	private final String name;
	private final LinkedHashMap<String, TagValue> tags = new LinkedHashMap<String, TagValue>();

	TagGroup( MemDBServer server, String name )
	{
		this.server = server;
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	/* adds the tag when missing */
	public synchronized void addTag( String group, String tag, byte type, int validPeriodSeconds )
	{
		// An existing tag is left untouched; a TagValue is still built for the call and then
		// discarded.
		tags.putIfAbsent( tag.toUpperCase(), new TagValue( this, tag, type, validPeriodSeconds ) );
	}

	synchronized void addOrUpdateTag( String tag, byte type, int validPeriodSeconds )
	{
		// An existing tag keeps its object and has its type and period updated in place, so
		// holders of that TagValue see the change.
		TagValue value = tags.get( tag.toUpperCase() );
		if( value == null )
			addTag( name, tag, type, validPeriodSeconds );
		else
			value.update( type, validPeriodSeconds );
	}

	public synchronized TagValue getTagValue( String tag )
	{
		return tags.get( tag.toUpperCase() );
	}

	synchronized TagInfo[] getTags()
	{
		// Returned in creation order, each built by its TagValue.
		TagInfo[] infos = new TagInfo[tags.size()];
		int i = 0;
		for( TagValue value : tags.values() )
			infos[i++] = value.getTagInfo();
		return infos;
	}

	synchronized String[] getTagNames()
	{
		String[] names = new String[tags.size()];
		int i = 0;
		for( TagValue value : tags.values() )
			names[i++] = value.getTagName();
		return names;
	}

	synchronized void deleteTags( String[] tagNames )
	{
		for( String tag : tagNames )
		{
			// Names not in the group are skipped; each removed TagValue is marked deleted as it
			// leaves the map.
			TagValue value = tags.remove( tag.toUpperCase() );
			if( value != null )
				value.markDeleted();
		}
	}
}
