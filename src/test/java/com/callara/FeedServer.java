package com.callara;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Serves stubs/feeds on 127.0.0.1:8341 for tests, as `python3 -m http.server 8341 --directory
 * stubs/feeds` does for the app. Started once per JVM (Robolectric may load this class more than
 * once, so the flag is a system property), on daemon threads.
 */
public final class FeedServer
{
    public static final String ROOT_URL = "http://localhost:8341/";
    private static final String STARTED = "com.callara.FeedServer.started";

    private FeedServer()
    {
    }

    public static void start() throws Exception
    {
        // System.class is shared by every class loader's copy of this class, so two copies cannot
        // both try to bind the port.
        synchronized (System.class) {
            if (System.getProperty(STARTED) != null) {
                return;
            }
            final File root = new File("stubs/feeds");
            final HttpServer server;
            try {
                // The port must match ROOT_URL. A backlog of 0 takes the system default.
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8341), 0);
            } catch (java.net.BindException inUse) {
                // The README's stand-in server (or another test run) already serves the folder.
                System.setProperty(STARTED, "true");
                return;
            }
            server.createContext("/", new HttpHandler()
            {
                @Override
                public void handle(HttpExchange exchange) throws IOException
                {
                    // The request path is taken under root as given. A missing file or a directory
                    // gets 404, and -1 means no body.
                    File file = new File(root, exchange.getRequestURI().getPath());
                    boolean found = file.isFile();
                    byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
                    exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
            });
            ThreadFactory daemons = new ThreadFactory()
            {
                @Override
                public Thread newThread(Runnable runnable)
                {
                    Thread thread = new Thread(runnable, "FeedServer");
                    thread.setDaemon(true);
                    return thread;
                }
            };
            // Request threads are daemons, so open connections cannot keep the test JVM alive.
            server.setExecutor(Executors.newCachedThreadPool(daemons));
            // The dispatcher thread takes the daemon flag of the thread that starts the server.
            Thread starter = daemons.newThread(new Runnable()
            {
                @Override
                public void run()
                {
                    server.start();
                }
            });
            // join waits until start has returned, so the server is serving before the flag is set
            // and start() returns.
            starter.start();
            starter.join();
            System.setProperty(STARTED, "true");
        }
    }
}
