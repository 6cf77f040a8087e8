/*
 * Validates and saves a book's title, author, language and cover. save changes the workspace
 * record inside NotebookCollectionPublisher.updateBook while holding the WorkspaceLibrary class
 * lock, and checks the cancellation token before and after its edits.
 */
package net.daldania.markor.activity;

import java.util.Objects;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

import net.daldania.markor.git.NotebookCollectionPublisher;

abstract class BookInformation {
	static boolean validLanguage(String value) {
		// Accepts a 2–8 letter primary subtag with optional hyphenated 1–8 character subtags, e.g.
		// "en" or "pt-BR". Locale must also yield a language.
		return value != null && value.matches("[a-zA-Z]{2,8}(-[a-zA-Z0-9]{1,8})*")
				&& !Locale.forLanguageTag(value).getLanguage().isEmpty();
	}

	static void save(File book, File workspace, String title, String author, String language, byte[] cover, boolean remove, NotebookCollection.Cancellation cancel) throws Exception {
		// Rejected input throws before anything is written.
		if (title.trim().isEmpty() || !validLanguage(language)) {
			throw new IOException("Invalid title or language");
		}
		Objects.requireNonNull(cancel);
		NotebookCollectionPublisher.updateBook(book, cancel::check, () -> {
			synchronized (WorkspaceLibrary.class) {
				cancel.check();
				WorkspaceLibrary.Book value = WorkspaceLibrary.read(workspace);
				File pending = null;
				try {
					if (cover != null) {
						// The new cover goes to a uniquely named file that the metadata then
						// points to. A supplied cover takes precedence over remove.
						pending = new File(workspace, ".mdviewer-cover-" + UUID.randomUUID());
						WorkspaceLibrary.atomicWrite(pending, cover);
						WorkspaceMetadata.set(value.metadata, "cover", pending.getName());
					} else if (remove) {
						WorkspaceMetadata.set(value.metadata, "cover", "");
					}
					value.title = title.trim();
					// Author and language are written only when they differ; the title is always
					// set.
					if (!value.author().equals(author.trim())) {
						WorkspaceMetadata.set(value.metadata, "author", author.trim());
					}
					if (!value.language().equals(language)) {
						WorkspaceMetadata.set(value.metadata, "language", language);
					}
					cancel.check();
					WorkspaceLibrary.save(value);
				} catch (Exception e) {
					// On any failure the freshly written cover file is deleted, so no stray cover
					// is left behind.
					if (pending != null) {
						pending.delete();
					}
					throw e;
				}
			}
		});
	}
}
