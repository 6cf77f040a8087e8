/*
 * Downloads an on-demand reading font into a partial file kept per task generation, and hands the
 * finished file to ReadingFontTasks. When some bytes are already on disk, it resumes with an HTTP
 * Range request guarded by If-Range, and accepts the reply only if the Content-Range matches
 * exactly. Ownership of the font and generation pair is checked at the start, before each chunk
 * and again on error, so a superseded job ends with success and changes nothing. I/O errors are
 * retried up to three attempts, except when storage is full. Input with neither font nor
 * generation only reconciles the stored task state.
 */
package net.daldania.markor.format.markdown;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import lombok.SneakyThrows;
import net.daldania.markor.R;
import net.daldania.markor.feedback.FeedbackTls;

/** Worker for downloading on-demand reading fonts, resuming partial transfers */
public final class ReadingFontWorker extends Worker {
    public ReadingFontWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @SneakyThrows
    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        Context context = getApplicationContext();
        ReadingFontTasks tasks = ReadingFontTasks.get(context);
        String font = getInputData().getString("font");
        String generation = getInputData().getString("generation");
        // Without task data, only reconcile the stored state.
        if (font == null && generation == null) {
            tasks.reconcile();
            return Result.success();
        }
        // A missing generation, a font that is not on demand, or a pair the store no longer owns
        // returns success, so WorkManager does not retry a stale job.
        if (generation == null || !MarkdownFontDownloadManager.isOnDemandFont(font) || !tasks.owns(font, generation)) {
            // Unknown or superseded task: nothing to do.
            return Result.success();
        }
        File partial = tasks.partial(generation);
        long expected = MarkdownFontDownloadManager.size(font);
        HttpURLConnection connection = null;
        try {
            // The bytes already on disk are the resume offset. A file longer than the expected
            // size cannot be a prefix of the font, so it fails as an integrity error.
            long offset = partial.length();
            if (offset > expected) {
                tasks.failTransfer(font, generation, context.getString(R.string.font_error_integrity));
                return Result.failure();
            }
            // When the offset equals the expected size, the network step is skipped and the code
            // goes straight to the length check and finish.
            if (offset < expected) {
                connection = FeedbackTls.open(new URL(MarkdownFontDownloadManager.url(font)));
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(60000);
                // Identity encoding keeps the received byte count and the Range offsets in raw
                // file bytes, matching the expected size.
                connection.setRequestProperty("Accept-Encoding", "identity");
                if (offset > 0) {
                    connection.setRequestProperty("Range", "bytes=" + offset + "-");
                    // If-Range asks the server to send the whole file with status 200 instead of a
                    // 206 range when its tag does not match this value.
                    connection.setRequestProperty("If-Range", "\"" + MarkdownFontDownloadManager.hash(font) + "\"");
                }
                int code = connection.getResponseCode();
                // A server error becomes an IOException, so it takes the retry path in the catch
                // block.
                if (code >= 500) {
                    throw new IOException("HTTP " + code);
                }
                // A range reply counts only if the header is exact. For example, offset 1000 and
                // expected 5000 require "bytes 1000-4999/5000".
                boolean resume = code == 206 && ("bytes " + offset + "-" + (expected - 1) + "/" + expected).equals(connection.getHeaderField("Content-Range"));
                if (code == 200) {
                    // A full 200 body restarts counting at zero, which also opens the file without
                    // append so the old bytes are overwritten.
                    offset = 0;
                } else if (!resume) {
                    // Any other code, including a 206 whose range does not match, fails the task
                    // permanently and includes the status in the message.
                    tasks.failTransfer(font, generation, context.getString(R.string.font_error_network) + " (HTTP " + code + ")");
                    return Result.failure();
                }
                try (InputStream in = connection.getInputStream();
                     FileOutputStream out = new FileOutputStream(partial, offset > 0)) {
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        // Cancellation or loss of ownership is checked per chunk and stops the job
                        // without recording a failure.
                        if (isStopped() || !tasks.owns(font, generation)) {
                            return Result.success();
                        }
                        offset += read;
                        // The size is checked before writing, so an oversized body never adds
                        // bytes past the expected length.
                        if (offset > expected) {
                            tasks.failTransfer(font, generation, context.getString(R.string.font_error_integrity));
                            return Result.failure();
                        }
                        out.write(buffer, 0, read);
                        tasks.progress(font, generation, offset, false);
                    }
                    // The data is forced to storage before the length check and the hand-off to
                    // finish.
                    out.getFD().sync();
                }
            }
            // A stream that ends early leaves a short file. The IOException sends it through the
            // retry path with the partial bytes kept for the next resume.
            if (partial.length() != expected) {
                throw new IOException(context.getString(R.string.font_error_network));
            }
            try {
                // Any exception from finish is reported as a failed transfer, using its message
                // or, when it has none, the integrity error text.
                tasks.finish(font, generation, new FileInputStream(partial));
                return Result.success();
            } catch (Exception e) {
                String error = e.getMessage() == null ? context.getString(R.string.font_error_integrity) : e.getMessage();
                tasks.failTransfer(font, generation, error);
                return Result.failure();
            }
        } catch (IOException e) {
            // If another task took over while the error occurred, this job exits quietly.
            if (!tasks.owns(font, generation)) {
                return Result.success();
            }
            String message = e.getMessage();
            // A full disk is recognised only by its message text and is never retried.
            boolean storage = message != null && (message.contains("ENOSPC") || message.contains("No space left"));
            // Run attempts 0, 1 and 2 retry. Before each retry, the current partial length is
            // recorded with the retry flag set.
            if (!storage && getRunAttemptCount() < 3) {
                long progress = partial.length();
                tasks.progress(font, generation, progress, true);
                return Result.retry();
            }
            tasks.failTransfer(font, generation, context.getString(storage ? R.string.font_error_storage : R.string.font_error_network));
            return Result.failure();
        } finally {
            // The connection is released on every exit path, including early returns inside the
            // copy loop.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
