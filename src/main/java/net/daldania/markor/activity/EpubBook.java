package net.daldania.markor.activity;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import net.daldania.markor.format.ArchiveBookFormat;
import net.daldania.markor.git.EpubSyncPolicy;
import net.daldania.markor.git.NotebookCollectionPublisher;
import net.daldania.markor.model.DocumentSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import lombok.SneakyThrows;

final class EpubBook implements Closeable {
	private static final byte[] MIME = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
	private static boolean recoveredInputs;
	private final Map<String, BookZipArchive.Entry> members = new HashMap<>();
	final File repository;
	final File archive;
	private final boolean temporary;
	final String hash;
	final String name;
	private final NotebookCollection.Cancellation cancel;
	@Nullable
	private volatile WorkspaceLibrary.Book book;
	private final ZipFile zip;
	private final ChmArchive chm;
	final ArchiveBookFormat format;
	final int language;
	final JSONArray entries;

	private EpubBook(File repository, File archive, boolean temporary,
	                 String hash, @Nullable String name,
	                 NotebookCollection.Cancellation cancel, ArchiveBookFormat format) throws IOException, JSONException {
		this.format = format;
		this.repository = repository;
		this.archive = archive;
		this.temporary = temporary;
		this.hash = hash;
		this.name = name == null ? format.name() : name;
		this.cancel = cancel;
		File directory = directory();
		if (directory.isDirectory()) {
			WorkspaceLibrary.Book book = WorkspaceLibrary.read(directory);
			// An existing shelf directory for this format and hash must record the same source id.
			if (!(format.id + ":" + hash).equals(book.sourceId)) {
				throw new IOException("书架中存在冲突的原书记录");
			}
			this.book = book;
		}
		if (format == ArchiveBookFormat.CHM) {
			chm = new ChmArchive(archive, cancel);
			zip = null;
			language = chm.language;
			entries = chm.entries;
			return;
		}
		chm = null;
		language = 0;
		entries = new JSONArray();
		// Malformed ZIP structures are reported as a single I/O error.
		List<BookZipArchive.Entry> inspected;
		try (RandomAccessFile file = new RandomAccessFile(archive, "r")) {
			inspected = BookZipArchive.inspect(file);
		} catch (ZipException | EOFException e) {
			throw new IOException("EPUB 文件已损坏，或归档结构超出支持范围", e);
		}
		for (BookZipArchive.Entry entry : inspected) {
			cancel.check();
			// Directory entries (names ending in "/") are neither listed nor readable.
			if (!entry.name.endsWith("/")) {
				entries.put(new JSONObject().put("path", entry.name).put("size", entry.size));
				members.put(entry.name, entry);
			}
		}
		// container.xml is required, while mimetype is optional but must be exact when present.
		if (!members.containsKey("META-INF/container.xml")) {
			throw new IOException("文件缺少 EPUB 书籍清单");
		}
		// The direct-entry parser owns structural EPUB rules. ZipFile is retained only
		// for selective member reads after its content metadata exactly matches that parser.
		zip = new ZipFile(archive);
		try {
			if (members.containsKey("mimetype")) {
				// The size is checked before reading, so an oversized mimetype member fails
				// without being read.
				if (members.get("mimetype").size != MIME.length) {
					throw new IOException("EPUB 文件类型标记无效");
				}
				byte[] expected = MIME;
				byte[] value = new byte[expected.length];
				try (InputStream stream = open("mimetype")) {
					DataInputStream data = new DataInputStream(stream);
					data.readFully(value);
					// readFully fills exactly the expected length, so any further byte means the
					// value is longer than expected.
					if (stream.read() != -1 || !Arrays.equals(value, expected)) {
						throw new IOException("EPUB 文件类型标记无效");
					}
				}
			}
		} catch (Exception e) {
			// The constructor did not complete, so close() will never run; the ZipFile must be
			// closed here.
			zip.close();
			throw e;
		}
	}

