/*
 * Parses a small Markdown note into a heading tree, writes it as FreeMind XML with
 * FreemindMindMapSerializer, and reads the XML back with the JDK DOM parser to compare the two.
 * readMap checks the "map" root and takes its first topic, childNodes keeps only "node" children,
 * and assertSameTree walks the expected tree and the XML side by side. It compares titles and
 * child counts at each level. The test then checks theme colours and the left or right POSITION
 * each layout gives the top-level branches.
 */
package net.daldania.markor.activity;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class FreemindMindMapSerializerTest {
    /**
     * Skips text nodes and other elements such as "edge", so that index i here lines up with child
     * i of the matching MindMapNode.
     */
    private static List<Element> childNodes(Element parent) {
        List<Element> result = new ArrayList<>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && "node".equals(((Element) child).getTagName())) result.add((Element) child);
        }
        return result;
    }

    /**
     * Recursive, so a difference in title or child count at any depth fails the test.
     */
    private static void assertSameTree(MindMapNode expected, Element actual) {
        assertEquals(expected.getTitle(), actual.getAttribute("TEXT"));
        List<Element> children = childNodes(actual);
        assertEquals(expected.getChildren().size(), children.size());
        for (int i = 0; i < children.size(); i++) assertSameTree(expected.getChildren().get(i), children.get(i));
    }

    private static Element readMap(String xml) throws Exception {
        Element map = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        assertEquals("map", map.getTagName());
        // The first "node" under "map" is the root topic; get(0) throws if the map has none.
        return childNodes(map).get(0);
    }

    @Test
    public void freemindFileReadsBackAsTheHeadingTreeWithThemeColours() throws Exception {
        MarkdownMindMapDocument document = MarkdownMindMapDocument.parse(
                "# Plan & \"goals\"\n## Design < 2 weeks\n### Screens\n# Build\n## Test\n# Ship\n", "notes.md");
        MindMapTheme theme = MindMapThemeRegistry.getDefaultTheme();
        // The theme is null here, yet the assertions below expect the default registry theme's
        // colours.
        Element root = readMap(FreemindMindMapSerializer.toXml(document, MindMapLayout.BILATERAL, null));
        assertSameTree(document.getRoot(), root);
        // The root topic's text is the file name without ".md", and the three "#" headings become
        // its branches.
        assertEquals("notes", root.getAttribute("TEXT"));
        assertEquals(theme.getRootFillColor(), root.getAttribute("BACKGROUND_COLOR"));
        List<Element> branches = childNodes(root);
        // The bilateral layout alternates the root's children right and left.
        assertEquals("right", branches.get(0).getAttribute("POSITION"));
        assertEquals("left", branches.get(1).getAttribute("POSITION"));
        assertEquals("right", branches.get(2).getAttribute("POSITION"));
        // A grandchild keeps the colour of its branch.
        Element design = childNodes(branches.get(0)).get(0);
        Element screens = childNodes(design).get(0);
        // Screens sits two levels below the first branch, yet its edge takes branch colour 0, the
        // index of its top-level ancestor.
        assertEquals(theme.getBranchColor(0),
                ((Element) screens.getElementsByTagName("edge").item(0)).getAttribute("COLOR"));
        assertEquals(theme.getBranchColor(1),
                ((Element) branches.get(1).getElementsByTagName("edge").item(0)).getAttribute("COLOR"));

        // With RIGHT, the second branch, which BILATERAL put on the left, is placed on the right.
        Element right = readMap(FreemindMindMapSerializer.toXml(document, MindMapLayout.RIGHT, theme));
        assertEquals("right", childNodes(right).get(1).getAttribute("POSITION"));
    }
}
