/*
 * Holds one batch of updates as parallel arrays: tagNames[i] goes with tagValues[i].
 */
package com.norsavia.memdb.server;

import com.norsavia.common.Data;

class DataUpdateInfo
{
	public String[] tagNames;
	public Data[] tagValues;
	
	public DataUpdateInfo( String[] tagNames, Data[] tagValues )
	{
		this.tagNames = tagNames;
		this.tagValues = tagValues;
	}
}
