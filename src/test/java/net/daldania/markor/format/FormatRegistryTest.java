/*
 * Runs files through the export's pipeline: build a Document, load its text, ask FormatRegistry
 * for the format that matches Document.getFormat(), then convert with the active reader display
 * settings. The tests pin down three things: which converter each file name selects, that a format
 * stored for a path overrides the extension, and the exact HTML each format produces. The Markdown
 * test reads line numbers, math delimiters, Mermaid links, script stripping and page structure
 * straight from the output string.
 */
package net.daldania.markor.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import net.daldania.markor.R;
import net.daldania.markor.format.binary.EmbedBinaryTextConverter;
import net.daldania.markor.format.keyvalue.KeyValueTextConverter;
import net.daldania.markor.format.markdown.MarkdownTextConverter;
import net.daldania.markor.format.plaintext.PlaintextTextConverter;
import net.daldania.markor.format.word.DocxTextConverter;
import net.daldania.markor.model.AppSettings;
import net.daldania.markor.model.Document;

@RunWith(RobolectricTestRunner.class)
public class FormatRegistryTest {
    private Context _context;
    private AppSettings _settings;

    @Before
    public void setUp() {
        _context = RuntimeEnvironment.getApplication();
        // The same settings object gives both the display settings used by render and the per-path
        // format store used in the detection test.
        _settings = AppSettings.get(_context);
    }

    /**
     * As the export joins it: load the document, let the registry pick its converter, convert.
     */
    private String render(final File file) {
        final Document document = new Document(file);
        final String markup = document.loadContent(_context);
        return FormatRegistry.getFormat(document.getFormat(), _context, document).getConverter()
                .convertMarkupForDocument(document, markup, _context, false, false, _settings.getActiveReaderDisplaySettings());
    }

    @Test
    public void markdownBecomesTheReaderPage() throws IOException {
        final File file = write("notes.md", "# Heading\n\n"
                + "| a | b |\n|---|---|\n| 1 | 2 |\n\n"
                + "Inline $x^2$ math; $5 and $6 stay text.\n\nSo does \\$y$.\n\n"
                + "$$\n\\int_0^1 x\\,dx\n$$\n\n"
                + "```mermaid\ngraph TD; A-->B\n```\n\n"
                + "<script>alert(1)</script>\n");
        final String html = render(file);

        // The heading id is the heading text in lower case, "Heading" to "heading".
        assertTrue(html.contains("<h1 id=\"heading\" line=\"0\">Heading</h1>"));
        assertTrue(html.contains("<table line=\"2\">") && html.contains("<td>1</td><td>2</td>"));
        assertTrue(html.contains("<span class=\"mdviewer-math\">$x^2$</span>"));
        // "$5 and $6" are left as literal dollar amounts, and the backslash in \$y$ is consumed,
        // so "$y$" appears as plain text with no math span around it.
        assertTrue(html.contains("math; $5 and $6 stay text.") && html.contains("So does $y$."));
        assertTrue(html.contains("<div class=\"mdviewer-math-block\" line=\"10\">"));
        // Since the page contains math, its HTML references the KaTeX auto-render script.
        assertTrue(html.contains("katex/contrib/auto-render.min.js"));
        // The Mermaid diagram keeps its source line and gets its link to the Mermaid tool.
        assertTrue(html.contains("<div class=\"mdviewer-mermaid-code-block\"><div class=\"mermaid\" line=\"14\">"));
        // The preview link is numbered from 0 for the first Mermaid diagram on the page.
        assertTrue(html.contains("href=\"mdviewer-mermaid://preview/0\""));
        // Scripts in the document are removed; the page's own hook and the display style stay.
        assertFalse(html.contains("alert(1)"));
        // This test finds alert(1) gone but the page's own onPageLoaded_markor_private hook still
        // present.
        assertTrue(html.contains("function onPageLoaded_markor_private() {"));
        assertTrue(html.contains("id='mdviewer-reader-display-profile'"));
        // The document body appears only after the head closes, so the first heading comes after
        // </head>.
        assertTrue(html.indexOf("</head>") < html.indexOf("<h1"));
    }

    @Test
    public void formatIsDetectedFromTheFileUnlessOneWasChosen() throws IOException {
        assertConverter(MarkdownTextConverter.class, "a.md");
        // A name with two extensions, a.md.txt, still selects Markdown, not plain text.
        assertConverter(MarkdownTextConverter.class, "a.md.txt");
        assertConverter(PlaintextTextConverter.class, "a.txt");
        assertConverter(KeyValueTextConverter.class, "a.json");
        assertConverter(DocxTextConverter.class, "a.docx");
        // Even a file whose only content is "x" is handled as embedded media when its name ends in
        // .png.
        assertConverter(EmbedBinaryTextConverter.class, "a.png");

        // A format stored for the file wins over its extension.
        final File text = write("imported.txt", "# Title");
        // The stored format is keyed by absolute path, so the same name in another directory would
        // still be detected by its extension.
        _settings.setDocumentFormat(text.getAbsolutePath(), R.string.action_format_markdown);
        assertEquals(R.string.action_format_markdown, new Document(text).getFormat());
        // Because the format was stored, the .txt content is rendered as Markdown, down to the
        // line attribute of its heading.
        assertTrue(render(text).contains("<h1 id=\"title\" line=\"0\">Title</h1>"));
    }

    @Test
    public void textFormatsRenderTheirOwnWay() throws IOException {
        // Plain text is escaped into the page in the text font.
        final String text = render(write("a.txt", "<b>not bold</b>"));
        assertTrue(text.contains("&lt;b&gt;not bold&lt;/b&gt;"));
        // The text font is the display setting's sans-serif family.
        assertTrue(text.contains("font-family: sans-serif"));
        // JSON is pretty printed into a labelled code block.
        final String json = render(write("a.json", "{\"k\":1}"));
        assertTrue(json.contains("<span class=\"mdviewer-code-title\">JSON</span>"));
        // Compact input is re-indented with two spaces per level, so {"k":1} becomes three lines.
        assertTrue(json.contains("{\n  \"k\": 1\n}"));
        // Media is embedded by its file URI.
        final File image = write("a.png", "");
        assertTrue(render(image).contains("<img src='file://" + image.getAbsolutePath() + "'"));
    }

    private void assertConverter(final Class<?> expected, final String name) throws IOException {
        final Document document = new Document(write(name, "x"));
        // The file name is the failure message, so a mismatch reports which name picked the wrong
        // converter.
        assertEquals(name, expected, FormatRegistry.getFormat(document.getFormat(), _context, document).getConverter().getClass());
    }

    private File write(final String name, final String content) throws IOException {
        // Uses the cache directory, overwriting any earlier file with the same name.
        final File file = new File(_context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }
}
