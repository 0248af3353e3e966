/*
 * Wraps one socket to the database server and offers one method per request type. Each method
 * builds a short-lived call object on the connection's shared streams and runs it, and most of
 * them then stamp lastUsed. When a pool is attached, close hands the connection back for reuse
 * instead of closing the socket; otherwise close shuts the streams and the socket. Once a
 * connection starts listening for updates it is no longer reusable, so the pool discards it when
 * it comes back.
 */
package com.norsavia.memdb.client;

import com.norsavia.common.Data;
import com.norsavia.common.TagInfo;
import com.norsavia.memdb.server.HistoricalTableDataSet;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

public class GriffinMemDBConnection implements Closeable {
    /**
     * Client type codes. The chosen code is the first byte the server receives on a new
     * connection.
     */
    public static final byte CLIENT_TYPE_DATA_LINK = 1;
    public static final byte CLIENT_TYPE_APPLICATION = 2;

    Socket clientSocket;
    DataInputStream inStream;
    DataOutputStream outStream;
    /**
     * Epoch milliseconds of the last call that stamped it, 0 until then. The pool reads it to
     * decide whether a connection needs a ping before reuse.
     */
    long lastUsed;

    /**
     * Connects to the local host on the default server port; the pool creates its connections this
     * way.
     */
    GriffinMemDBConnection(byte clientType) throws UnknownHostException, IOException {
        this("localhost", clientType);
    }

    private GriffinMemDBConnection( String hostname, byte clientType ) throws UnknownHostException, IOException
    {
        // The client type byte must be the first thing sent, before any request.
        clientSocket = new Socket(hostname, DataInterfaceConstants.DEFAULT_SERVER_PORT);
        inStream = new DataInputStream(clientSocket.getInputStream());
        outStream = new DataOutputStream(clientSocket.getOutputStream());
        outStream.writeByte( clientType );
        lastUsed = 0;
    }

    /**
     * Clears the pool reference first so that close really shuts the socket instead of handing a
     * connection being collected back to the pool.
     */
    @Override
    protected void finalize() throws Throwable {
        connectionPool = null;
        close();
        super.finalize();
    }

    /**
     * Set by the first listenForUpdates call and never cleared afterwards; while it is set,
     * isReusable is false.
     */
    ListenForUpdatesCall listenCallSingleton = null;

    /**
     * The listener call is stored before its request is sent. If that request fails, the
     * connection stays marked as in use for updates, and any later call here is refused.
     */
    public void listenForUpdates( String groupName, String[] tagNames, DataUpdateListener listener )  throws DBCallException
    {
        if (listenCallSingleton == null)
        {
            listenCallSingleton = new ListenForUpdatesCall( inStream, outStream );
            listenCallSingleton.listenForUpdates(groupName, tagNames, listener);
        }
        else
        {
            throw new DBCallException( "DB Client already in use for updates");
        }
    }

    /**
     * Does nothing if listening never started. listenCallSingleton stays set afterwards, so the
     * connection remains non-reusable.
     */
    public void cancelListenForUpdates()
    {
        if (listenCallSingleton != null)
        {
            listenCallSingleton.stopUpdates();
        }
    }

    public String[] getTagGroups() throws DBCallException
    {
        GetTagGroupsCall call = new GetTagGroupsCall( inStream, outStream );
        String [] retval = call.getGroupNames();
        lastUsed = System.currentTimeMillis();
        return retval;
    }

    /**
     * Fetches the tags, then makes a second request for the group's descriptions and attaches each
     * one by the tag name trimmed and upper-cased. When the map is not empty, a tag with no entry
     * gets a null description. If the description request fails, the tags are still returned
     * without descriptions.
     */
    public TagInfo [] getTagList(String group) throws DBCallException
    {
        GetTagsCall call = new GetTagsCall( inStream, outStream );
        TagInfo [] retval = call.getTags(group);
        lastUsed = System.currentTimeMillis();
        try
        {
            HashMap<String,String> descriptions = getTagDescriptions( group );
            if (!descriptions.isEmpty())
            {
                for( TagInfo tag : retval )
                {
                    tag.setDescription(descriptions.get( tag.getTagName().trim().toUpperCase() ));
                }
            }
        }
        catch( DBCallException ex )
        {
            // Don't worry - If we don't have tag descriptions its not fatal
        }
        return retval;
    }

