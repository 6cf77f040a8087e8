/*
 * Copies a document and the local resources it references into a staging folder, checks each copy
 * against fingerprints taken earlier, and hands the result to a publisher that places it in the
 * notebook. scan reads the document once, picks UTF-16 or UTF-8 from its leading bytes, asks
 * CollectionResourceScanner for references, and records the size and SHA-256 of each readable
 * resource in a Plan. execute later re-reads the document and every resource and aborts if any
 * hash or length differs. Every streaming loop polls a shared Cancellation, which surfaces as
 * InterruptedIOException. Staging work lives in a random-UUID folder tagged with a marker file,
 * and deletion only ever proceeds inside folders carrying that marker.
 */
package net.daldania.markor.activity;


import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

abstract class NotebookCollection {
	/**
	 * Assets opens a resource by its referenced path, Input reopens the document so execute can
	 * read it again, Progress receives cumulative byte counts per entry, and Publisher moves the
	 * staged payload into the notebook and returns where it landed.
	 */
	interface Assets { InputStream open(String path) throws IOException; }
	interface Input { InputStream open() throws IOException; }
	interface Progress { void update(String entry, long bytes); }
	interface Publisher { File publish(File staging, File notebook, String name) throws IOException; }

	/**
	 * Flag shared between the worker and whoever cancels; only the first cancel stores its source,
	 * so cancel("timeout") followed by cancel() still reports "timeout", and reason() stays empty
	 * until a cancel happens.
	 */
	static final class Cancellation {
		private volatile boolean cancelled;
		private volatile String source = "";
		synchronized void cancel() { cancel("user"); }
		synchronized void cancel(String source) { if (!cancelled) { this.source = source; } cancelled = true; }
		String reason() { return source; }
		synchronized void check() throws InterruptedIOException { if (cancelled) { throw new InterruptedIOException("cancelled");} }
	}

	static Assets files(final File root) {
		return path -> {
			// Canonical resolution means paths with ".." or links leading outside root, as well as
			// directories, raise FileNotFoundException, which scan records as MISSING.
			File file = new File(root, path).getCanonicalFile();
			if (!inside(root, file) || !file.isFile()) { throw new FileNotFoundException(path);}
			return new FileInputStream(file);
		};
	}

	/**
	 * bytes is -1 and digest null when scan did not read the resource; replacement, when set,
	 * overwrites the copied file once it has been verified.
	 */
	static final class Resource {
		final CollectionResourceScanner.Reference reference;
		final CollectionResourceScanner.Problem problem;
		final long bytes;
		final byte[] digest;
		byte[] replacement;
		Resource(CollectionResourceScanner.Reference reference, CollectionResourceScanner.Problem problem, long bytes, byte[] digest) {
			this.reference = reference; this.problem = problem; this.bytes = bytes; this.digest = digest;
		}
	}

	/**
	 * Snapshot produced by scan and consumed by execute; entry is the document's file name inside
	 * the payload, and originalDocument holds the bytes whose hash execute compares with a fresh
	 * read.
	 */
	static final class Plan {
		final String name;
		final byte[] document;
		final List<Resource> resources;
		final Input source;
		final Assets assets;
		String entry;
		byte[] originalDocument;
		Plan(String name, byte[] document, List resources, Input source, Assets assets) {
			this.name = ReaderNotebookCollector.safeDisplayName(name);
			this.document = document;
			this.resources = Collections.unmodifiableList(resources);
			this.source = source;
			this.assets = assets;
			entry = this.name;
			originalDocument = document;
		}
		/**
		 * Counts resources with any problem, which are exactly the ones execute skips and reports
		 * as missing.
		 */
		int missing() {
			int count = 0;
			for (Object value : resources) {
				Resource resource = (Resource) value;
				if (resource.problem != CollectionResourceScanner.Problem.NONE) {count++;}
			}
			return count;
		}

		/** Conservative source bytes plus replacement bytes that may coexist while copying. */
		long bytes() {
			long total = this.document.length;
			for (Object value : resources) {
				Resource resource = (Resource) value;
				// Unread resources (bytes -1) add nothing; for example a 10 KB document plus a 200
				// KB image with a 50 KB replacement gives 210 KB, since only the larger of the two
				// is counted.
				if (resource.bytes >= 0) {total += Math.max(resource.bytes, resource.replacement == null ? 0 : resource.replacement.length);}
			}
			return total;
		}
	}

