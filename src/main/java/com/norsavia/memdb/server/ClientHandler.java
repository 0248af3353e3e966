/*
 * Serves one client socket on its own thread. The constructor reads a single client-type byte. run
 * then calls processRequest repeatedly until it returns false or throws. Each request is found by
 * scanning the input for the START_OF_MESSAGE byte sequence, followed by one request-type byte
 * that picks a RequestHandler. That handler's constructor reads its own payload, the start marker
 * is written back, and process writes the reply. When the loop ends for any reason, the finally
 * block closes the streams and the socket.
 */
package com.norsavia.memdb.server;

import com.norsavia.memdb.client.DataInterfaceConstants;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.sql.SQLException;

class ClientHandler extends Thread
{
	private final MemDBServer server;
	private final DataInputStream inStream;
	private final DataOutputStream outStream;
	private final Socket clientSocket;
	/**
	 * Set once, by the constructor, from the first byte the client sends.
	 */
	private byte clientType = 0x00;
	
	/**
	 * Streams are created and the type byte is read before the thread starts. readByte blocks
	 * until that byte arrives, and end of stream here throws out of the constructor.
	 */
	public ClientHandler( MemDBServer server, Socket clientSocket ) throws IOException, SQLException
	{ 
		this.server = server;
		this.clientSocket = clientSocket;
		
		/* get input & output streams */
		inStream = new DataInputStream( clientSocket.getInputStream() );
		outStream = new DataOutputStream( clientSocket.getOutputStream() );
	
		/* first 1 byte read from client should have client type */
		clientType = inStream.readByte();
	}
	
	public byte getClientType()
	{
		return clientType;
	}
	
	@Override
	public void run()
	{		
		try
		{
			try
			{
				// The loop body is empty because processRequest both reads and answers a request.
				// A return of false means end of stream, or an SQLException from a handler.
				while( processRequest() )
				;
			}
			catch( SocketException ex )
			{
			}
			catch( Exception ex )
			{
				// A SocketException ends the loop without being logged. Any other exception is
				// logged. In both cases the finally block then closes the connection.
				MemDBServer.ServerLogger.error( "ClientHandler", ex );				
			}
		}
		finally
		{
			try
			{
				outStream.close();
				inStream.close();
				clientSocket.close();
			}
			catch( Exception ex )
			{
				// A failure while closing is logged unless its message is "connection reset",
				// compared ignoring case.
				if( !ex.getMessage().equalsIgnoreCase( "connection reset" ) )
					MemDBServer.ServerLogger.error( "ClientHandler", ex );	
			}	
		}	
	}
	
