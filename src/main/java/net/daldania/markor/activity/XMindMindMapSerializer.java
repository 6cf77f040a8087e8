/*
 * Writes a mind map as a zip holding three JSON entries, content, metadata and manifest, in the
 * XMind format. The content holds one sheet whose root topic is built recursively from the
 * document's node tree, each topic styled through MindMapNodeStyleResolver from the theme, root
 * flag, branch index and depth. Every sheet, topic and style gets a fresh random id, so two
 * exports of the same document differ.
 */
package net.daldania.markor.activity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

abstract class XMindMindMapSerializer {
    static void write(OutputStream output, MarkdownMindMapDocument document, MindMapLayout layout,
                      MindMapTheme theme) throws IOException {
        // A null theme falls back to the registry default.
        if (theme == null) theme = MindMapThemeRegistry.getDefaultTheme();
        ZipOutputStream zip = new ZipOutputStream(output);
        writeEntry(zip, "content.json", content(document, layout, theme).toString());
        writeEntry(zip, "metadata.json", metadata().toString());
        writeEntry(zip, "manifest.json", manifest().toString());
        // finish completes the zip without closing the underlying stream, so the caller still owns
        // and closes output.
        zip.finish();
        zip.flush();
    }

    private static JsonArray content(MarkdownMindMapDocument document, MindMapLayout layout, MindMapTheme theme) {
        JsonObject sheet = new JsonObject();
        sheet.addProperty("id", id());
        sheet.addProperty("class", "sheet");
        sheet.addProperty("title", document.getRoot().getTitle());
        // The root starts at branch 0 and depth 0.
        sheet.add("rootTopic", topic(document.getRoot(), layout, theme, true, 0, 0));
        JsonArray sheets = new JsonArray();
        sheets.add(sheet);
        return sheets;
    }

    private static JsonObject topic(MindMapNode node, MindMapLayout layout, MindMapTheme theme, boolean root,
                                    int branchIndex, int depth) {
        MindMapNodeStyleResolver.NodeStyle style = MindMapNodeStyleResolver.resolve(
                theme, root, branchIndex, depth);
        JsonObject result = new JsonObject();
        result.addProperty("id", id());
        result.addProperty("class", "topic");
        result.addProperty("title", node.getTitle());
        // Only the root carries the structure class, which sets the layout for the whole map.
        if (root) result.addProperty("structureClass", structure(layout));
        result.add("style", style(theme, style, root));
        // Leaf nodes get no children property at all rather than an empty list.
        if (!node.getChildren().isEmpty()) {
            JsonArray children = new JsonArray();
            for (int i = 0; i < node.getChildren().size(); i++) {
                // Children of the root start their own branch; deeper nodes keep their branch index.
                int childIndex = root ? i : branchIndex;
                // The third child of the root gets branch 2 at depth 1, and its own children keep
                // branch 2 at depth 2.
                children.add(topic(node.getChildren().get(i), layout, theme, false, childIndex, depth + 1));
            }
            JsonObject attached = new JsonObject();
            attached.add("attached", children);
            result.add("children", attached);
        }
        return result;
    }

    private static JsonObject style(MindMapTheme theme, MindMapNodeStyleResolver.NodeStyle nodeStyle, boolean root) {
        JsonObject properties = new JsonObject();
        properties.addProperty("svg:fill", nodeStyle.getFillColor());
        properties.addProperty("fo:color", nodeStyle.getTextColor());
        // The root always gets a rounded rectangle, a 2-wide line, no border and bold text
        // whatever the theme; other topics use the theme's shape.
        properties.addProperty("shape-class", root ? "org.xmind.topicShape.roundedRect" : theme.getXMindShape());
        properties.addProperty("line-class", theme.getXMindLineClass());
        properties.addProperty("line-color", nodeStyle.getLineColor());
        properties.addProperty("line-width", root ? "2" : "1");
        properties.addProperty("border-line-color", nodeStyle.getBorderColor());
        properties.addProperty("border-line-width", root ? "0" : "1");
        if (root) properties.addProperty("fo:font-weight", "600");
        JsonObject topicStyle = new JsonObject();
        topicStyle.addProperty("id", id());
        topicStyle.addProperty("type", "topic");
        topicStyle.add("properties", properties);
        return topicStyle;
    }

    /**
     * RIGHT and DOWN have their own structures; any other value, including null, falls back to the
     * clockwise map.
     */
    private static String structure(MindMapLayout layout) {
        if (layout == MindMapLayout.RIGHT) return "org.xmind.ui.logic.right";
        if (layout == MindMapLayout.DOWN) return "org.xmind.ui.org-chart.down";
        return "org.xmind.ui.map.clockwise";
    }

    private static JsonObject metadata() {
        JsonObject creator = new JsonObject();
        creator.addProperty("name", "MDViewer");
        creator.addProperty("version", "1");
        JsonObject metadata = new JsonObject();
        metadata.addProperty("dataStructureVersion", "2");
        metadata.addProperty("layoutEngineVersion", "3");
        metadata.add("creator", creator);
        return metadata;
    }

    private static JsonObject manifest() {
        // The manifest lists content.json and metadata.json but not itself.
        JsonObject entries = new JsonObject();
        entries.add("content.json", new JsonObject());
        entries.add("metadata.json", new JsonObject());
        JsonObject manifest = new JsonObject();
        manifest.add("file-entries", entries);
        return manifest;
    }

    private static void writeEntry(ZipOutputStream zip, String name, String value) throws IOException {
        // Each value becomes one zip entry holding its UTF-8 bytes.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(value.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    private static String id() {
        // A random UUID as 32 hex characters with the dashes removed.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