	static final class Result {
		final File document;
		final List<Resource> missing;
		Result(File document, List missing) { this.document = document; this.missing = Collections.unmodifiableList(missing); }
	}

	/**
	 * Each reference without a scanner problem becomes CHANGED if its path is in changedPaths,
	 * UNREADABLE if there are no assets, and otherwise is streamed into a SHA-256 digest only,
	 * recording its size and hash. A failing resource is recorded rather than aborting the scan;
	 * only cancellation propagates.
	 */
	static Plan scan(String name, Input documentSource, Assets assets, Cancellation cancellation, Progress progress, Set changedPaths)
			throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = documentSource.open()) { transfer(in, bytes, cancellation, progress, name, null); }
		byte[] document = bytes.toByteArray();
		// A leading FF FE or FE FF byte-order mark selects UTF_16, whose decoder takes the byte
		// order from that mark; anything else, including documents under two bytes, is decoded as
		// UTF-8.
		Charset encoding = document.length >= 2 && (document[0] == (byte) 0xFF && document[1] == (byte) 0xFE || document[0] == (byte) 0xFE && document[1] == (byte) 0xFF)
			? StandardCharsets.UTF_16 : StandardCharsets.UTF_8;
		String markdown = new String(document, encoding);
		List resources = new ArrayList();
		// Only documents the scanner treats as Markdown are searched for references; any other
		// document yields a plan with no resources.
		List scanned = CollectionResourceScanner.isMarkdownDocument(name)
			? CollectionResourceScanner.scan(markdown)
			: Collections.emptyList();
		for (Object value : scanned) {
			CollectionResourceScanner.Reference reference = (CollectionResourceScanner.Reference) value;
			cancellation.check();
			CollectionResourceScanner.Problem problem = reference.problem;
			long bytesCopied = -1;
			byte[] digest = null;
			if (problem == CollectionResourceScanner.Problem.NONE) {
				if (changedPaths.contains(reference.path)) {
					problem = CollectionResourceScanner.Problem.CHANGED;
				} else if (assets == null) { problem = CollectionResourceScanner.Problem.UNREADABLE;
				} else {
					try (InputStream in = assets.open(reference.path)) {
						MessageDigest payloadDigest = sha256();
						bytesCopied = transfer(in, null, cancellation, progress, reference.original, payloadDigest);
						digest = payloadDigest.digest();
					} catch (InterruptedIOException exception) {
						throw exception;
					} catch (FileNotFoundException exception) {
						problem = CollectionResourceScanner.Problem.MISSING;
					} catch (IOException | SecurityException exception) {
						problem = CollectionResourceScanner.Problem.UNREADABLE;
					}
				}
			}
			// A reference to the document's own sanitized name targets the same payload path as
			// the document entry, so it is marked UNSUPPORTED even after a successful read and is
			// never copied over the document.
			if (reference.path.equals(ReaderNotebookCollector.safeDisplayName(name))) { problem = CollectionResourceScanner.Problem.UNSUPPORTED;}
			resources.add(new Resource(reference, problem, bytesCopied, digest));
		}
		return new Plan(name, document, resources, documentSource, assets);
	}

	/**
	 * Steps run in order: folders are checked, free space is compared with plan.bytes(), a fresh
	 * tagged operation folder is created, the document is re-read and hashed before anything else
	 * is written, resources are copied and verified, and only then is the payload published. The
	 * finally block removes the operation folder on success and on any exception.
	 */
	static Result execute(Plan plan, File markorRoot, File stagingRoot, Cancellation cancellation, Progress progress,
		Publisher publisher, boolean forceCollection) throws IOException {
		if (!markorRoot.isDirectory() && !markorRoot.mkdirs()) {throw new IOException("notebook");}
		// Staging inside the notebook is refused so half-copied files never sit among notebook
		// contents.
		if (inside(markorRoot, stagingRoot)) {throw new IOException("Staging must be outside notebook");}
		if (!stagingRoot.isDirectory() && !stagingRoot.mkdirs()) {throw new IOException("staging");}
		// A usable space of 0 skips the check; otherwise, for example, 1 MB free against a 2 MB
		// plan fails with "space".
		if (stagingRoot.getUsableSpace() > 0 && stagingRoot.getUsableSpace() < plan.bytes()) {throw new IOException("space");}
		File operation = new File(stagingRoot, UUID.randomUUID().toString());
		if (!operation.mkdir()) {throw new IOException("staging");}
		try {
			// Written first so removeOwnedOperation, which only clears folders whose marker holds
			// exactly this text, can remove this folder even if a later step fails.
			try (FileOutputStream marker = new FileOutputStream(new File(operation, ".owner"))) { marker.write("MDViewer collection v1".getBytes(StandardCharsets.UTF_8)); }
			MessageDigest sourceDigest = sha256();
			try (InputStream freshSource = plan.source.open()) {
				transfer(freshSource, null, cancellation, progress, plan.name, sourceDigest);
			}
			// An edit to the document between scan and execute changes the hash and aborts with
			// document_changed instead of publishing stale text.
			if (!Arrays.equals(sourceDigest.digest(), sha256().digest(plan.originalDocument))) {throw new IOException("document_changed");}
			// A document with no references and no forcing is written directly as the file
			// "payload"; otherwise payload is a folder holding the document under entry beside its
			// resources.
			boolean collection = forceCollection || !plan.resources.isEmpty();
			File payload = new File(operation, "payload");
			if (collection && !payload.mkdir()) {throw new IOException("staging");}
			File output = collection ? new File(payload, plan.entry) : payload;
			if (collection) {
				// entry is not final and can be changed after the plan is built, so it is confined
				// to payload before anything is written there.
				if (!inside(payload, output)) {throw new IOException("entry");}
				if (!output.getParentFile().isDirectory() && !output.getParentFile().mkdirs()) {throw new IOException("directory");}
			}
			// The sync pushes the bytes to storage before publish can move them.
			try (FileOutputStream out = new FileOutputStream(output)) { out.write(plan.document); out.getFD().sync(); }
			List missing = new ArrayList();
			for (Object value : plan.resources) {
				Resource resource = (Resource) value;
				cancellation.check();
				// Resources with problems are collected for the result instead of being copied.
				if (resource.problem != CollectionResourceScanner.Problem.NONE) {
					missing.add(resource);
					continue;
				}
				File file = new File(payload, resource.reference.path);
				// A resource path escaping payload aborts the whole run rather than just skipping
				// that resource.
				if (!inside(payload, file)) {throw new IOException("path");}
				try {
					if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) {throw new IOException("directory");}
					long total; MessageDigest digest = sha256();
					try (FileOutputStream out = new FileOutputStream(file)) {
						InputStream in = null;
						// Open failures are wrapped in ResourceFailure carrying the path, so
						// callers can tell which resource failed.
						try { in = plan.assets.open(resource.reference.path); }
						catch (IOException | SecurityException exception) { throw new ResourceFailure(resource.reference.path, new IOException(exception)); }
						try { total = copyResource(in, out, cancellation, progress, resource.reference.path, digest); }
						finally { if (in != null) { in.close(); } }
						out.getFD().sync();
					}
					// Both length and SHA-256 must match what scan recorded; a resource edited
					// since scan aborts the run with a ResourceFailure whose cause says "changed".
					if (total != resource.bytes || !Arrays.equals(digest.digest(), resource.digest)) {
						throw new ResourceFailure(resource.reference.path, new IOException("changed"));
					}
					// Replacement bytes are written only after the original copy passed
					// verification, overwriting that copy in place.
					if (resource.replacement != null) {
						try (FileOutputStream replacement = new FileOutputStream(file)) {
							replacement.write(resource.replacement);
							replacement.getFD().sync();
						}
					}
				} catch (InterruptedIOException cancellationError) {
					throw cancellationError;
				}
			}
			// Drops the last extension for the collection folder name: notes.md gives notes,
			// archive.tar.gz gives archive.tar, and .md gives an empty stem that falls back to
			// document.
			String stem = plan.name.replaceFirst("\\.[^.]+$", "");
			if (stem.isEmpty()) { stem = "document"; }
			cancellation.check();
			File target = publisher.publish(payload, markorRoot, collection ? stem : plan.name);
			// For a collection the publisher returns the folder, so the document lies at entry
			// inside it; a single file is returned as published.
			return new Result(collection ? new File(target, plan.entry) : target, missing);
		} finally {
			// Cleanup errors are swallowed so they neither replace the result nor mask an
			// exception already thrown.
			try { removeOwnedOperation(operation); }
			catch (IOException ignored) { }
		}
	}

	static final class ResourceFailure extends IOException {
		final String path;
		ResourceFailure(String path, IOException cause) { super(path, cause); this.path = path; }
	}

	/**
	 * Unlike transfer, checks cancellation before each read and wraps read errors in
	 * ResourceFailure naming the entry; write errors pass through unwrapped.
	 */
	private static long copyResource(InputStream in, OutputStream out, Cancellation cancellation, Progress progress,
			String entry, MessageDigest digest) throws IOException {
		byte[] buffer = new byte[32 * 1024]; long total = 0;
		while (true) {
			cancellation.check();
			int read;
			try { read = in.read(buffer); } catch (IOException exception) { throw new ResourceFailure(entry, exception); }
			if (read < 0) {return total;}
			out.write(buffer, 0, read); digest.update(buffer, 0, read); total += read;
			progress.update(entry, total);
		}
	}

	/**
	 * out and digest may each be null, so one loop can buffer, hash, or both. Cancellation is
	 * checked after each chunk and once more at end of stream; returns the total bytes read.
	 */
	private static long transfer(InputStream in, OutputStream out, Cancellation cancellation, Progress progress,
			String entry, MessageDigest digest) throws IOException {
		byte[] buffer = new byte[32 * 1024]; long total = 0;
		for (int read; (read = in.read(buffer)) != -1;) {
			cancellation.check(); 
			if (out != null) { out.write(buffer, 0, read); } 
			if (digest != null) { digest.update(buffer, 0, read); } 
			total += read; 
			progress.update(entry, total);
		}
		cancellation.check();
		return total;
	}

	private static MessageDigest sha256() {
		try { return MessageDigest.getInstance("SHA-256"); } catch (Exception exception) { throw new IllegalStateException(exception); }
	}

	static boolean inside(File root, File file) throws IOException {
		// The trailing separator keeps /a/bc from counting as inside /a/b, and the root itself
		// counts as inside; failures to resolve canonical paths surface as IOException.
		return file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)
			|| file.getCanonicalFile().equals(root.getCanonicalFile());
	}

	static void cleanOrphans(File root) throws IOException {
		File[] children = root.listFiles();
		if (children != null) {
			for (File child : children) {
				// Only 36-character names of lowercase hex digits and hyphens, the shape
				// UUID.randomUUID().toString() produces, are considered, and each must still carry
				// the marker before anything is deleted.
				if (child.getName().matches("[0-9a-f-]{36}") && inside(root, child)) { removeOwnedOperation(child); }
			}
		}
	}

	private static void removeOwnedOperation(File operation) throws IOException {
		File marker = new File(operation, ".owner");
		if (!marker.isFile()) { return; }
		byte[] first = new byte[64]; int count;
		try (InputStream in = new FileInputStream(marker)) { count = in.read(first); }
		// A folder without the marker, or whose marker's first read (at most 64 bytes) does not
		// equal the fixed text, is left untouched.
		if (count <= 0 || !new String(first, 0, count, StandardCharsets.UTF_8).equals("MDViewer collection v1")) {
			return;
		}
		File[] children = operation.listFiles();
		if (children == null) { throw new IOException("Could not list temporary collection"); }
		for (File child : children) {
			if (!child.equals(marker)) { removeTree(operation, child); }
		}
		// The marker goes last, so a failure partway leaves the folder still recognized as owned
		// for a later cleanOrphans run.
		if (!marker.delete() && marker.exists()) { throw new IOException("Could not clean collection marker"); }
		if (!operation.delete() && operation.exists()) { throw new IOException("Could not clean temporary collection"); }
	}

	private static void removeTree(File owner, File file) throws IOException {
		// Each path is re-checked canonically, so a link resolving outside the operation folder
		// stops cleanup with an exception instead of being followed.
		if (!inside(owner, file)) { throw new IOException("Cleanup path outside operation"); }
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) { removeTree(owner, child); }
			}
		}
		// delete returning false counts as success when the file is already gone.
		if (!file.delete() && file.exists()) { throw new IOException("Could not clean temporary collection"); }
	}
}
