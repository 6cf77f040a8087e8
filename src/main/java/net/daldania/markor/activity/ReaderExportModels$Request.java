package net.daldania.markor.activity;

import net.daldania.markor.model.Document;

final class ReaderExportModels$Request {
    final Document document;
    final int width;
    final int textZoom;
    final boolean pdf;

    ReaderExportModels$Request(Document document, int width, int textZoom, boolean pdf) {
        this.document = document;
        // Width is floored at 1, so later divisions and plans never see zero or negative width.
        this.width = Math.max(1, width);
        this.textZoom = textZoom;
        this.pdf = pdf;
    }
}
