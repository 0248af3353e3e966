/*
 * Describes one tag of a group: its name, value-type code, sample valid period and an optional
 * description. Sorting and display use only the tag name.
 */
package com.norsavia.common;

/**
 * A tag's name, value type and sample valid period within its group, with its description.
 */
public class TagInfo implements Comparable<TagInfo>
{
	private final String groupName;
	private final String tagName;
	private final byte type;
	private final int sampleValidPeriodInSeconds;
	/**
	 * The description is the only mutable field and stays null until setDescription is called.
	 */
	private String description;

	public TagInfo( String groupName, String tagName, byte type, int sampleValidPeriodInSeconds )
	{
		this.groupName = groupName;
		this.tagName = tagName;
		this.type = type;
		this.sampleValidPeriodInSeconds = sampleValidPeriodInSeconds;
	}

	public String getTagName()
	{
		return tagName;
	}

	public byte getType()
	{
		return type;
	}

	public int getSampleValidPeriodInSeconds()
	{
		return sampleValidPeriodInSeconds;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription( String description )
	{
		this.description = description;
	}

	@Override
	public int compareTo( TagInfo other )
	{
		// The order ignores case and the group, so "Flow" and "FLOW" in different groups compare
		// as equal, and "abc" sorts before "ABD".
		return tagName.compareToIgnoreCase( other.tagName );
	}

	@Override
	public String toString()
	{
		return tagName;
	}
}
