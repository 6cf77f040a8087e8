/*
 * Reads and rewrites a book's chapter list, which is kept in the book's JSON metadata with each
 * chapter under a "chapter:<id>" register read through WorkspaceMetadata. Metadata whose version
 * is not 2 is treated as a single chapter built from the book's entry file. list parses and sorts
 * the chapters on every call, so find, forFile, resume, savedLocation and progress always see the
 * current metadata. apply builds the new chapter set on a copy of the metadata, marks removed ids
 * with JSON null and moves the saved reading location off deleted chapters. repairMergedLocation
 * does the same relocation after two register sets have been merged.
 */
package net.daldania.markor.activity;

abstract class BookChapters {
    /**
     * Builds a change fingerprint from the version number plus the sorted "title" and "chapter:"
     * registers, so key iteration order cannot change it; for example version 2 with registers
     * title and chapter:b gives "2|chapter:b=…|title=…". Metadata without registers yields only
     * the version, which is 0 when absent.
     */
    static String revision(org.json.JSONObject metadata) {
        org.json.JSONObject registers = metadata.optJSONObject("registers");
        java.util.ArrayList<String> names = new java.util.ArrayList<>();
        if (registers != null) {
            java.util.Iterator<String> iterator = registers.keys();
            while (iterator.hasNext()) {
                String name = iterator.next();
                if (name.equals("title") || name.startsWith("chapter:")) {
                    names.add(name);
                }
            }
        }
        java.util.Collections.sort(names);
        StringBuilder builder = new StringBuilder();
        builder.append(metadata.optInt("version"));
        // When registers is null, names stays empty and this loop never dereferences it.
        for (String name : names) {
            builder.append('|').append(name).append('=').append(registers.opt(name));
        }
        return builder.toString();
    }

