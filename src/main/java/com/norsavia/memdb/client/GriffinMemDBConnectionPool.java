/*
 * Keeps one process-wide pool of idle database connections. It hands out the most recently
 * returned connection first and opens a new one when none is usable. Connections come back through
 * their own close method, which calls returnToPool. A returned connection is kept only if it is
 * reusable and still answers a ping, and the pool holds at most MAX_CONNECTIONS, closing the
 * oldest extras.
 */
package com.norsavia.memdb.client;

import java.io.IOException;
import java.util.LinkedList;

public class GriffinMemDBConnectionPool
{
    private final LinkedList<GriffinMemDBConnection> availableConnections = new LinkedList<>();
    /**
     * Sent by connections created after it is set; connections already open keep the type they
     * were made with.
     */
    private byte clientType = 0;

    private static final int MAX_CONNECTIONS = 50;

    private GriffinMemDBConnectionPool()
    {}

    private static GriffinMemDBConnectionPool instance = null;
    public static synchronized GriffinMemDBConnectionPool getInstance()
    {
        if (instance == null)
        {
            instance = new GriffinMemDBConnectionPool();
        }
        return instance;
    }

    public void setClientType( byte val )
    {
        clientType = val;
    }

    public byte getClientType()
    {
        return clientType;
    }

    /**
     * Takes connections from the front. One stamped within the last 30000 ms is returned without a
     * check; an older one is pinged first and closed if the ping fails. Example: a connection last
     * used 45000 ms ago gets pinged.
     */
    public synchronized GriffinMemDBConnection getConnection() throws IOException
    {
        while (availableConnections.size() > 0)
        {
            GriffinMemDBConnection cl = availableConnections.remove();

            // For the most recently used connections, we should be good, no validation needed...
            if (System.currentTimeMillis() - cl.lastUsed() <= 30000)
              return cl;

            // If it has been longer than 30 seconds, let's make sure we're still good
            if( cl.isValid() )
               return cl;

            discardConnection( cl );
        }

        return createConnection();
    }

    private GriffinMemDBConnection createConnection() throws IOException
    {
        GriffinMemDBConnection retval = new GriffinMemDBConnection( clientType );
        retval.setConnectionPool(this);
        return retval;
    }

    /**
     * Detaching the pool first makes close shut the socket rather than call returnToPool again.
     */
    private void discardConnection( GriffinMemDBConnection cl )
    {
        cl.setConnectionPool(null);
        try
        {
            cl.close();
        }
        catch( Exception ex )
        {

        }
    }

    public void returnToPool( GriffinMemDBConnection cl )
    {
        // The ping runs before the lock is taken, so other threads can call getConnection while it
        // waits on the server.
        if (cl.isReusable() && cl.isValid())
        {
            synchronized (this)
            {
                availableConnections.addFirst( cl );
                while (availableConnections.size() > MAX_CONNECTIONS)
                {
                    GriffinMemDBConnection oldcl = availableConnections.removeLast();
                    discardConnection( oldcl );
                }
            }
        }
        else
        {
            discardConnection( cl );
        }
    }
}