    public HashMap<String,String> getTagDescriptions( String group ) throws DBCallException
    {
        GetTagDescriptionsCall call = new GetTagDescriptionsCall( inStream, outStream );
        HashMap<String,String> retval = call.getDescriptions( group );
        lastUsed = System.currentTimeMillis();
        return retval;
    }

    public void setTagDescriptions( String group, String [] tagNames, String [] descriptions ) throws DBCallException
    {
        SetTagDescriptionsCall call = new SetTagDescriptionsCall(inStream, outStream);
        call.setDescriptions(group, tagNames, descriptions);
        lastUsed = System.currentTimeMillis();
    }

    public void createTags( String group, TagInfo [] tags ) throws DBCallException
    {
        createTags( group, tags, false );
    }
    /**
     * Creates the tags, then saves descriptions in a separate request, sending only the tags that
     * carry one. Example: tag A with description "x" and tag B with none send names [A] and
     * descriptions [x]. A failure while saving descriptions is ignored, and the tags stay created.
     */
    public void createTags( String group, TagInfo [] tags, boolean allowDuplicates ) throws DBCallException
    {
        CreateTagsCall call = new CreateTagsCall( inStream, outStream );
        call.createTags(group, tags, allowDuplicates );
        lastUsed = System.currentTimeMillis();

        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> descriptions = new ArrayList<>();

        for (TagInfo tag : tags)
        {
            if (tag.getDescription() != null)
            {
                names.add( tag.getTagName() );
                descriptions.add( tag.getDescription() );
            }
        }

        if (!names.isEmpty())
        {
            try
            {
                setTagDescriptions(group, names.toArray( new String[0]), descriptions.toArray( new String[0]));
            }
            catch (DBCallException dbex)
            {
                // Not catastrophic if we can't save tag descriptions...
            }
        }
    }

    public void write( String group, String [] tags, Data[] values ) throws DBCallException
    {
        WriteValuesCall call = new WriteValuesCall( inStream, outStream );
        call.writeValues(group, tags, values );
        lastUsed = System.currentTimeMillis();
    }

    public Data [] read( String group, String [] tags ) throws DBCallException
    {
        GetRealtimeValuesCall call = new GetRealtimeValuesCall( inStream, outStream );
        Data[] retval = call.getRealtimeValues(group, tags );
        lastUsed = System.currentTimeMillis();
        return retval;
    }

    public void deleteTagGroup( String group ) throws DBCallException
    {
        DeleteTagGroupCall call = new DeleteTagGroupCall( inStream, outStream );
        call.deleteGroup(group);
        lastUsed = System.currentTimeMillis();
    }

    public void deleteTags( String group, String [] tagNames ) throws DBCallException
    {
        DeleteTagsCall call = new DeleteTagsCall( inStream, outStream );
        call.deleteTags( group, tagNames );
        lastUsed = System.currentTimeMillis();
    }

    public String getServerVersion()
    {
        String version = "UNKNOWN";
        PingServerCall call = new PingServerCall( inStream, outStream );
        try
        {
            int prevTimeout = clientSocket.getSoTimeout();
            // A 2 s read timeout during the ping keeps an unresponsive server from blocking.
            // "UNKNOWN" is returned when the ping fails or throws, and the old timeout comes back
            // either way.
            clientSocket.setSoTimeout(2000);
            try
            {
                if (call.ping())
                {
                    version = call.dbServerVersion;
                }
            }
            finally
            {
                clientSocket.setSoTimeout( prevTimeout );
            }
        }
        catch( Exception ex )
        {
            // A failure here is only printed to standard error.
            ex.printStackTrace(System.err);
        }

        return version;
    }

    /**
     * The historical-table methods below, like getServerVersion, leave lastUsed unchanged.
     */
    public void createOrUpdateHistoricalTable( String appName, String tableName, String[] tags ) throws DBCallException
    {
        CreateOrUpdateHistoricalTableCall call = new CreateOrUpdateHistoricalTableCall(inStream, outStream);
        call.createTable( appName, tableName, tags );
    }

