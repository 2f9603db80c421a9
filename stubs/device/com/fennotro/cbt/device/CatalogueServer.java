package com.fennotro.cbt.device;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stands in for the song catalogue, archive and thumbnail servers: serves the files of a folder
 * (stubs/catalogue: catalogue.json, songs/*.zip, thumbs/*.jpg) on 127.0.0.1, at the addresses the
 * app's string resources name. Run alone: java CatalogueServer [folder] [port].
 */
public class CatalogueServer {

    public static final int PORT = 8765;
    private static HttpServer server;

    public static void main(String[] args) throws IOException {
        start(new File(args.length > 0 ? args[0] : "stubs/catalogue"), args.length > 1 ? Integer.parseInt(args[1]) : PORT);
        System.out.println("Serving on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts the server once; later calls keep the running one. */
    public static synchronized void start(final File folder, int port) throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
            boolean found = file.isFile() && file.getPath().startsWith(folder.getCanonicalPath());
            byte[] body = found ? Files.readAllBytes(file.toPath()) : "not found".getBytes();
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }
}
