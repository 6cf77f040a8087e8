package net.daldania.markor.about;

/**
 * Decides which URLs the about and licenses pages may load. Only the two bundled pages can be
 * navigated to, and only files below the bundled about folder can be loaded as resources.
 */
public final class LocalHtmlNavigationPolicy {
    private static final String ABOUT_ROOT = "file:///android_asset/about/";
    private static final String ABOUT_PAGE = "about.html";
    private static final String LICENSES_PAGE = "licenses.html";

    private LocalHtmlNavigationPolicy() {
    }

    public static boolean isAllowedDocument(String url) {
        String path = aboutPath(url);
        return ABOUT_PAGE.equals(path) || LICENSES_PAGE.equals(path);
    }

    public static boolean isAllowedResource(String url) {
        return aboutPath(url) != null;
    }

    /**
     * A licenses link followed from the about page opens the licenses screen instead of replacing
     * the about page.
     */
    public static boolean opensLicenseActivity(boolean aboutPage, String url) {
        return aboutPage && LICENSES_PAGE.equals(aboutPath(url));
    }

    /**
     * Returns the path below the about folder without fragment or query, for example
     * "css/about.css", or null for any other URL. Escapes and backslashes are refused, and so are
     * empty, "." and ".." segments, so no path can climb out of the folder.
     */
    private static String aboutPath(String url) {
        if (url == null || url.trim().isEmpty()) {
            return null;
        }
        String value = url.trim();
        int end = value.length();
        int fragment = value.indexOf('#');
        int query = value.indexOf('?');
        if (fragment >= 0) end = Math.min(end, fragment);
        if (query >= 0) end = Math.min(end, query);
        value = value.substring(0, end);
        if (!value.startsWith(ABOUT_ROOT) || value.indexOf('%') >= 0 || value.indexOf('\\') >= 0) {
            return null;
        }
        String path = value.substring(ABOUT_ROOT.length());
        for (String segment : path.split("/", -1)) {
            if (segment.isEmpty() || ".".equals(segment) || "..".equals(segment)) {
                return null;
            }
        }
        return path;
    }
}