	static boolean hasMimeHeader(File file) {
		try (InputStream stream = new FileInputStream(file)) {
			DataInputStream data = new DataInputStream(stream);
			byte[] values = new byte[30];
			data.readFully(values);
			// The local header must have compression method 0 (stored), a name length of 8 and no
			// extra field, so the member's bytes follow the header directly. Files shorter than 30
			// bytes fail readFully and return false.
			if (BookZipArchive.u32(values, 0) != 0x04034b50 ||
				BookZipArchive.u16(values, 8) != 0 ||
				BookZipArchive.u16(values, 26) != 8 ||
				BookZipArchive.u16(values, 28) != 0) {
				return false;
			}
			// Reads the 8-byte name and the 20 stored value bytes that follow it (28 bytes) and
			// compares them as one string.
			byte[] name = new byte[MIME.length + 8];
			data.readFully(name);
			return "mimetypeapplication/epub+zip".equals(new String(name, StandardCharsets.US_ASCII));
		} catch (IOException | SecurityException e) {
			return false;
		}
	}

	private static synchronized void recoverInputs(File cacheDir) {
		// Runs once per process, before any temp file of this process exists. Leftover inputs from
		// earlier runs are removed, while later ones are kept.
		if (!recoveredInputs) {
			File[] files = cacheDir.listFiles(file -> file.isFile() && file.getName().matches("epub-input--?[0-9]+\\.tmp"));
			if (files != null) {
				for (File file : files) {
					file.delete();
				}
			}
			recoveredInputs = true;
		}
	}

	static EpubBook prepare(Context context, File repository, DocumentSource source, @Nullable String filenameHint,
	                        NotebookCollection.Cancellation cancel) throws IOException, JSONException {
		recoverInputs(context.getCacheDir());
		if (source == null) {
			throw new IOException("原书来源不可用");
		}
		File shelf = new WorkspaceLibrary(repository).shelf();
		File source_file = source.asFile();
		String name = filenameHint == null ? source.getDisplayName() : filenameHint;
		ArchiveBookFormat hinted = ArchiveBookFormat.from(name, source.getMimeType());
		// Reuse applies only when the source is already the original file inside a shelf book
		// directory (shelf/<dir>/<original> with its metadata file beside it). It is then hashed
		// in place and not copied.
		boolean reuse = source_file != null && hinted != null && hinted.original.equals(source_file.getName()) &&
			source_file.getParentFile() != null && source_file.getParentFile().getParentFile() != null &&
			shelf.getCanonicalFile().equals(source_file.getParentFile().getParentFile().getCanonicalFile()) &&
			new File(source_file.getParentFile(), hinted.metadataFile).isFile() &&
			WorkspaceLibrary.inside(shelf, source_file);
		File temporary = reuse ? source_file : File.createTempFile("epub-input-", ".tmp", context.getCacheDir());
		MessageDigest digest = null;
		try {
			digest = BookImportGraph.hash();
			try (InputStream stream = source.openInputStream(context);
			     FileOutputStream copy = reuse ? null : new FileOutputStream(temporary)) {
				copy(stream, copy, digest, cancel);
			}
			String hash = ChapterBookImporter.hex(digest.digest());
			ArchiveBookFormat format = hinted;
			if (format == null) {
				format = hasChmHeader(temporary) ? ArchiveBookFormat.CHM : ArchiveBookFormat.EPUB;
			}
			// A reused file's directory name must still equal format-hash of its current content.
			if (reuse && !source_file.getParentFile().getName().equals(format.id + "-" + hash)) {
				throw new IOException("书架中的原书已被其他程序修改");
			}
			return new EpubBook(repository, temporary, !reuse, hash, name, cancel, format);
		} catch (Throwable t) {
			// Only the copied temp file is removed on failure; a reused shelf original is never
			// deleted.
			if (!reuse) {
				temporary.delete();
			}
			throw t;
		}
	}

