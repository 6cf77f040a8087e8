package net.daldania.markor.activity;

import java.util.List;

/**
 * Writes the mind map as FreeMind ".mm" XML: one node element per heading, nested like the tree,
 * with the theme colours on each node and edge.
 */
abstract class FreemindMindMapSerializer {
    static String toXml(MarkdownMindMapDocument document, MindMapLayout layout, MindMapTheme theme) {
        // A null theme falls back to the registry default, as in XMindMindMapSerializer.
        if (theme == null) theme = MindMapThemeRegistry.getDefaultTheme();
        StringBuilder xml = new StringBuilder();
        xml.append("<map version=\"1.0.1\">\n");
        node(xml, document.getRoot(), layout, theme, true, 0, 0, null);
        xml.append("</map>\n");
        return xml.toString();
    }

    private static void node(StringBuilder xml, MindMapNode node, MindMapLayout layout, MindMapTheme theme,
                             boolean root, int branchIndex, int depth, String position) {
        MindMapNodeStyleResolver.NodeStyle style = MindMapNodeStyleResolver.resolve(theme, root, branchIndex, depth);
        xml.append("<node TEXT=\"").append(escape(node.getTitle())).append('"');
        if (position != null) xml.append(" POSITION=\"").append(position).append('"');
        xml.append(" COLOR=\"").append(style.getTextColor()).append('"');
        xml.append(" BACKGROUND_COLOR=\"").append(style.getFillColor()).append("\">\n");
        // The edge element styles the line from the parent, so the root has none.
        if (!root) xml.append("<edge COLOR=\"").append(style.getLineColor()).append("\" WIDTH=\"1\"/>\n");
        List<MindMapNode> children = node.getChildren();
        for (int i = 0; i < children.size(); i++) {
            // Children of the root start their own branch; deeper nodes keep their branch index.
            int childIndex = root ? i : branchIndex;
            // FreeMind places only the root's children, and its map has no downward form: the
            // bilateral layout alternates right and left, every other layout keeps them right.
            String childPosition = !root ? null
                    : (layout == MindMapLayout.BILATERAL || layout == null) && i % 2 == 1 ? "left" : "right";
            node(xml, children.get(i), layout, theme, false, childIndex, depth + 1, childPosition);
        }
        xml.append("</node>\n");
    }

    /**
     * Escapes the XML specials, and line breaks and tabs as character references, so a title keeps
     * them inside the attribute.
     */
    private static String escape(String value) {
        StringBuilder result = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '&': result.append("&amp;"); break;
                case '<': result.append("&lt;"); break;
                case '>': result.append("&gt;"); break;
                case '"': result.append("&quot;"); break;
                case '\n': result.append("&#xa;"); break;
                case '\r': result.append("&#xd;"); break;
                case '\t': result.append("&#x9;"); break;
                default:
                    // Other control characters are not allowed in XML 1.0 and are dropped.
                    if (ch >= 0x20) result.append(ch);
            }
        }
        return result.toString();
    }
}
