package net.daldania.markor.activity;

import j$.util.DesugarCollections;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

final class ReaderExportModels$Result {
    final List<File> files;
    final String mimeType;
    final boolean partial;

    ReaderExportModels$Result(List<File> files, boolean pdf, boolean partial) {
        // Copies the list, so later changes to the caller's list do not show here.
        this.files = DesugarCollections.unmodifiableList(new ArrayList<>(files));
        mimeType = pdf ? "application/pdf" : "image/png";
        this.partial = partial;
    }
}
