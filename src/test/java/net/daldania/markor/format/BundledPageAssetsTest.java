package net.daldania.markor.format;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.daldania.markor.format.markdown.MermaidReaderLink;
import net.daldania.markor.model.AppSettings;
import net.daldania.markor.model.Document;

/**
 * The reader's pages load their styles and scripts from the app's assets; each one they name must be
 * bundled, the npm libraries included.
 */
@RunWith(RobolectricTestRunner.class)
public class BundledPageAssetsTest {
    private static final Pattern ASSET_URL = Pattern.compile("file:///android_asset/([^'\"]+)");
    private final Context _context = RuntimeEnvironment.getApplication();

    @Test
    public void markdownPageFindsItsThemeFontFormulaDiagramAndPictureAssets() throws IOException {
        final String html = render(write("page.md", "# Page\n\nInline $x^2$.\n\n```mermaid\ngraph TD; A-->B\n```\n\n![p](pic.heic)\n"));
        // enableCards adds the Mermaid card script on top of the rendered page, which is why
        // mermaid-card/cards.js can be asserted below; "zh" is the language passed for the cards.
        final List<String> assets = assetsOf(MermaidReaderLink.enableCards(html, "zh"));

        assertTrue(assets.contains("markdown-themes/default.css"));
        assertTrue(assets.contains("markdown-fonts/system.css"));
        assertTrue(assets.contains("katex/katex.min.js") && assets.contains("katex/contrib/auto-render.min.js"));
        assertTrue(assets.contains("mermaid-card/cards.js"));
        assertTrue(assets.contains("heif/worker-source.js") && assets.contains("heif/embedded-decoder.js"));
        assertBundled(assets);
        // The cards load the Mermaid library from beside them; KaTeX's stylesheet its fonts.
        assertBundled(List.of("mermaid/mermaid.min.js", "mermaid-card/renderer.js", "katex/fonts/KaTeX_Main-Regular.woff2"));
    }

    @Test
    public void wordPageFindsMammothAndItsReader() throws IOException {
        // The Word page's script tags are checked here, not whether its text converted, so the
        // file body only has to get the page rendered.
        final List<String> assets = assetsOf(render(write("letter.docx", "PK")));

        assertTrue(assets.contains("word/mammoth.browser.min.js") && assets.contains("word/reader.js"));
        assertBundled(assets);
    }

    private String render(final File file) {
        final Document document = new Document(file);
        final String markup = document.loadContent(_context);
        return FormatRegistry.getFormat(document.getFormat(), _context, document).getConverter()
                .convertMarkupForDocument(document, markup, _context, false, false,
                        AppSettings.get(_context).getActiveReaderDisplaySettings());
    }

    /**
     * Collects matches in page order and keeps duplicates, so an asset named twice is opened twice
     * by assertBundled.
     */
    private static List<String> assetsOf(final String html) {
        final List<String> assets = new ArrayList<>();
        final Matcher matcher = ASSET_URL.matcher(html);
        while (matcher.find()) assets.add(matcher.group(1));
        return assets;
    }

    /**
     * Opening a missing asset throws, and an empty asset returns -1 from read(), so each case
     * fails with the asset path as the message. The final check also fails an empty list, so a
     * regex that matched nothing cannot pass silently.
     */
    private void assertBundled(final List<String> assets) throws IOException {
        for (final String asset : assets) {
            try (InputStream input = _context.getAssets().open(asset)) {
                assertTrue(asset, input.read() >= 0);
            }
        }
        assertFalse(assets.isEmpty());
    }

    /**
     * Writes into the app's files directory and overwrites any file with the same name from an
     * earlier call.
     */
    private File write(final String name, final String content) throws IOException {
        final File file = new File(_context.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }
}
