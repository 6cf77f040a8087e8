/*
 * Classifies file extensions into image, audio, video and playlist groups held in fixed lowercase
 * sets. Every public check runs its input through normalize first, so "PNG", ".png" and "png" all
 * match alike. isEmbeddedMedia and isUnsupportedLocalAudioVideo combine the basic groups.
 */
package net.daldania.markor.model;

import java.util.Collections;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class DocumentMediaTypePolicy {
    /**
     * Matches RENDERABLE_IMAGE minus "svg", so isImage("svg") is true while isEmbeddedMedia("svg")
     * is false.
     */
    private static final Set EMBEDDED_IMAGE = immutable(
            "jpg", "jpeg", "png", "bmp", "gif", "webp", "heic", "heif", "avif");
    private static final Set RENDERABLE_IMAGE = immutable(
            "jpg", "jpeg", "png", "bmp", "gif", "webp", "heic", "heif", "avif", "svg");
    private static final Set AUDIO = immutable(
            "mp3", "ogg", "flac", "opus", "oga", "wma", "m4a", "aac", "wav", "amr", "mid", "midi", "pcm");
    private static final Set VIDEO = immutable(
            "webm", "mp4", "mpeg4", "mpeg", "mpg", "mkv", "3gp", "ts", "m4v");
    private static final Set PLAYLIST = immutable("m3u", "m3u8");

    public static boolean isImage(final String extension) {
        return RENDERABLE_IMAGE.contains(normalize(extension));
    }

    public static boolean isAudio(final String extension) {
        return AUDIO.contains(normalize(extension));
    }

    public static boolean isVideo(final String extension) {
        return VIDEO.contains(normalize(extension));
    }

    public static boolean isPlaylist(final String extension) {
        return PLAYLIST.contains(normalize(extension));
    }

    public static boolean isEmbeddedMedia(final String extension) {
        return EMBEDDED_IMAGE.contains(normalize(extension)) || isAudio(extension) || isVideo(extension);
    }

    /**
     * Playlists count here but not in isEmbeddedMedia, so "m3u" is true here and false there.
     */
    public static boolean isUnsupportedLocalAudioVideo(final String extension) {
        return isAudio(extension) || isVideo(extension) || isPlaylist(extension);
    }

    private static String normalize(final String extension) {
        // Locale.ROOT keeps case folding the same on any default locale, and null maps to a value
        // that no set contains.
        final String normalized = extension == null ? "" : extension.toLowerCase(Locale.ROOT);
        // Only one leading dot is removed, so "..png" becomes ".png" and matches nothing.
        return normalized.startsWith(".") ? normalized.substring(1) : normalized;
    }

    private static Set immutable(final String... values) {
        return Collections.unmodifiableSet(new java.util.HashSet<>(Arrays.asList(values)));
    }
}
