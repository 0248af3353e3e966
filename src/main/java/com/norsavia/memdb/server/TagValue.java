/*
 * Keeps one tag's current value and its settings. The value and the deleted flag are volatile and
 * read with no lock. Type, sample period and description change under the object's monitor, so
 * getTagInfo copies them as one consistent set. setValue stores the value and then reports it to
 * the server, while storeValue only stores it.
 */
package com.norsavia.memdb.server;

import com.norsavia.common.Data;
import com.norsavia.common.TagInfo;

/**
 * One tag of a group with its current value. A tag never written holds a bad value.
 */
public class TagValue
{
	private final TagGroup group;
	private final String tagName;
	private byte type;
	private int sampleValidPeriodInSeconds;
	private String description;
	private volatile Data value = new Data();
	private volatile boolean deleted = false;

	TagValue( TagGroup group, String tagName, byte type, int sampleValidPeriodInSeconds )
	{
		this.group = group;
		this.tagName = tagName;
		this.type = type;
		this.sampleValidPeriodInSeconds = sampleValidPeriodInSeconds;
	}

	String getTagName()
	{
		return tagName;
	}

	public Data getValue()
	{
		return value;
	}

	/* sets the value and sends it to the group's update listeners */
	public void setValue( Data value )
	{
		storeValue( value );
		// Reports the change as one-element name and value arrays after the store, so anything
		// that reads the tag from within the report already sees the new value.
		group.server.dataUpdated( group.getName(), new String[]{ tagName }, new Data[]{ value } );
	}

	void storeValue( Data value )
	{
		this.value = value;
	}

	/* true once the tag or its group is deleted */
	public boolean isDeleted()
	{
		return deleted;
	}

	void markDeleted()
	{
		deleted = true;
	}

	public synchronized int getSampleValidPeriodInSeconds()
	{
		return sampleValidPeriodInSeconds;
	}

	/**
	 * Type and period are set together under the lock, so getTagInfo never pairs a new type with
	 * an old period.
	 */
	synchronized void update( byte type, int sampleValidPeriodInSeconds )
	{
		this.type = type;
		this.sampleValidPeriodInSeconds = sampleValidPeriodInSeconds;
	}

	synchronized void setDescription( String description )
	{
		this.description = description;
	}

	synchronized TagInfo getTagInfo()
	{
		TagInfo info = new TagInfo( group.getName(), tagName, type, sampleValidPeriodInSeconds );
		info.setDescription( description );
		return info;
	}
}
