package com.norsavia.memdb.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsavia.common.Data;
import com.norsavia.common.TagInfo;
import com.norsavia.memdb.TestServer;
import com.norsavia.memdb.client.DBCallException;
import com.norsavia.memdb.client.DataInterfaceConstants;
import com.norsavia.memdb.client.GriffinMemDBConnection;
import com.norsavia.memdb.client.GriffinMemDBConnectionPool;
import com.norsavia.memdb.client.LicenseInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MemDBServerTest
{
	@BeforeAll
	static void startServer() throws Exception
	{
		TestServer.start();
	}

	private static GriffinMemDBConnection connect() throws Exception
	{
		return GriffinMemDBConnectionPool.getInstance().getConnection();
	}

	private static TagInfo tag( String group, String name, int type )
	{
		return new TagInfo( group, name, (byte)type, 10 );
	}

	@Test
	void pingAndPooling() throws Exception
	{
		GriffinMemDBConnection first = connect();
		assertEquals( MemDBServer.VERSION, first.getServerVersion() );
		assertTrue( first.isValid() );
		first.close();
		try( GriffinMemDBConnection second = connect() )
		{
			assertSame( first, second );
		}
	}

	@Test
	void createListDescribeAndDelete() throws Exception
	{
		try( GriffinMemDBConnection client = connect() )
		{
			TagInfo level = tag( "Plant1", "Level", 0 );
			level.setDescription( "Tank level" );
			client.createTags( "Plant1", new TagInfo[]{ level, tag( "Plant1", "Flow", 1 ), tag( "Plant1", "Mode", 2 ) } );
			assertTrue( Arrays.asList( client.getTagGroups() ).contains( "Plant1" ) );

			TagInfo[] tags = client.getTagList( "plant1" );
			Arrays.sort( tags );
			assertEquals( "[Flow, Level, Mode]", Arrays.toString( tags ) );
			assertEquals( 1, tags[0].getType() );
			assertEquals( "Tank level", tags[1].getDescription() );

			client.setTagDescriptions( "Plant1", new String[]{ "mode" }, new String[]{ "Run mode" } );
			HashMap<String, String> descriptions = client.getTagDescriptions( "Plant1" );
			assertEquals( "Run mode", descriptions.get( "MODE" ) );
			assertEquals( 2, descriptions.size() );

			client.deleteTags( "Plant1", new String[]{ "Flow" } );
			assertEquals( 2, client.getTagList( "Plant1" ).length );
			client.deleteTagGroup( "Plant1" );
			assertFalse( Arrays.asList( client.getTagGroups() ).contains( "Plant1" ) );
			assertThrows( DBCallException.class, () -> client.getTagList( "Plant1" ) );
		}
	}

	@Test
	void writeAndReadAllValueTypes() throws Exception
	{
		try( GriffinMemDBConnection client = connect() )
		{
			String[] names = { "Num", "NumArr", "Str", "StrArr" };
			client.createTags( "Types", new TagInfo[]{ tag( "Types", names[0], 0 ), tag( "Types", names[1], 1 ),
					tag( "Types", names[2], 2 ), tag( "Types", names[3], 3 ) } );
			assertTrue( client.read( "Types", new String[]{ "Num" } )[0].isBad() );

			client.write( "Types", names, new Data[]{ new Data( 1000L, 4.5, 0 ), new Data( new double[]{ 1, 2 } ),
					new Data( "hello" ), new Data( 2000L, (byte)3, new String[]{ "a", "b" }, 2 ) } );
			Data[] values = client.read( "types", new String[]{ "strarr", "Num", "NumArr", "Str" } );
			assertArrayEquals( new String[]{ "a", "b" }, (String[])values[0].getValue() );
			assertEquals( 2000L, values[0].getTime() );
			assertTrue( values[0].isBad() );
			assertEquals( 4.5, values[1].getDoubleValue() );
			assertArrayEquals( new double[]{ 1, 2 }, (double[])values[2].getValue() );
			assertEquals( "hello", values[3].getValue() );
			assertEquals( 0, values[3].getStatus() );
		}
	}

	@Test
	void listenerReceivesBatchWrittenByAnotherConnection() throws Exception
	{
		try( GriffinMemDBConnection writer = connect() )
		{
			writer.createTags( "Listened", new TagInfo[]{ tag( "Listened", "A", 0 ), tag( "Listened", "B", 2 ) } );
			GriffinMemDBConnection listener = connect();
			BlockingQueue<String> batches = new ArrayBlockingQueue<>( 100 );
			Thread thread = new Thread( () -> {
				try
				{
					listener.listenForUpdates( "Listened", new String[]{ "b", "a" }, ( group, tags, values ) -> {
						batches.offer( tags[0] + "=" + values[0].valueString() + ", " + tags[1] + "=" + values[1].valueString() );
					} );
				}
				catch( DBCallException ex )
				{
					/* ends with the test */
				}
			} );
			thread.setDaemon( true );
			thread.start();

			String batch = null;
			for( int i = 0; i < 50 && batch == null; i++ )
			{
				writer.write( "Listened", new String[]{ "A", "B" }, new Data[]{ new Data( 7.0 ), new Data( "seven" ) } );
				batch = batches.poll( 100, TimeUnit.MILLISECONDS );
			}
			listener.cancelListenForUpdates();
			assertEquals( "a=7.0, b=seven", batch );
			assertFalse( listener.isReusable() );
		}
	}

	@Test
	void historicalTablePurgeAndReads() throws Exception
	{
		try( GriffinMemDBConnection client = connect() )
		{
			String app = "HistApp";
			client.deleteAppHistory( app );
			client.createOrUpdateHistoricalTable( app, "Table_1", new String[]{ "MW", "O2" } );
			assertArrayEquals( new String[]{ "MW", "O2" }, client.getHistoricalTableTags( app, "Table_1" ) );

			// the purge to maxRows runs on the append after every thousand appends
			for( int t = 1; t <= 1002; t++ )
				client.appendHistoricalTable( app, "Table_1", t, new double[]{ t, -t }, 5, 0 );
			HistoricalTableDataSet rows = client.getHistoricalTableValuesByNumRows( app, "Table_1", 2000 );
			assertEquals( 5, rows.rows.length );
			assertEquals( 1002, rows.rows[0].timestamp );
			assertArrayEquals( new double[]{ 1002, -1002 }, rows.rows[0].values );

			HistoricalTableDataSet byTime = client.getHistoricalTableValuesByTime( app, "Table_1", 999, 1000 );
			assertEquals( 2, byTime.rows.length );
			assertEquals( 1000, byTime.rows[0].timestamp );

			client.clearHistoricalTable( app, "Table_1" );
			assertEquals( 0, client.getHistoricalTableValuesByNumRows( app, "Table_1", 10 ).rows.length );
			client.deleteHistoricalTable( app, "Table_1" );
			assertEquals( 0, client.getHistoricalTableTags( app, "Table_1" ).length );
			client.deleteAppHistory( app );
		}
	}

	@Test
	void historicalTableErrorsKeepTheStoredHistory() throws Exception
	{
		String app = "HistErrors";
		try( GriffinMemDBConnection client = connect() )
		{
			client.deleteAppHistory( app );
			client.createOrUpdateHistoricalTable( app, "Kept", new String[]{ "MW" } );
			client.appendHistoricalTable( app, "Kept", 1, new double[]{ 5 }, 0, 0 );
			// "O2-A" and "O2_A" name the same column, so the update fails
			assertThrows( DBCallException.class, () -> client.createOrUpdateHistoricalTable( app, "Kept", new String[]{ "MW", "O2-A", "O2_A" } ) );
		}
		// the server ends a connection whose request failed, so each failure gets its own
		try( GriffinMemDBConnection client = connect() )
		{
			HistoricalTableDataSet rows = client.getHistoricalTableValuesByNumRows( app, "Kept", 10 );
			assertArrayEquals( new String[]{ "MW" }, rows.tags );
			assertEquals( 1, rows.rows.length );
			assertThrows( DBCallException.class, () -> client.deleteHistoricalTable( app, "NoTable" ) );
		}
		try( GriffinMemDBConnection client = connect() )
		{
			client.deleteAppHistory( app );
		}
	}

	/* the marker, then the failure byte and its message */
	private static String readFailure( DataInputStream in ) throws Exception
	{
		byte[] marker = new byte[DataInterfaceConstants.START_OF_MESSAGE.length];
		in.readFully( marker );
		assertArrayEquals( DataInterfaceConstants.START_OF_MESSAGE, marker );
		assertEquals( DataInterfaceConstants.RESPONSE_FAILURE, in.readByte() );
		byte[] message = new byte[in.readInt()];
		in.readFully( message );
		return new String( message );
	}

	/* a historical request for table NoTable of application HistErrors */
	private static void writeNoTableRequest( DataOutputStream out, byte request ) throws Exception
	{
		out.write( DataInterfaceConstants.START_OF_MESSAGE );
		out.writeByte( request );
		for( String name : new String[]{ "HistErrors", "NoTable" } )
		{
			out.writeInt( name.length() );
			out.writeBytes( name );
		}
	}

	@Test
	void licenceIsNotLicensed() throws Exception
	{
		try( GriffinMemDBConnection client = connect() )
		{
			LicenseInfo info = client.getLicenseInfo();
			assertEquals( LicenseInfo.LICENSE_TYPE_NO, info.getLicenseType() );
			assertEquals( "Not Licensed", info.getLicenseeName() );
			assertTrue( info.isIoLimitReached() );
			assertTrue( info.isExpired() );
		}
		// the server's answer is cached, the fallback with no server is a new object each call
		LicenseInfo served = LicenseInfo.getLicenseInfo();
		assertSame( served, LicenseInfo.getLicenseInfo() );
		assertEquals( LicenseInfo.LICENSE_TYPE_NO, served.getLicenseType() );
	}

	@Test
	void historicalTableServerMainCreatesAndUpdatesMyTable() throws Exception
	{
		new HistoricalTableServer( "TestApp", LogManager.getLogger( MemDBServerTest.class ) ).deleteAppHistory();
		HistoricalTableServer.main( new String[0] );
		try( HistoricalTableServer tables = new HistoricalTableServer( "TestApp", LogManager.getLogger( MemDBServerTest.class ) ) )
		{
			assertArrayEquals( new String[]{ "MW", "NOX", "DAMPER_TEMP_10", "CO2", "CO" }, tables.getTableTags( "MyTable" ) );
		}
	}

	@Test
	void requestErrors() throws Exception
	{
		try( GriffinMemDBConnection client = connect() )
		{
			client.createTags( "Errors", new TagInfo[]{ tag( "Errors", "X", 0 ) } );
			assertTrue( assertThrows( DBCallException.class, () -> client.read( " ", new String[]{ "X" } ) )
					.getMessage().contains( "Invalid Group Name" ) );
			assertTrue( assertThrows( DBCallException.class, () -> client.read( "NoGroup", new String[]{ "X" } ) )
					.getMessage().contains( "NoGroup" ) );
			assertTrue( assertThrows( DBCallException.class,
					() -> client.write( "Errors", new String[]{ "Y" }, new Data[]{ new Data( 1.0 ) } ) ).getMessage().contains( "Y" ) );
			assertTrue( assertThrows( DBCallException.class,
					() -> client.createTags( "Errors", new TagInfo[]{ tag( "Errors", "Z", 0 ), tag( "Errors", "z", 0 ) } ) )
					.getMessage().contains( "Duplicate" ) );
			assertEquals( 1, client.getTagList( "Errors" ).length );
		}

		try( Socket socket = new Socket( "localhost", DataInterfaceConstants.DEFAULT_SERVER_PORT ) )
		{
			DataOutputStream out = new DataOutputStream( socket.getOutputStream() );
			DataInputStream in = new DataInputStream( socket.getInputStream() );
			out.writeByte( GriffinMemDBConnection.CLIENT_TYPE_APPLICATION );
			out.write( DataInterfaceConstants.START_OF_MESSAGE );
			out.writeByte( 99 );
			assertEquals( "Unknown request", readFailure( in ) );

			// reading a table that is not there answers one failure, and the next answer follows it
			writeNoTableRequest( out, DataInterfaceConstants.HIST_GET_TABLE_VALUES_BY_NUM_ROWS );
			out.writeInt( 10 );
			assertTrue( readFailure( in ).contains( "NoTable" ) );
			writeNoTableRequest( out, DataInterfaceConstants.HIST_GET_TABLE_VALUES_BY_TIME );
			out.writeLong( 0 );
			out.writeLong( 10 );
			assertTrue( readFailure( in ).contains( "NoTable" ) );
			out.write( DataInterfaceConstants.START_OF_MESSAGE );
			out.writeByte( DataInterfaceConstants.PING_SERVER_REQUEST );
			byte[] marker = new byte[DataInterfaceConstants.START_OF_MESSAGE.length];
			in.readFully( marker );
			assertArrayEquals( DataInterfaceConstants.START_OF_MESSAGE, marker );
		}
	}
}