	static boolean hasChmHeader(File file) {
		try (DataInputStream stream = new DataInputStream(new FileInputStream(file))) {
			// Compares the first four bytes, read big-endian. Files shorter than four bytes return
			// false.
			return stream.readInt() == 0x49545346;
		} catch (IOException e) {
			return false;
		}
	}

	private File directory() {
		return new File(new WorkspaceLibrary(repository).shelf(), format.id + "-" + hash);
	}

	InputStream open(String path) throws IOException {
		if (chm != null) {
			return chm.open(path);
		}
		BookZipArchive.Entry entry = members.get(path);
		if (entry == null) {
			throw new IOException("EPUB 资源不存在");
		}
		ZipEntry value = zip.getEntry(path);
		// ZipFile must report the same size and CRC as the direct-entry parser; otherwise the two
		// readers disagree about this member and nothing is read.
		if (value == null || value.getSize() != entry.size || value.getCrc() != entry.crc) {
			throw new IOException("EPUB 资源目录不一致");
		}
		// Checks the bytes actually delivered. It throws as soon as the count passes the declared
		// size, and at end of stream if the count or CRC differs from the directory.
		class VerifiedEntryStream extends FilterInputStream {
			long bytesRead;
			final CRC32 crc = new CRC32();

			VerifiedEntryStream(InputStream source) {
				super(source);
			}

			@Override
			public int read(@NonNull byte[] buffer, int offset, int length) throws IOException {
				int count = super.read(buffer, offset, length);
				if (count > 0) {
					bytesRead += count;
					crc.update(buffer, offset, count);
					if (bytesRead > entry.size) {
						throw new IOException("EPUB 展开超过容量限制");
					}
				} else if (count < 0 && (bytesRead != entry.size || crc.getValue() != entry.crc)) {
					throw new IOException("EPUB 资源损坏");
				}
				return count;
			}

			@Override
			public int read() throws IOException {
				byte[] value = new byte[1];
				return read(value, 0, 1) == -1 ? -1 : value[0] & 0xff;
			}

		}
		return new VerifiedEntryStream(zip.getInputStream(value));
	}

	private static void copy(InputStream from, @Nullable FileOutputStream to, @Nullable MessageDigest digest,
	                         NotebookCollection.Cancellation cancel) throws IOException {
		if (from == null) {
			throw new IOException("无法读取原书");
		}
		byte[] buffer = new byte[65536];
		long total = 0;
		for (int count; (count = from.read(buffer)) != -1; ) {
			cancel.check();
			if (Thread.currentThread().isInterrupted()) {
				throw new InterruptedIOException();
			}
			total += count;
			// The 512 MiB limit (536870912 bytes) is checked before the chunk is hashed or
			// written.
			if (total > 536870912L) {
				throw new IOException("原书文件超过 512 MiB");
			}
			if (digest != null) {
				digest.update(buffer, 0, count);
			}
			if (to != null) {
				to.write(buffer, 0, count);
			}
		}
		if (to != null) {
			// Synced so the copy is on disk before anything relies on it.
			to.getFD().sync();
		}
	}

	@Nullable
	JSONObject location() {
		Object value = book == null ? null : WorkspaceMetadata.value(book.metadata, "location", null);
		return value instanceof JSONObject ? (JSONObject) value : null;
	}

	JSONArray bookmarks() {
		JSONArray result = new JSONArray();
		if (book != null) {
			JSONObject metadata = book.metadata.optJSONObject("registers");
			for (Iterator<String> i = metadata.keys(); i.hasNext(); ) {
				String key = i.next();
				Object value = WorkspaceMetadata.value(book.metadata, key, null);
				if (key.startsWith("bookmark:") && value instanceof JSONObject) {
					result.put(value);
				}
			}
		}
		return result;
	}

	String displayName() {
		return book == null ? name : book.title;
	}

	String originalName() {
		return book == null ? name : book.metadata.optString("originalName", name);
	}

	WorkspaceLibrary.Book shelfBook() {
		return book;
	}

