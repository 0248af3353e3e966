/*
 * Runs a Modbus TCP listener over the in-memory database and restarts it whenever its serialized
 * config file changes. start watches the config file's directory, and each event for that file
 * schedules startStopServer three seconds out, replacing any pending run, so a burst of events
 * produces one reload. startStopServer compares the file's modification time with the one last
 * loaded, closes the current listener, reloads the config and, if enabled, starts a thread that
 * calls serve. serve resolves the four address tables, accepts connections and hands each to a
 * ClientHandler. closeServer is shared by close, reload and serve's own exit, and stops the socket
 * and every handler.
 */
package com.norsavia.memdb.modbus;

import com.norsavia.common.PlatformSettings;
import com.norsavia.memdb.server.MemDBServer;
import com.norsavia.utils.ScheduledTaskExecutor;
import com.norsavia.utils.file.FileEvent;
import com.norsavia.utils.file.FileListener;
import com.norsavia.utils.file.FileWatcher;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

public class ModbusServer implements Closeable {

    ModbusServerConfig serverConfig;
    Logger logger;
    MemDBServer dbServer;
    FileWatcher fileWatcher;

    public ModbusServer(MemDBServer dbServer) {
        this.dbServer = dbServer;
        // A default config (disabled, port 502) is in place so the file listeners can call isDebug
        // before any file has been loaded; each successful load replaces it.
        serverConfig = new ModbusServerConfig();
        setupLogger();
    }

    /**
     * Copy-on-write so closeServer can iterate the handlers from another thread while serve adds
     * and removes them.
     */
    private final List<ClientHandler> clients = new CopyOnWriteArrayList<>();
    private ServerSocket serverSocket;
    private Thread serverThread;
    /**
     * Modification time of the config file at its last successful load, 0 until then.
     */
    private long configLastModified = 0;
    /**
     * Set by closeServer; it both ends the serve thread's loop and tells serve's catch that a
     * failed accept was expected.
     */
    private boolean closed = false;
    /**
     * The pending debounced reload, kept so a newer file event or close can cancel it.
     */
    ScheduledFuture<?> scheduledRestartTask;

    public void start() {
        // The whole parent directory is watched, so events for other files arrive too and are
        // filtered by path in checkConfigFile.
        fileWatcher = new FileWatcher(ModbusServerConfig.CONFIG_FILE.getParentFile());
        fileWatcher.addListener(new FileListener() {
            @Override
            public void onCreated(FileEvent event) {
                if (serverConfig.isDebug()) {
                    logger.debug("Modbus server config file created.");
                }
                checkConfigFile(event.getFile());
            }

            @Override
            public void onModified(FileEvent event) {
                if (serverConfig.isDebug()) {
                    logger.debug("Modbus server config file modified.");
                }
                checkConfigFile(event.getFile());
            }

            @Override
            public void onDeleted(FileEvent event) {
                if (serverConfig.isDebug()) {
                    logger.debug("Modbus server config file deleted.");
                }
                checkConfigFile(event.getFile());
            }

            @Override
            public void onOverflow(FileEvent event) {
                if (serverConfig.isDebug()) {
                    logger.debug("Modbus server config file overflow event.");
                }
                // Overflow means events may have been lost, so it is handled like any other
                // possible change.
                checkConfigFile(event.getFile());
            }

        });
        fileWatcher.start();
        // The first check runs synchronously so an existing enabled config starts serving without
        // waiting for a file event.
        startStopServer();
    }

    private void checkConfigFile(File file) {
        try {
            // Canonical paths match even when the watcher reports the file through a different
            // relative or linked path.
            if (file.getCanonicalPath().equals(ModbusServerConfig.CONFIG_FILE.getCanonicalPath())) {
                if ((scheduledRestartTask != null) && !scheduledRestartTask.isDone()) {
                    // cancel(false) lets a reload that is already running finish and only drops
                    // one still waiting. Example: events at t=0 s and t=1 s leave a single reload
                    // at t=4 s.
                    scheduledRestartTask.cancel(false);
                }
                scheduledRestartTask = ScheduledTaskExecutor.getInstance().schedule(this::startStopServer, 3, TimeUnit.SECONDS);
            }
        } catch (IOException ex) {
            logger.error("ModbusServer:checkConfigFile: {}", ex.getMessage(), ex);
        }
    }

