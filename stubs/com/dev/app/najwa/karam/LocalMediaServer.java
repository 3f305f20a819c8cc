package com.dev.app.najwa.karam;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for the media host that the playlists' URLs name (http://localhost:8089/): a small
 * HTTP server on the loopback address that serves the files of one folder (podcast feeds, audio
 * files and the live streams' Shoutcast "7.html" status page). Run it with
 * java -cp target/classes com.dev.app.najwa.karam.LocalMediaServer [folder] [port]
 * (defaults: stubs/media and 8089).
 */
public class LocalMediaServer
{
    private final File root;
    private final int port;
    private HttpServer server;

    /** Port 0 picks any free port; getPort() tells which after start(). */
    public LocalMediaServer(File root, int port)
    {
        this.root = root;
        this.port = port;
    }

    public void start() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                serve(exchange);
            }
        });
        server.start();
    }

    public void stop()
    {
        if (server != null)
        {
            server.stop(0);
            server = null;
        }
    }

    public int getPort()
    {
        return server != null ? server.getAddress().getPort() : port;
    }

    private void serve(HttpExchange exchange) throws IOException
    {
        try
        {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            File file = new File(root, path);
            boolean inside = file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
            if (!"GET".equals(method) && !"HEAD".equals(method))
            {
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_BAD_METHOD, -1);
            }
            else if (!inside || !file.isFile())
            {
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
            }
            else
            {
                exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
                boolean head = "HEAD".equals(method);
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, head ? -1 : file.length());
                if (!head)
                {
                    InputStream in = new FileInputStream(file);
                    OutputStream out = exchange.getResponseBody();
                    try
                    {
                        byte[] buffer = new byte[8192];
                        for (int n = in.read(buffer); n != -1; n = in.read(buffer))
                        {
                            out.write(buffer, 0, n);
                        }
                    }
                    finally
                    {
                        in.close();
                    }
                }
            }
        }
        finally
        {
            exchange.close();
        }
    }

    private static String contentType(String name)
    {
        if (name.endsWith(".xml") || name.endsWith(".rss"))
        {
            return "application/rss+xml";
        }
        if (name.endsWith(".html"))
        {
            return "text/html";
        }
        if (name.endsWith(".wav"))
        {
            return "audio/wav";
        }
        if (name.endsWith(".mp3"))
        {
            return "audio/mpeg";
        }
        return "application/octet-stream";
    }

    public static void main(String[] args) throws IOException
    {
        LocalMediaServer server = new LocalMediaServer(new File(args.length > 0 ? args[0] : "stubs/media"),
                args.length > 1 ? Integer.parseInt(args[1]) : 8089);
        server.start();
        System.out.println("Serving " + server.root.getAbsolutePath() + " on http://localhost:" + server.getPort() + "/");
    }
}