    public void deleteAppHistory(String appName) throws DBCallException
    {
        DeleteAppHistoryCall call = new DeleteAppHistoryCall(inStream, outStream);
        call.deleteApplication(appName);
    }

    public void deleteHistoricalTable(String appName, String tableName) throws DBCallException
    {
        DeleteHistoricalTableCall call = new DeleteHistoricalTableCall(inStream, outStream);
        call.deleteTable(appName, tableName);
    }

    public void clearHistoricalTable(String appName, String tableName) throws DBCallException
    {
        ClearHistoricalTableCall call = new ClearHistoricalTableCall(inStream, outStream);
        call.clearTable(appName, tableName);
    }

    public void appendHistoricalTable(String appName, String tableName, long timestamp, double[] values, long maxRows, long oldestTimestamp) throws DBCallException
    {
        AppendHistoricalTableCall call = new AppendHistoricalTableCall(inStream, outStream);
        call.appendValues(appName, tableName, timestamp, values, maxRows, oldestTimestamp);
    }

    public String[] getHistoricalTableTags(String appName, String tableName) throws DBCallException
    {
        GetHistoricalTableTagsCall call = new GetHistoricalTableTagsCall(inStream, outStream);
        return call.getTags(appName, tableName);
    }

    public HistoricalTableDataSet getHistoricalTableValuesByTime(String appName, String tableName, long startTime, long endTime) throws DBCallException
    {
        GetHistoricalTableValuesByTimeCall call = new GetHistoricalTableValuesByTimeCall(inStream, outStream);
        return call.getTableValues(appName, tableName, startTime, endTime);
    }

    public HistoricalTableDataSet getHistoricalTableValuesByNumRows(String appName, String tableName, int numRows ) throws DBCallException
    {
        GetHistoricalTableValuesByNumRowsCall call = new GetHistoricalTableValuesByNumRowsCall(inStream, outStream);
        return call.getTableValues(appName, tableName, numRows);
    }

    public LicenseInfo getLicenseInfo()
    {
        GetLicenseInfoCall call = new GetLicenseInfoCall( inStream, outStream );
        LicenseInfo retval = call.getLicenseInfo();
        lastUsed = System.currentTimeMillis();
        return retval;
    }

    /**
     * Sends a ping and stamps lastUsed only when the ping completes. Any exception counts as
     * invalid rather than propagating.
     */
    public boolean isValid()
    {
        try
        {
            PingServerCall call = new PingServerCall(inStream, outStream);
            boolean retval = call.ping();
            lastUsed = System.currentTimeMillis();
            return retval;
        }
        catch( Exception ex )
        {
            // Any exception and we'll consider ourselves invalid...
            return false;
        }
    }

    /**
     * With a pool attached, the connection is handed back and the socket stays open. Without one,
     * each resource is closed in its own try so one failure does not skip the others, and the
     * fields are then nulled.
     */
    @Override
    public void close() {

        if (connectionPool != null)
        {
            connectionPool.returnToPool(this);
        }
        else
        {
            try
            {
                if (outStream != null)
                    outStream.close();
            } catch (Exception ex) {
            }
            try {
                if (inStream != null)
                    inStream.close();
            } catch (Exception ex) {
            }
            try {
                if (clientSocket != null)
                    clientSocket.close();
            } catch (Exception ex) {
            }

            outStream = null;
            inStream = null;
            clientSocket = null;
        }
    }

    public long lastUsed()
    {
        return lastUsed;
    }

    /**
     * Set by the pool when it creates the connection and cleared before it discards one; this
     * decides what close does.
     */
    private GriffinMemDBConnectionPool connectionPool = null;

    public void setConnectionPool(GriffinMemDBConnectionPool conPool)
    {
        connectionPool = conPool;
    }

    /**
     * Only connections that never started listening for updates may go back into the pool.
     */
    public boolean isReusable()
    {
        return listenCallSingleton == null;
    }
}
