/*
 * Subscribes a client to live value updates for tags in one group. The constructor reads the group
 * and the list of tags. process registers this handler with the server and then loops, taking
 * queued DataUpdateInfo batches and sending back the values the client asked for. Other threads
 * feed batches through queue. Each value is sent as the client's request index, a type byte, the
 * value and a status byte, and each batch ends with Integer.MAX_VALUE. The handler unregisters
 * itself in finally whenever process ends.
 */
package com.norsavia.memdb.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

class DataUpdateListenerRequestHandler extends RequestHandler
{
	private final MemDBServer server;
	private String groupName = null;
	/**
	 * Maps each upper-cased tag name to every position it had in the client's list, so a tag
	 * requested twice is reported under both indexes. Example: a request for A, B, a gives
	 * "A"→{0,2} and "B"→{1}.
	 */
	private final HashMap<String, int[]> tagIndexMap = new HashMap<String, int[]>();
	/**
	 * The queue holds at most 50 pending batches.
	 */
	private final LinkedBlockingQueue<DataUpdateInfo> updatesQueue = new LinkedBlockingQueue<DataUpdateInfo>( 50 );
	
	public DataUpdateListenerRequestHandler( MemDBServer server, DataInputStream inStream, DataOutputStream outStream ) throws IOException
	{
		super( inStream, outStream );
		
		this.server = server;
		
		/* read group name */
		groupName = readString().trim();
		
		/* read num tags */
		int numTags = readInt();
		
		/* read tags into hash map */
		for( int i = 0; i < numTags; i++ )
		{
			/* read tag name */
			String tag = readString().trim().toUpperCase();
			
			/* have we received this tag already? */
			if( tagIndexMap.containsKey( tag ) )
			{
				/* append this new index to the existing array of indexes */
				int[] val = tagIndexMap.get( tag );
				// When a tag repeats, the index array grows by one. The new slot, at the old
				// length, gets the current position i.
				int[] newVal = new int[val.length + 1];
				System.arraycopy( val, 0, newVal, 0, val.length );
				newVal[val.length] = i;
				tagIndexMap.put( tag, newVal );
			}
			else
			{
				/* first item in hash map for this tag, store single index */
				tagIndexMap.put( tag, new int[]{i} );
			}
		}
	}
	
	public String getGroupName()
	{
		return groupName;
	}
	
	/* drops the update if the queue is full */
	public void queue( DataUpdateInfo info )
	{
		// offer returns at once and drops the batch when the queue is full. A slow client
		// therefore misses updates instead of blocking the thread that queues them.
		updatesQueue.offer( info );
	}
	
	@Override
	public void process() throws Exception
	{
		try
		{
			// The group must exist on the server at subscription time. If it does not, the client
			// gets a failure reply and nothing is registered.
			if( groupName == null || groupName.equals( "" ) || !server.isValidGroup( groupName ) )
			{
				writeFailureResponse( "Invalid Group Name: " + groupName );
				return;
			}	
			
			// A tag count of zero or less leaves the map empty and leads to the failure reply
			// below.
			if( tagIndexMap.size() >= 1 )
			{
				/* send OK message */
				writeSuccessResponse();
				
				/* add this object to server's list */
				server.registerDataListenerHandler( this );
				
				// The loop has no exit condition, so it ends only by exception, such as a failed
				// write or an interrupted take. Lookups use the batch's names exactly as given,
				// while the keys are upper case. Type 0 is sent with writeDouble, and other types
				// with writeDataValue. Indexes run from 0 to numTags - 1, so they never equal the
				// Integer.MAX_VALUE terminator.
				for( ; ; )
				{
					/* wait for queue to get an item */
					DataUpdateInfo info = updatesQueue.take();
					
					/* send appropriate index back to client */				
					for( int i = 0; i < info.tagNames.length; i++ )
					{
						/* ensure this tag is required by client */
						if( tagIndexMap.containsKey( info.tagNames[i] ) )
						{
							/* get the indexes for this tag */
							int[] idxs = tagIndexMap.get( info.tagNames[i] );
							
							/* for each index, send reference to client followed by the value */
							for( int j = 0; j < idxs.length; j++ )
							{
								/* send the index */
								writeInt( idxs[j] );
								
								/* send the type */
								writeByte( info.tagValues[i].getValueType() );
								
								/* send the value */
								if( info.tagValues[i].getValueType() == 0 )
									writeDouble( info.tagValues[i].getDoubleValue() );
								else
									writeDataValue( info.tagValues[i].getValueType(), info.tagValues[i].getValue() );
								
								/* send the status */
								writeByte( (byte)( info.tagValues[i].getStatus() & 0xff ) );
							}
						}
					}
					// Write MAX_VALUE to socket to signal end for this batch
					writeInt( Integer.MAX_VALUE );
				}				
			}
			else
			{
				writeFailureResponse( "No Tags provided to read from group " + groupName );
			}
		}
		catch( SQLException ex )
		{
			// Only SQLException gets a failure reply here. Other exceptions leave without one. The
			// finally block also runs after the early returns, where registration never happened.
			writeFailure( ex );
			throw ex;
		}
		finally
		{
			/* unregister from the server */
			server.unregisterDataListenerHandler( this );
		}
	}
}
