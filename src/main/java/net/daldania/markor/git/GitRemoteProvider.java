package net.daldania.markor.git;

/**
 * Defines a hosting provider for a Markor Git repository.
 */
public interface GitRemoteProvider {
    /**
     * Returns the provider id stored with the link.
     */
    String getId();

    /**
     * Returns the provider name shown in the sync page.
     */
    String getDisplayName();

    /**
     * Converts user input to the repository URL saved by Markor.
     */
    String normalizeUrl(String url);

    /**
     * Returns a user-facing error for an unsupported URL, or null when it is allowed.
     */
    String validateUrl(String url);

    /**
     * Returns the service's largest accepted file size.
     */
    long getMaxFileBytes();

    /**
     * Returns the service's largest recommended repository size.
     */
    long getMaxRepositoryBytes();
}