	@SneakyThrows
	void refreshInformation() throws IOException {
		synchronized (WorkspaceLibrary.class) {
			WorkspaceLibrary.Book updated = WorkspaceLibrary.read(directory());
			// The refreshed record must keep the same id and still be available before it replaces
			// the cached book.
			if (!updated.id.equals(bookId()) || !updated.available()) {
				throw new IOException("书架中的原书不可用");
			}
			book = updated;
		}
	}

	long durationMs() {
		WorkspaceLibrary.Book book = this.book;
		Object value = book == null ? null : WorkspaceMetadata.value(book.metadata, "readingDurationMs", 0L);
		// Copied to a local so one snapshot is read; negative stored values count as 0.
		return value instanceof Number ? Math.max(0, ((Number) value).longValue()) : 0;
	}

	String bookId() {
		return book == null ? idFromHash(hash) : book.id;
	}

	static String idFromHash(String hash) {
		// Needs at least 32 characters. It formats them as 8-4-4-4-12, e.g.
		// "0123456789abcdef0123456789abcdef" becomes "01234567-89ab-cdef-0123-456789abcdef".
		String id = hash.substring(0, 32);
		return id.substring(0, 8) + "-" + id.substring(8, 12) + "-" + id.substring(12, 16) + "-" + id.substring(16, 20) + "-" + id.substring(20);
	}

	void publish(JSONObject package_) throws Exception {
		WorkspaceLibrary library = new WorkspaceLibrary(repository);
		NotebookCollectionPublisher.updateBook(repository, cancel::check, () -> {
			synchronized (WorkspaceLibrary.class) {
				cancel.check();
				library.ensureDirectories();
				File finalDirectory = directory();
				if (!WorkspaceLibrary.inside(library.shelf(), finalDirectory)) {
					throw new IOException("书架目录无效");
				}
				JSONObject registry = WorkspaceMetadata.read(new File(library.shelf(), ".mdviewer-shelf.json"), "shelf");
				if (!finalDirectory.exists()) {
					String id = idFromHash(hash);
					// A hash-derived id that the registry marks as deleted is replaced by a random
					// UUID, so the new book does not inherit the deletion.
					if (Boolean.TRUE.equals(WorkspaceMetadata.value(registry, "deleted:" + id, Boolean.FALSE))) {
						id = UUID.randomUUID().toString();
					}
					String title = package_.optString("title").trim();
					if (title.isEmpty()) {
						// The .epub or .chm suffix is dropped case-insensitively, e.g.
						// "Novel.EPUB" becomes "Novel".
						title = name.replaceFirst("(?i)\\.(epub|chm)$", "").trim();
					}
					if (title.isEmpty()) {
						title = format.name();
					}
					// The book is assembled in a prepared directory and then renamed into the shelf.
					ChapterBookImporter.recover(repository, cancel);
					ChapterBookImporter.Prepared prepared = new ChapterBookImporter.Prepared(repository, null);
					File temporary = prepared.payload;
					boolean exported = false;
					try {
						try (InputStream stream = new FileInputStream(archive);
						     FileOutputStream output = new FileOutputStream(new File(temporary, format.original))) {
							copy(stream, output, null, cancel);
						}
						exported = true;
					} finally {
						// The prepared directory is released here only if the copy failed;
						// otherwise the finally below releases it.
						if (!exported) {
							ChapterBookImporter.release(prepared);
						}
					}
					try {
						long now = System.currentTimeMillis();
						WorkspaceLibrary.Book book = new WorkspaceLibrary.Book(id, format.id + ":" + hash,
							format.original, title, temporary, now, now);
						book.metadata = WorkspaceMetadata.fresh("book")
							.put("format", format.id)
							.put("originalName", name);
						JSONArray spine = package_.getJSONArray("spine");
						int chapters = 0;
						for (int i = 0; i < spine.length(); i++) {
							// Spine items without a "linear" flag count as chapters.
							if (spine.getJSONObject(i).optBoolean("linear", true)) {
								chapters++;
							}
						}
						if (chapters == 0) {
							throw new IOException("原书没有可阅读的正文");
						}
						book.metadata.put("chapterCount", chapters);
						WorkspaceMetadata.set(book.metadata, "author", package_.optString("author"));
						String language = package_.optString("language");
						if (BookInformation.validLanguage(language)) {
							WorkspaceMetadata.set(book.metadata, "language", language);
						}
						cacheCover(temporary, package_.optString("cover"));
						WorkspaceLibrary.save(book);
						EpubSyncPolicy.prepare(temporary, archive.length());
						cancel.check();
						// The rename is the step that makes the book visible on the shelf; any
						// earlier failure leaves no shelf directory.
						if (!temporary.renameTo(finalDirectory)) {
							throw new IOException("无法发布原书到书架");
						}
						this.book = WorkspaceLibrary.read(finalDirectory);
					} finally {
						ChapterBookImporter.release(prepared);
					}
					return;
				}
				// For an existing directory the source and availability are verified, and then
				// only openedAt is updated.
				book = WorkspaceLibrary.read(finalDirectory);
				if (!book.sourceId.equals(format.id + ":" + hash) || !book.available()) {
					throw new IOException("书架中的原书不完整");
				}
				if (Boolean.TRUE.equals(WorkspaceMetadata.value(registry, "deleted:" + book.id, Boolean.FALSE))) {
					throw new IOException("书籍已移除，请先完成书架同步");
				}
				book.openedAt = System.currentTimeMillis();
				WorkspaceLibrary.save(book);
			}
		});
		if (book != null) {
			WorkspaceHomeLoader.booksChanged(repository);
		}
		// The temporary copy is no longer needed once the shelf holds its own copy of the
		// original.
		if (temporary) {
			archive.delete();
		}
	}

