/*
 * Stages a path in a JGit repository in two passes, first new files and then updates to tracked
 * files. Normal staging checks the restore journal first, while staging during a restore requires
 * that a journal exists. Both share a loop that retries the pair of passes once when GitFailure
 * classifies the error as CHANGED.
 */
package net.daldania.markor.git;

import java.io.IOException;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;

final class GitStaging {
    static void add(Git git, String path) throws IOException, GitAPIException {
        RepositoryRestoreJournal.requireResolved(git.getRepository().getWorkTree());
        addUnchecked(git, path);
    }

    static void addDuringRepositoryRestore(Git git, String path)
            throws IOException, GitAPIException {
        // Here the journal must exist; a null read means there is no checkpoint to fall back to,
        // so staging is refused.
        if (RepositoryRestoreJournal.read(git.getRepository().getWorkTree()) == null) {
            throw new IOException("缺少回退检查点");
        }
        addUnchecked(git, path);
    }

    private static void addUnchecked(Git git, String path) throws GitAPIException {
        // The loop runs at most twice: attempt 0 and a single retry.
        for (int attempt = 0; ; attempt++) {
            try {
                // Stage newly written files before updating tracked file changes.
                GitOperation.stage(attempt == 0 ? "add" : "add_retry");
                git.add().addFilepattern(path).call();
                GitOperation.stage(attempt == 0 ? "add_update" : "add_update_retry");
                // With setUpdate, JGit stages modifications and deletions of files it already
                // tracks.
                git.add().setUpdate(true).addFilepattern(path).call();
                return;
            } catch (Exception error) {
                // Retry once when a file changed during staging; other failures are rethrown.
                if (attempt != 0 || GitFailure.classify(error) != GitFailure.CHANGED) {
                    // Java's precise rethrow lets this Exception variable be rethrown under the
                    // narrower GitAPIException declaration.
                    throw error;
                }
            }
        }
    }
}
