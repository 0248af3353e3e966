/*
 * On its first call, start launches MemDBServer's main on a daemon thread. On every call it then
 * tries to connect to the default port every 100 ms, up to 200 times (about 20 seconds), and
 * returns at the first success. start is synchronized, so callers running at the same time launch
 * only one server.
 */
package com.norsavia.memdb;

import com.norsavia.memdb.client.DataInterfaceConstants;
import com.norsavia.memdb.client.GriffinMemDBConnection;
import com.norsavia.memdb.server.MemDBServer;

import java.net.Socket;

/**
 * Starts MemDBServer's main once per test JVM, as a user starts it, and waits until it listens.
 */
public class TestServer
{
	private static boolean started = false;

	public static synchronized void start() throws InterruptedException
	{
		if( !started )
		{
			Thread thread = new Thread( () -> MemDBServer.main( new String[0] ), "MemDBServer" );
			thread.setDaemon( true );
			thread.start();
			started = true;
		}
		for( int i = 0; i < 200; i++ )
		{
			try( Socket socket = new Socket( "localhost", DataInterfaceConstants.DEFAULT_SERVER_PORT ) )
			{
				// Each probe that connects sends one client-type byte and then closes.
				socket.getOutputStream().write( GriffinMemDBConnection.CLIENT_TYPE_APPLICATION );
				return;
			}
			catch( Exception ex )
			{
				Thread.sleep( 100 );
			}
		}
		// Also thrown when the server thread failed, since the port never opens.
		throw new IllegalStateException( "MemDBServer did not start" );
	}
}