	private void cacheCover(File directory, String path) throws IOException {
		BookZipArchive.Entry entry = members.get(path);
		// The cover size comes from the ZIP directory or from the CHM archive.
		long size = chm == null ? (entry == null ? -1 : entry.size) : chm.size(path);
		// Covers are cached only when the size is known and at most 8 MiB. A missing, unreadable
		// or trailing-data cover is skipped without error.
		if (size < 0 || size > 8 * 1024 * 1024) {
			return;
		}
		byte[] bytes = new byte[(int) size];
		try (DataInputStream stream = new DataInputStream(open(path))) {
			stream.readFully(bytes);
			if (stream.read() != -1) {
				return;
			}
		} catch (IOException ignored) {
			return;
		}
		try (FileOutputStream output = new FileOutputStream(new File(directory, ".mdviewer-cover"))) {
			output.write(bytes);
			output.getFD().sync();
		}
	}

	void update(String name, Object value) throws Exception {
		if (book == null) {
			return;
		}
		NotebookCollectionPublisher.updateBook(repository, () -> {
			synchronized (WorkspaceLibrary.class) {
				WorkspaceLibrary.Book current = WorkspaceLibrary.read(directory());
				if (!current.id.equals(book.id)) {
					throw new IOException("书架中的书籍已更改");
				}
				// readingDurationMs accumulates, e.g. a stored 60000 plus 5000 saves 65000; value
				// must then be a Long. Other names are overwritten.
				Object changed = name.equals("readingDurationMs") ?
					((Number) WorkspaceMetadata.value(current.metadata, name, 0L)).longValue() + (Long) value : value;
				WorkspaceMetadata.set(current.metadata, name, changed);
				WorkspaceMetadata.validate(current.metadata, "book");
				WorkspaceLibrary.save(current);
				book = current;
			}
		});
	}

	// Asks the CHM archive to abort a read in progress.
	void cancelRead() {
		if (chm != null) {
			chm.cancelRead();
		}
	}

	@Override
	public void close() throws IOException {
		try {
			if (chm != null) {
				chm.close();
			} else {
				zip.close();
			}
		} finally {
			// The temporary archive is deleted even if closing the reader throws.
			if (temporary) {
				archive.delete();
			}
		}
	}
}
