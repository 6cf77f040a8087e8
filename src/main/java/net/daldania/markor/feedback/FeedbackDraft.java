package net.daldania.markor.feedback;

/**
 * What the user writes into one feedback. Every field is non-null; absent values are empty.
 */
public final class FeedbackDraft {
    /**
     * "bug" or "suggestion".
     */
    public final String type;
    public final String title;
    public final String content;
    /**
     * An optional way to reach the writer (mail address, phone or WeChat id).
     */
    public final String contact;
    /**
     * Optional further text, e.g. the user's own details to a format request.
     */
    public final String details;
    /**
     * The screen or module the feedback comes from, e.g. "home" or "unsupported_format".
     */
    public final String source;

    public FeedbackDraft(String type, String title, String content, String contact, String details, String source) {
        this.type = valueOrEmpty(type);
        this.title = valueOrEmpty(title);
        this.content = valueOrEmpty(content);
        this.contact = valueOrEmpty(contact);
        this.details = valueOrEmpty(details);
        this.source = valueOrEmpty(source);
    }

    private static String valueOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }
}
