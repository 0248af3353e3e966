/*
 * Runs the in-memory tag database and its network front ends. main starts the Modbus and OPC UA
 * servers, then accepts client sockets and starts a ClientHandler for each. Groups are kept in an
 * insertion-ordered map under this object's lock, while each TagGroup guards its own tags. Writes
 * store every value first and then queue one DataUpdateInfo to each listener handler registered
 * for that group. Per-application HistoricalTableServer instances are created on first request and
 * cached by application name.
 */
package com.norsavia.memdb.server;

import com.norsavia.common.Data;
import com.norsavia.common.TagInfo;
import com.norsavia.memdb.client.DataInterfaceConstants;
import com.norsavia.memdb.client.LicenseInfo;
import com.norsavia.memdb.modbus.ModbusServer;
import com.norsavia.memdb.opcserver.UaServer;
import com.norsavia.utils.InvalidArgumentException;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The in-memory tag database. Tag groups hold tags, each with its current value; group and tag
 * names are matched without regard to case and keep the spelling they were created with.
 */
public class MemDBServer
{
	public static final String VERSION = "1.0.0";

	/**
	 * Shared with the OPC UA server and the historical table servers, which are handed this
	 * logger.
	 */
	public static Logger ServerLogger = LogManager.getLogger( MemDBServer.class );

	/* keyed by the upper-cased group name */
	private final LinkedHashMap<String, TagGroup> tagGroups = new LinkedHashMap<String, TagGroup>();
	/**
	 * A copy-on-write list lets dataUpdated iterate over a snapshot while handlers register or
	 * unregister from other threads.
	 */
	private final List<DataUpdateListenerRequestHandler> listenerHandlers = new CopyOnWriteArrayList<DataUpdateListenerRequestHandler>();
	/**
	 * Keyed by the exact application name, so unlike group names these keys are case-sensitive.
	 */
	private final HashMap<String, HistoricalTableServer> appHistoricalServers = new HashMap<String, HistoricalTableServer>();

	public static void main( String[] args )
	{
		MemDBServer server = new MemDBServer();
		new ModbusServer( server ).start();
		new UaServer( server, ServerLogger ).start();

		// The socket is closed when the accept loop ends through an exception.
		try( ServerSocket serverSocket = new ServerSocket( DataInterfaceConstants.DEFAULT_SERVER_PORT ) )
		{
			ServerLogger.info( "MemDBServer {} listening on port {}", VERSION, DataInterfaceConstants.DEFAULT_SERVER_PORT );
			// The loop has no exit other than an exception from accept, which ends main.
			for( ; ; )
			{
				Socket socket = serverSocket.accept();
				// Disables Nagle's algorithm so small request and reply messages are sent at once.
				socket.setTcpNoDelay( true );
				try
				{
					new ClientHandler( server, socket ).start();
				}
				catch( IOException | SQLException ex )
				{
					ServerLogger.error( "MemDBServer", ex );
					socket.close();
				}
			}
		}
		catch( IOException ex )
		{
			ServerLogger.error( "MemDBServer", ex );
		}
	}

	/**
	 * The key is upper-cased and the group keeps the given spelling, so "Plant1" followed by
	 * "PLANT1" returns the one group named "Plant1"; with create false, an unknown name gives
	 * null.
	 */
	public synchronized TagGroup getTagGroup( String name, boolean create )
	{
		TagGroup group = tagGroups.get( name.toUpperCase() );
		if( group == null && create )
		{
			group = new TagGroup( this, name );
			tagGroups.put( name.toUpperCase(), group );
		}
		return group;
	}

	/**
	 * The group is created if missing, then each tag is added or updated under the group's own
	 * lock rather than the server's.
	 */
	public void addOrUpdateGroup( String groupName, TagInfo[] tags )
	{
		TagGroup group = getTagGroup( groupName, true );
		for( TagInfo tag : tags )
			group.addOrUpdateTag( tag.getTagName(), tag.getType(), tag.getSampleValidPeriodInSeconds() );
	}

	/**
	 * Names come back in creation order with their original spelling.
	 */
	public synchronized String[] getTagGroups()
	{
		String[] names = new String[tagGroups.size()];
		int i = 0;
		for( TagGroup group : tagGroups.values() )
			names[i++] = group.getName();
		return names;
	}

	public boolean isValidGroup( String groupName ) throws SQLException
	{
		return getTagGroup( groupName, false ) != null;
	}

	/* an unknown group gives an empty array */
	public TagInfo[] getTags( String groupName ) throws SQLException
	{
		TagGroup group = getTagGroup( groupName, false );
		return group == null ? new TagInfo[0] : group.getTags();
	}

