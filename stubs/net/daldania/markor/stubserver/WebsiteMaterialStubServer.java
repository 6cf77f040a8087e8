package net.daldania.markor.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;

/**
 * Stand-in for the website material images https://reader.example/materials/: serves the image
 * files placed in its directory (png, jpeg, gif, webp, svg) under their relative paths.
 */
public final class WebsiteMaterialStubServer implements HttpHandler {
    private final File _directory;

    WebsiteMaterialStubServer(File directory) {
        _directory = directory;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String relative = exchange.getRequestURI().getPath().substring("/materials/".length());
            File file = new File(_directory, relative);
            String type = type(relative);
            if (!"GET".equals(exchange.getRequestMethod())) {
                StubServers.sendJson(exchange, 405, StubServers.error("method_not_allowed"));
            } else if (relative.contains("..") || type == null || !file.isFile()) {
                StubServers.sendJson(exchange, 404, StubServers.error("not_found"));
            } else {
                StubServers.send(exchange, 200, type, Files.readAllBytes(file.toPath()));
            }
        } finally {
            exchange.close();
        }
    }

    private static String type(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".gif")) return "image/gif";
        if (lower.endsWith(".webp")) return "image/webp";
        if (lower.endsWith(".svg")) return "image/svg+xml";
        return null;
    }
}