    static java.util.List<BookChapter> list(WorkspaceLibrary.Book book) {
        java.util.List<BookChapter> result = new java.util.ArrayList<>();
        // Missing or pre-chapter metadata becomes one chapter for the entry file, with its id
        // derived by legacyId from the book id and entry.
        if (book.metadata == null || book.metadata.optInt("version") != 2) {
            result.add(new BookChapter(BookChapter.legacyId(book.id, book.entry),
                    book.entry, book.title, book.sourceId, "", 0, 1));
            return result;
        }
        org.json.JSONObject registers = book.metadata.optJSONObject("registers");
        if (registers != null) {
            java.util.Iterator<String> iterator = registers.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (!key.startsWith("chapter:")) {
                    continue;
                }
                // Values whose register holds JSON null, as apply writes for removed chapters,
                // fail the instanceof check and are skipped.
                Object value = WorkspaceMetadata.value(book.metadata, key, null);
                if (value instanceof org.json.JSONObject) {
                    try {
                        result.add(BookChapter.parse((org.json.JSONObject) value));
                    } catch (org.json.JSONException error) {
                        // Wrapping as unchecked lets find, resume and progress avoid declaring
                        // JSONException.
                        throw new IllegalStateException(error);
                    }
                }
            }
        }
        // Key iteration order carries no meaning, so chapter order comes only from
        // BookChapter.ORDER.
        java.util.Collections.sort(result, BookChapter.ORDER);
        return result;
    }

    static BookChapter find(WorkspaceLibrary.Book book, String id) {
        // Linear scan over a freshly parsed list; an unknown id, or a legacy book asked for
        // anything but its legacy id, returns null.
        for (BookChapter chapter : list(book)) {
            if (chapter.id.equals(id)) {
                return chapter;
            }
        }
        return null;
    }

    static BookChapter forFile(WorkspaceLibrary.Book book, java.io.File file) {
        if (file == null) {
            return null;
        }
        try {
            // The trailing separator stops a sibling directory such as "book2" from matching
            // "book", and also rejects the book directory itself.
            String root = WorkspaceLibrary.canonical(book.directory) + java.io.File.separator;
            String target = WorkspaceLibrary.canonical(file);
            if (!target.startsWith(root)) {
                return null;
            }
            // Stored chapter paths use '/', so the relative path is converted before comparing.
            String relative = target.substring(root.length())
                    .replace(java.io.File.separatorChar, '/');
            for (BookChapter chapter : list(book)) {
                if (chapter.path.equals(relative)) {
                    return chapter;
                }
            }
        } catch (java.io.IOException ignored) {
        }
        return null;
    }

    static BookChapter resume(WorkspaceLibrary.Book book) {
        // Falls back to the first chapter in order when the saved location is missing or names a
        // chapter no longer listed, and to null when there are no chapters.
        Object saved = WorkspaceMetadata.value(book.metadata, "location", null);
        ReaderLocation location = saved instanceof org.json.JSONObject
                ? ReaderLocation.fromJson((org.json.JSONObject) saved) : null;
        BookChapter chapter = location == null ? null : find(book, location.chapterId);
        java.util.List<BookChapter> chapters = list(book);
        if (chapter != null) {
            return chapter;
        }
        if (chapters.isEmpty()) {
            return null;
        }
        return chapters.get(0);
    }

    static ReaderLocation savedLocation(WorkspaceLibrary.Book book, java.io.File document) {
        BookChapter chapter = forFile(book, document);
        if (chapter == null) {
            return null;
        }
        // The per-chapter location is dropped if it records a different chapter or book than the
        // one it is stored under.
        Object chapterValue = WorkspaceMetadata.value(book.metadata,
                "chapterLocation:" + chapter.id, null);
        ReaderLocation chapterLocation = chapterValue instanceof org.json.JSONObject
                ? ReaderLocation.fromJson((org.json.JSONObject) chapterValue) : null;
        if (chapterLocation != null && (!chapter.id.equals(chapterLocation.chapterId)
                || !book.id.equals(chapterLocation.bookId))) {
            chapterLocation = null;
        }
        Object overallValue = WorkspaceMetadata.value(book.metadata, "location", null);
        ReaderLocation overall = overallValue instanceof org.json.JSONObject
                ? ReaderLocation.fromJson((org.json.JSONObject) overallValue) : null;
        // The overall location wins if it belongs to this chapter and book, or is a version 1
        // location without a chapter, and is strictly newer; for example updatedAt 200 against 150
        // picks the overall one, while equal times keep the chapter location.
        if (overall != null && (chapter.id.equals(overall.chapterId) && book.id.equals(overall.bookId)
                || book.metadata.optInt("version") == 1 && overall.chapterId.isEmpty())
                && (chapterLocation == null || overall.updatedAt > chapterLocation.updatedAt)) {
            return overall.inChapter(book.id, chapter.id);
        }
        if (chapterLocation != null) {
            return chapterLocation;
        }
        return null;
    }

    static void apply(WorkspaceLibrary.Book book, java.util.List<BookChapter> proposed)
            throws java.io.IOException, org.json.JSONException {
        // An empty list is rejected because at least one chapter must remain for resume and
        // location relocation.
        if (proposed.isEmpty()) {
            throw new java.io.IOException("Empty chapter list");
        }
        java.util.List<BookChapter> before = list(book);
        java.util.Set<String> ids = new java.util.HashSet<>();
        java.util.Set<String> paths = new java.util.HashSet<>();
        for (BookChapter chapter : proposed) {
            // Ids and paths must each be unique and every path must resolve inside the book
            // directory; the parse of json() then checks that each chapter round-trips, throwing
            // JSONException otherwise.
            if (!ids.add(chapter.id) || !paths.add(chapter.path)
                    || !WorkspaceLibrary.inside(book.directory,
                    new java.io.File(book.directory, chapter.path))) {
                throw new java.io.IOException("Duplicate or invalid chapter");
            }
            BookChapter.parse(chapter.json());
        }
        // All edits go to a deep copy made through toString, and book.metadata is only replaced at
        // the end, so any exception leaves the book unchanged.
        org.json.JSONObject next = book.metadata == null
                ? new org.json.JSONObject() : new org.json.JSONObject(book.metadata.toString());
        next.put("version", 2);
        // Chapters absent from the proposal are marked with JSON null rather than deleted.
        for (BookChapter chapter : before) {
            if (!ids.contains(chapter.id)) {
                WorkspaceMetadata.set(next, "chapter:" + chapter.id, org.json.JSONObject.NULL);
            }
        }
        for (int index = 0; index < proposed.size(); index++) {
            BookChapter chapter = proposed.get(index);
            // Orders are spaced by 1024, so the third chapter gets 2048; this mutates the caller's
            // chapter objects.
            chapter.order = index * 1024L;
            Object old = WorkspaceMetadata.value(next, "chapter:" + chapter.id, null);
            // JSON null here can only come from an earlier apply, since this call nulls only ids
            // missing from the proposal.
            if (old == org.json.JSONObject.NULL) {
                throw new java.io.IOException("Removed chapter identity cannot be reused");
            }
            // Only registers whose serialised chapter differs are rewritten; unchanged chapters
            // keep their existing register.
            if (!(old instanceof org.json.JSONObject)
                    || !old.toString().equals(chapter.json().toString())) {
                WorkspaceMetadata.set(next, "chapter:" + chapter.id, chapter.json());
            }
        }
        Object savedLocation = WorkspaceMetadata.value(next, "location", null);
        ReaderLocation location = savedLocation instanceof org.json.JSONObject
                ? ReaderLocation.fromJson((org.json.JSONObject) savedLocation) : null;
        if (location != null) {
            // An empty chapter id is a location saved before chapters existed, so it is treated as
            // the legacy chapter.
            String chapterId = location.chapterId.isEmpty()
                    ? BookChapter.legacyId(book.id, book.entry) : location.chapterId;
            if (!ids.contains(chapterId)) {
                int deleted = 0;
                // Finds the deleted chapter's position in the old order, then takes the first
                // surviving chapter at or after it; with old order a, b, c and proposal a, c, a
                // location on b moves to c.
                while (deleted < before.size() && !before.get(deleted).id.equals(chapterId)) {
                    deleted++;
                }
                // An unknown chapter searches for a surviving one from the start
                if (deleted == before.size()) {
                    deleted = 0;
                }
                BookChapter replacement = null;
                for (int index = deleted; index < before.size(); index++) {
                    if (ids.contains(before.get(index).id)) {
                        replacement = before.get(index);
                        break;
                    }
                }
                // If nothing survives after that position, the last proposed chapter is used.
                if (replacement == null) {
                    replacement = proposed.get(proposed.size() - 1);
                }
                // The relocated position starts fresh at the current time, and
                // chapterRemovedNotice is set for the reader.
                location = new ReaderLocation("", "", 0, 0, System.currentTimeMillis())
                        .inChapter(book.id, replacement.id);
                WorkspaceMetadata.set(next, "chapterRemovedNotice", Boolean.TRUE);
            } else {
                // A kept chapter still gets rebound so a legacy empty id is stored as the legacy
                // chapter id.
                location = location.inChapter(book.id, chapterId);
            }
            WorkspaceMetadata.set(next, "location", location.toJson());
        }
        org.json.JSONObject registers = next.getJSONObject("registers");
        // Keys are copied first because WorkspaceMetadata.set modifies registers inside the loop.
        java.util.ArrayList<String> keys = new java.util.ArrayList<>();
        java.util.Iterator<String> iterator = registers.keys();
        while (iterator.hasNext()) {
            keys.add(iterator.next());
        }
        for (String key : keys) {
            if (!key.startsWith("bookmark:")) {
                continue;
            }
            Object old = WorkspaceMetadata.value(next, key, null);
            if (!(old instanceof org.json.JSONObject)) {
                continue;
            }
            ReaderBookmark bookmark = ReaderBookmark.fromJson((org.json.JSONObject) old);
            // Bookmarks saved without a chapter are pinned to the legacy chapter so they stay
            // attached once the book uses chapter ids.
            if (bookmark != null && bookmark.location.chapterId.isEmpty()) {
                WorkspaceMetadata.set(next, key, new ReaderBookmark(bookmark.id,
                        bookmark.location.inChapter(book.id,
                                BookChapter.legacyId(book.id, book.entry)),
                        bookmark.title, bookmark.createdAt).toJson());
            }
        }
        book.metadata = next;
    }

    /**
     * After a merge, if the merged location points at a chapter with no chapter object in the
     * merged metadata, moves it to the chapter that followed the lost one, or to the last chapter;
     * non-version-2 data and chapterless locations are left alone.
     */
    static void repairMergedLocation(org.json.JSONObject merged,
            org.json.JSONObject left, org.json.JSONObject right) throws org.json.JSONException {
        if (merged.optInt("version") != 2) {
            return;
        }
        Object value = WorkspaceMetadata.value(merged, "location", null);
        ReaderLocation location = value instanceof org.json.JSONObject
                ? ReaderLocation.fromJson((org.json.JSONObject) value) : null;
        if (location == null || location.chapterId.isEmpty()) {
            return;
        }
        if (WorkspaceMetadata.value(merged, "chapter:" + location.chapterId, null)
                instanceof org.json.JSONObject) {
            return;
        }

        java.util.ArrayList<BookChapter> chapters = new java.util.ArrayList<>();
        org.json.JSONObject registers = merged.getJSONObject("registers");
        java.util.Iterator<String> iterator = registers.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object chapterValue = WorkspaceMetadata.value(merged, key, null);
            if (key.startsWith("chapter:") && chapterValue instanceof org.json.JSONObject) {
                chapters.add(BookChapter.parse((org.json.JSONObject) chapterValue));
            }
        }
        java.util.Collections.sort(chapters, BookChapter.ORDER);
        if (chapters.isEmpty()) {
            return;
        }
        BookChapter restored = null;
        org.json.JSONObject[] sides = {left, right};
        org.json.JSONObject winner = null;
        // The lost chapter's register is taken from whichever side compares greater under
        // WorkspaceMetadata.compare, giving its last known position.
        for (org.json.JSONObject side : sides) {
            org.json.JSONObject sideRegisters = side.getJSONObject("registers");
            org.json.JSONObject register = sideRegisters.optJSONObject(
                    "chapter:" + location.chapterId);
            if (register != null && register.opt("value") instanceof org.json.JSONObject
                    && (winner == null || WorkspaceMetadata.compare(register, winner) > 0)) {
                winner = register;
                restored = BookChapter.parse(register.getJSONObject("value"));
            }
        }
        // Defaults to the last chapter when the lost chapter is unknown or nothing is ordered
        // after it.
        BookChapter replacement = chapters.get(chapters.size() - 1);
        if (restored != null) {
            for (BookChapter chapter : chapters) {
                if (BookChapter.ORDER.compare(chapter, restored) > 0) {
                    replacement = chapter;
                    break;
                }
            }
        }
        // Writes straight into the location register and reuses its time and device for the
        // notice, and keeps the old updatedAt, unlike apply which stamps the current time.
        org.json.JSONObject locationRegister = registers.getJSONObject("location");
        locationRegister.put("value", new ReaderLocation("", "", 0, 0,
                location.updatedAt).inChapter(merged.getString("id"), replacement.id).toJson());
        registers.put("chapterRemovedNotice", new org.json.JSONObject()
                .put("value", true).put("time", locationRegister.get("time"))
                .put("device", locationRegister.get("device")));
    }

    static int percentRead(android.content.Context context, WorkspaceLibrary.Book book) {
        Object value = WorkspaceMetadata.value(book.metadata, "location", null);
        // Archive books store a fraction in bookProgress, so 0.425 becomes 43.
        if (book.isArchiveBook()) {
            return value instanceof org.json.JSONObject
                    ? Math.round((float) ((org.json.JSONObject) value)
                    .optDouble("bookProgress", 0) * 100f) : 0;
        }
        ReaderLocation location = value instanceof org.json.JSONObject
                ? ReaderLocation.fromJson((org.json.JSONObject) value) : null;
        // Without a synced location, the local store is read using the document's stable id.
        if (location == null) {
            location = new ReaderStateStore(context).readLocalLocation(
                    new net.daldania.markor.model.FileDocumentSource(book.document()).getStableId());
        }
        return Math.round(progress(book, location) * 100f);
    }

    static float progress(WorkspaceLibrary.Book book, ReaderLocation location) {
        if (location == null) {
            return 0;
        }
        java.util.List<BookChapter> chapters = list(book);
        // Version 1 locations already hold whole-book progress; other metadata combines the
        // chapter list with the in-chapter progress through BookProgress.fraction.
        if (book.metadata != null && book.metadata.optInt("version") == 1) {
            return location.progress;
        }
        return BookProgress.fraction(chapters, location.chapterId, location.progress);
    }
}
