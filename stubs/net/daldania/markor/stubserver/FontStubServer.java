package net.daldania.markor.stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for the reading-font downloads https://fonts.example/font-download/v1/*.ttf. The
 * fonts named there are not on this machine, so each name is served with a copy of a font this
 * machine has (the TrueType files under /usr/share/fonts, in turn), and catalog.json states the
 * size and SHA-256 of every file it serves. Downloads may resume: "Range: bytes=N-" answers 206
 * unless If-Range names another entity tag than the file's hash.
 */
public final class FontStubServer implements HttpHandler {
    private static final String[] FILES = {"noto-sans-sc.ttf", "noto-serif-sc.ttf", "lxgw-wenkai.ttf",
            "zcool-xiaowei.ttf", "ma-shan-zheng.ttf", "zhuque-fangsong.ttf", "lxgw-marker-gothic.ttf"};
    private final Map<String, byte[]> _fonts = new LinkedHashMap<>();
    private final JsonObject _catalog = new JsonObject();

    /**
     * Copies the machine's fonts into the directory and serves them from there.
     */
    FontStubServer(File directory, File systemFonts) throws IOException {
        List<Path> sources = new ArrayList<>();
        if (systemFonts.isDirectory()) {
            try (Stream<Path> walk = Files.walk(systemFonts.toPath())) {
                sources = walk.filter(p -> p.toString().toLowerCase().endsWith(".ttf")).sorted().collect(Collectors.toList());
            }
        }
        // When there is no .ttf under the system font folder, nothing is copied: catalog.json is
        // an empty object and every font name answers 404.
        if (sources.isEmpty()) return;
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create " + directory);
        for (int i = 0; i < FILES.length; i++) {
            Path copy = new File(directory, FILES[i]).toPath();
            Files.copy(sources.get(i % sources.size()), copy, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            byte[] font = Files.readAllBytes(copy);
            _fonts.put(FILES[i], font);
            JsonObject entry = new JsonObject();
            entry.addProperty("size", font.length);
            entry.addProperty("sha256", StubServers.sha256(font));
            _catalog.add(FILES[i], entry);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String name = exchange.getRequestURI().getPath().substring("/font-download/v1/".length());
            byte[] font = _fonts.get(name);
            if (!"GET".equals(exchange.getRequestMethod())) {
                StubServers.sendJson(exchange, 405, StubServers.error("method_not_allowed"));
            } else if (name.equals("catalog.json")) {
                StubServers.sendJson(exchange, 200, _catalog);
            } else if (font == null) {
                StubServers.sendJson(exchange, 404, StubServers.error("not_found"));
            } else {
                String tag = "\"" + StubServers.sha256(font) + "\"";
                String range = exchange.getRequestHeaders().getFirst("Range");
                String ifRange = exchange.getRequestHeaders().getFirst("If-Range");
                exchange.getResponseHeaders().set("ETag", tag);
                exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
                // Only the open-ended form bytes=N- is honoured. Bounded or suffix ranges, or an
                // If-Range other than this exact quoted hash, get the full 200, which HTTP
                // permits. For example, bytes=100- on a 1000-byte font gives 206 with bytes
                // 100-999/1000.
                long offset = range != null && range.matches("bytes=\\d+-") && (ifRange == null || ifRange.equals(tag))
                        ? Long.parseLong(range.substring(6, range.length() - 1)) : 0;
                if (offset >= font.length) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + font.length);
                    StubServers.send(exchange, 416, "font/ttf", new byte[0]);
                } else if (offset > 0) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes " + offset + "-" + (font.length - 1) + "/" + font.length);
                    byte[] rest = new byte[font.length - (int) offset];
                    System.arraycopy(font, (int) offset, rest, 0, rest.length);
                    StubServers.send(exchange, 206, "font/ttf", rest);
                } else {
                    StubServers.send(exchange, 200, "font/ttf", font);
                }
            }
        } finally {
            exchange.close();
        }
    }
}
