/*
 * Lists the three MindMap export targets, in the order XMIND, FREEMIND_MM and PNG; each pairs a
 * MIME type with a dot-prefixed file extension, both exposed through getters.
 */
package net.daldania.markor.activity;

/** MindMap export formats with their MIME type and file extension. */
enum MindMapExportFormat {
    XMIND("application/vnd.xmind.workbook", ".xmind"),
    FREEMIND_MM("application/x-freemind", ".mm"),
    PNG("image/png", ".png");

    private final String _mimeType;
    private final String _extension;

    MindMapExportFormat(String mimeType, String extension) {
        _mimeType = mimeType;
        _extension = extension;
    }

    String getMimeType() {
        return _mimeType;
    }

    String getExtension() {
        return _extension;
    }
}