	private boolean processRequest() throws Exception
	{	
		byte reqType;
		// Counts how many START_OF_MESSAGE bytes have matched in a row. The request-type byte is
		// read only once the count reaches the marker's length.
		int matchMagicIdx = 0;
		int readValue = 0x00;
		
		/* keep reading until all START_OF_MESSAGE bytes have been read in sequence, or EOF is reached */
		while( matchMagicIdx < DataInterfaceConstants.START_OF_MESSAGE.length )
		{
			// read returns the byte as 0 to 255, or -1 at end of stream. The -1 value is what
			// makes the later EOF check work.
			readValue = inStream.read(); 
			if( readValue != -1 )
			{
				// Example with a three-byte marker: matching bytes move the index 0→1→2→3 and the
				// loop exits. Any byte that does not match sets the index back to 0, so bytes
				// before a marker are skipped.
				if( ( readValue & 0xff ) == DataInterfaceConstants.START_OF_MESSAGE[matchMagicIdx] )
				{
					/* previous match in same sequence, move to next char in STX */
					matchMagicIdx++;
				}
				else
				{
					/* not a match, reset to 0 index in STX */
					matchMagicIdx = 0;
				}
			}
			else
			{
				/* EOF reached on socket, so close handler */
				break;
			}
		}
		
		/* if EOF reached, return */
		if( readValue == -1 )
			return false;
		
		/* get next byte for request type */
		readValue = inStream.read();
		// Only the low 8 bits are kept, so the type fits the byte constants used in the switch.
		reqType = (byte)( readValue & 0xff );
			
		/* process according to request type */
		RequestHandler handler;
			
		// Each handler constructor reads its own payload from inStream straight away. A bad count
		// or a truncated payload therefore throws IOException here, before any reply is written,
		// and the connection ends. Unknown type bytes go to UnknownRequestHandler.
		switch( reqType )
		{
			case DataInterfaceConstants.PING_SERVER_REQUEST :
				handler = new PingRequestHandler( server, inStream, outStream );
				break;
				
			case DataInterfaceConstants.CREATE_TAGS_REQUEST :
				handler = new CreateTagsRequestHandler( server, inStream, outStream );
				break;
				
			case DataInterfaceConstants.GET_TAG_GROUPS_REQUEST :
				handler = new GetTagGroupsRequestHandler( server, inStream, outStream );
				break;
				
			case DataInterfaceConstants.GET_TAGS_REQUEST :
				handler = new GetTagsRequestHandler( server, inStream, outStream ); 
				break;
				
			case DataInterfaceConstants.GET_REALTIME_VALUES_REQUEST :
				handler = new GetRealtimeValuesRequestHandler( server, inStream, outStream ); 
				break;
				
			case DataInterfaceConstants.WRITE_VALUES_REQUEST :
				handler = new WriteValuesRequestHandler( server, inStream, outStream );
				break;
				
			case DataInterfaceConstants.DELETE_TAGS_REQUEST :
				handler = new DeleteTagsRequestHandler( server, inStream, outStream ); 
				break;
				
			case DataInterfaceConstants.DELETE_TAG_GROUP_REQUEST :
				handler = new DeleteTagGroupRequestHandler( server, inStream, outStream ); 
				break;
				
			case DataInterfaceConstants.LISTEN_FOR_UPDATES_REQUEST :
				handler = new DataUpdateListenerRequestHandler( server, inStream, outStream ); 
				break;
				
			case DataInterfaceConstants.SET_TAG_DESCRIPTIONS_REQUEST :
				handler = new SetTagDescriptionsRequestHandler( server, inStream, outStream );
				break;
				
			case DataInterfaceConstants.GET_TAG_DESCRIPTIONS_REQUEST :
				handler = new GetTagDescriptionsRequestHandler( server, inStream, outStream );
				break;
				
			case DataInterfaceConstants.HIST_CREATE_UPDATE_TABLE :
				handler = new CreateUpdateHistoricalTableRequestHandler( server, inStream, outStream );
				break;
				
			case DataInterfaceConstants.HIST_DELETE_TABLE :
				handler = new DeleteHistoryTableRequestHandler( server, inStream, outStream );
				break;
				
			case DataInterfaceConstants.HIST_DELETE_APP :
				handler = new DeleteAppHistoryRequestHandler( server, inStream, outStream );
				break;
				
			case DataInterfaceConstants.HIST_APPEND_TABLE :
				handler = new AppendHistoricalTableRequestHandler( server, inStream, outStream );
				break;
				
			case DataInterfaceConstants.HIST_GET_TABLE_TAG_INFO :
				handler = new GetHistoricalTableTagsRequestHandler( server, inStream, outStream );
				break;
				
			case DataInterfaceConstants.HIST_GET_TABLE_VALUES_BY_TIME :
				handler = new GetHistoricalTableValuesByTimeRequestHandler( server, inStream, outStream );
				break;
				
			case DataInterfaceConstants.HIST_GET_TABLE_VALUES_BY_NUM_ROWS :
				handler = new GetHistoricalTableValuesByRowsRequestHandler( server, inStream, outStream );
				break;
				
			case DataInterfaceConstants.HIST_CLEAR_TABLE :
				handler = new ClearHistoryTableRequestHandler( server, inStream, outStream );
				break;
				
			case DataInterfaceConstants.LICENSE_STATUS_REQUEST :
				handler = new GetLicenseInfoRequestHandler( server, inStream, outStream );
				break;
							
			default :
				/* unknown type */
				handler = new UnknownRequestHandler( server, inStream, outStream );
				break;
		}
		
		// The start marker is written before process runs, so it comes before whatever reply the
		// handler sends, success or failure.
		handler.writeStartOfMessage();

		try
		{
			// Only SQLException is caught here, ending the loop quietly. Other exceptions rethrown
			// by handlers leave processRequest and are logged by run.
			handler.process();
		}
		catch( SQLException ex )
		{
			/* quit this client */
			return false;
		}
		
		// Returning true sends run back to scan for the next marker on the same connection.
		return true;
	}
}