	/**
	 * All tags are looked up before any value is read, so one unknown tag fails the whole call;
	 * the results follow the order of tags.
	 */
	public Data[] readRealtimeValues( String groupName, String[] tags ) throws Exception
	{
		TagValue[] tagValues = getTagValues( groupName, tags );
		Data[] values = new Data[tagValues.length];
		for( int i = 0; i < values.length; i++ )
			values[i] = tagValues[i].getValue();
		return values;
	}

	/* every value is set before the listeners get them, as one batch */
	public void writeValues( String groupName, String[] tags, Data[] values ) throws InvalidArgumentException
	{
		TagValue[] tagValues = getTagValues( groupName, tags );
		for( int i = 0; i < tagValues.length; i++ )
			tagValues[i].storeValue( values[i] );
		// Tag names are passed on as the caller wrote them; dataUpdated normalises them.
		dataUpdated( groupName, tags, values );
	}

	public void setTagDescriptions( String groupName, String[] tags, String[] descriptions ) throws InvalidArgumentException
	{
		TagValue[] tagValues = getTagValues( groupName, tags );
		for( int i = 0; i < tagValues.length; i++ )
			tagValues[i].setDescription( descriptions[i] );
	}

	/**
	 * An unknown group is ignored, and unknown tag names are skipped by TagGroup.deleteTags.
	 */
	public void deleteTags( String groupName, String[] tags )
	{
		TagGroup group = getTagGroup( groupName, false );
		if( group != null )
			group.deleteTags( tags );
	}

	public void deleteTagGroup( String groupName )
	{
		TagGroup group;
		synchronized( this )
		{
			// The group leaves the map under the server lock, and its tags are deleted afterwards
			// under the group's own lock only.
			group = tagGroups.remove( groupName.toUpperCase() );
		}
		if( group != null )
			group.deleteTags( group.getTagNames() );
	}

	/**
	 * Resolves every tag or throws at the first unknown one, so a write naming one bad tag stores
	 * nothing.
	 */
	private TagValue[] getTagValues( String groupName, String[] tags ) throws InvalidArgumentException
	{
		TagGroup group = getTagGroup( groupName, false );
		if( group == null )
			throw new InvalidArgumentException( "Invalid tag group " + groupName );

		TagValue[] tagValues = new TagValue[tags.length];
		for( int i = 0; i < tags.length; i++ )
		{
			tagValues[i] = group.getTagValue( tags[i] );
			if( tagValues[i] == null )
				throw new InvalidArgumentException( "Invalid tag " + tags[i] + " in group " + groupName );
		}
		return tagValues;
	}

	public void registerDataListenerHandler( DataUpdateListenerRequestHandler handler )
	{
		listenerHandlers.add( handler );
	}

	public void unregisterDataListenerHandler( DataUpdateListenerRequestHandler handler )
	{
		listenerHandlers.remove( handler );
	}

	/* queues the values to each listener of the group, tag names upper-cased as the listeners key them */
	void dataUpdated( String groupName, String[] tags, Data[] values )
	{
		String[] names = new String[tags.length];
		for( int i = 0; i < tags.length; i++ )
			names[i] = tags[i].trim().toUpperCase();

		DataUpdateInfo info = new DataUpdateInfo( names, values );
		for( DataUpdateListenerRequestHandler handler : listenerHandlers )
		{
			// Only handlers whose group matches, ignoring case, receive the update; all of them
			// share the same DataUpdateInfo.
			if( handler.getGroupName().equalsIgnoreCase( groupName ) )
				handler.queue( info );
		}
	}

	public synchronized HistoricalTableServer getAppHistoricalServer( String appName )
	{
		// A server for the application is built on first request and reused afterwards.
		return appHistoricalServers.computeIfAbsent( appName, app -> new HistoricalTableServer( app, ServerLogger ) );
	}

	public synchronized void removeAppHistoricalServer( String appName )
	{
		// The getter creates a server when none exists, so the history is deleted even for an
		// application that had no cached server.
		getAppHistoricalServer( appName ).deleteAppHistory();
		appHistoricalServers.remove( appName );
	}

	/* no licence key or file is held: the answer is always "not licensed" */
	public LicenseInfo getLicenseInfo()
	{
		LicenseInfo info = new LicenseInfo( LicenseInfo.PRODUCT_AI_TOOLKIT, "Not Licensed", 0, LicenseInfo.LICENSE_TYPE_NO, 10000, 0 );
		int numTags = 0;
		List<TagGroup> groups;
		synchronized( this )
		{
			// The groups are copied under the lock so the tag count is taken without holding the
			// server lock while each group's lock is held.
			groups = new ArrayList<TagGroup>( tagGroups.values() );
		}
		for( TagGroup group : groups )
			numTags += group.getTagNames().length;
		info.setIoUsed( numTags );
		// The limit counts as reached once the tag count equals the licensed maximum, not only
		// when it goes past it.
		info.setIoLimitReached( numTags >= info.getMaxIOLicensed() );
		return info;
	}
}