    private void startStopServer() {
        // When the file exists with the same timestamp as the last load nothing happens, so
        // repeated events for an unchanged file do not restart the listener; a missing file closes
        // the server and keeps it closed.
        if (!ModbusServerConfig.CONFIG_FILE.exists() || ModbusServerConfig.CONFIG_FILE.lastModified() != configLastModified) {
            closeServer();
            if (ModbusServerConfig.CONFIG_FILE.exists()) {
                try {
                    serverConfig = ModbusServerConfig.loadConfig();
                    // Recorded only after a successful read, so a failed load leaves the old value
                    // and the next event retries.
                    configLastModified = ModbusServerConfig.CONFIG_FILE.lastModified();
                    // A disabled config leaves the server closed after closeServer above.
                    if (serverConfig.isEnable()) {
                        startServing();
                    }
                } catch (Exception ex) {
                    logger.error("ModbusServer:startStopServer: {}", ex.getMessage(), ex);
                    logger.error(ex.getMessage(), ex);
                }
            }
        }
    }

    private void startServing() {
        // The previous serve thread ends its own closeServer first, so that call cannot close the
        // new listener.
        if ((serverThread != null) && serverThread.isAlive()) {
            try {
                serverThread.join(5000);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        // Cleared before the new thread starts because closeServer left it true.
        closed = false;
        serverThread = new Thread(() -> {
            // Every return from serve runs closeServer in its finally block, which sets closed, so
            // this loop normally ends after one call.
            while (!closed) {
                serve();
            }
        });
        serverThread.start();
    }

    private void serve() {
        try {
            // Each map is keyed by Modbus address; when two entries share an address, the later
            // one replaces the earlier.
            HashMap<Integer, ModbusAddressMap> coilsAddressMap = new HashMap<>();
            HashMap<Integer, ModbusAddressMap> discreteAddressMap = new HashMap<>();
            HashMap<Integer, ModbusAddressMap> holdingRegAddressMap = new HashMap<>();
            HashMap<Integer, ModbusAddressMap> inputRegAddressMap = new HashMap<>();

            for (ModbusAddressMap addr : serverConfig.getCoils()) {
                addr.resolve(dbServer, true);
                coilsAddressMap.put(addr.getAddress(), addr);
            }
            for (ModbusAddressMap addr : serverConfig.getDiscreteInputs()) {
                addr.resolve(dbServer, false);
                discreteAddressMap.put(addr.getAddress(), addr);
            }
            for (ModbusAddressMap addr : serverConfig.getHoldingRegisters()) {
                addr.resolve(dbServer, true);
                holdingRegAddressMap.put(addr.getAddress(), addr);
            }
            for (ModbusAddressMap addr : serverConfig.getInputRegisters()) {
                addr.resolve(dbServer, false);
                inputRegAddressMap.put(addr.getAddress(), addr);
            }

            // The port is bound here, so a port change takes effect only on reload; a bind failure
            // goes to the catch below and ends serving until the next config change.
            serverSocket = new ServerSocket(serverConfig.getPort());
            logger.info("Modbus Server Started");
            while (true) {
                Socket clientSocket = serverSocket.accept();
                // All handlers from one serve call share these four maps and this config.
                ClientHandler newClient = new ClientHandler(clientSocket, serverConfig, coilsAddressMap, discreteAddressMap, holdingRegAddressMap, inputRegAddressMap, logger, serverConfig.isDebug());
                newClient.start();
                clients.add(newClient);
                // Finished handlers are pruned only here, that is, only when a new client
                // connects.
                ArrayList<ClientHandler> toDelete = new ArrayList<>();
                for (ClientHandler client : clients) {
                    if (!client.isAlive()) {
                        toDelete.add(client);
                    }
                }
                if (!toDelete.isEmpty()) {
                    logger.info("ModbusServer:serve: Cleaning closed clients ({})", toDelete.size());
                }
                for (ClientHandler client : toDelete) {
                    clients.remove(client);
                }
            }
        } catch (IOException ex) {
            // When closeServer closed the socket, accept throws with closed already true, so that
            // expected exception is not logged.
            if (!closed) {
                logger.error("ModbusServer:serve: Error in modbus server: {}", ex.getMessage(), ex);
            }
        } finally {
            closeServer();
        }
    }

    @Override
    public void close() {
        // A restart still pending from a recent config change would start serving again.
        if (scheduledRestartTask != null) {
            scheduledRestartTask.cancel(false);
        }
        closeServer();
        fileWatcher.close();
    }

    public void closeServer() {
        // Set before the socket is closed so serve's catch already sees it when accept fails.
        closed = true;
        try {
            if (serverSocket != null) {
                serverSocket.close();
                // Nulled so a second call, such as serve's finally after close, does not close it
                // again or log the stop twice.
                serverSocket = null;
                logger.info("Modbus Server Stopped");
            }
            // Handlers stay in the list after closing; serve removes dead ones later.
            for (ClientHandler client : clients) {
                client.close();
            }
        } catch (IOException e) {
            // errors while closing are ignored
        }
    }

    private static final String LOG_FILE_NAME = "modbusserver";

    public final void setupLogger() {
        final String layoutPattern = "%d{yyyy-MM-dd HH:mm:ss} %-5p: %m%n%ex";
        // Falls back to the working directory when the platform log directory is absent or not a
        // directory.
        String logFile = new File(LOG_FILE_NAME + ".log").getAbsolutePath();
        String logFilePattern = new File(LOG_FILE_NAME + ".%i.log").getAbsolutePath();
        File logDir = PlatformSettings.GetLogDirectory();
        if (logDir.exists() && logDir.isDirectory()) {
            logFile = new File(logDir, LOG_FILE_NAME + ".log").getAbsolutePath();
            logFilePattern = new File(logDir, LOG_FILE_NAME + ".%i.log").getAbsolutePath();
        }
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        Configuration config = ctx.getConfiguration();
        Layout<?> layout = PatternLayout.newBuilder()
                .withConfiguration(config)
                .withPattern(layoutPattern)
                .build();
        RollingFileAppender appender = RollingFileAppender.newBuilder()
                .setName(LOG_FILE_NAME)
                .withFileName(logFile)
                .withFilePattern(logFilePattern)
                .withAppend(true)
                .withBufferedIo(false)
                .withPolicy(SizeBasedTriggeringPolicy.createPolicy("5MB"))
                .withStrategy(DefaultRolloverStrategy.newBuilder().withMax("5").build())
                .setConfiguration(config)
                .setLayout(layout)
                .build();
        appender.start();
        config.addAppender(appender);
        AppenderRef ref = AppenderRef.createAppenderRef(LOG_FILE_NAME, null, null);
        AppenderRef[] refs = new AppenderRef[]{ref};
        // Additivity false keeps these messages out of the root logger's appenders; DEBUG level
        // lets debug calls through, and callers gate those on isDebug.
        LoggerConfig loggerConfig
                = LoggerConfig.createLogger(false, Level.DEBUG, LOG_FILE_NAME,
                        "true", refs, null, config, null);
        loggerConfig.addAppender(appender, null, null);
        config.addLogger(LOG_FILE_NAME, loggerConfig);
        // Applies the changed configuration so getLogger below returns a logger bound to the new
        // appender.
        ctx.updateLoggers();
        logger = LogManager.getLogger(LOG_FILE_NAME);
    }

}
