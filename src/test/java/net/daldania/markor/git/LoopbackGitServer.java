package net.daldania.markor.git;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.eclipse.jgit.http.server.GitServlet;
import org.eclipse.jgit.transport.ReceivePack;

/**
 * Test replacement for a Git hosting service: serves the bare repositories of one folder over
 * HTTPS on 127.0.0.1, with the certificate the build makes for this run's stand-in servers.
 */
final class LoopbackGitServer implements AutoCloseable {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private final Server _server;
    private final File _base;
    final int port;

    LoopbackGitServer(final File base) throws Exception {
        _base = base;
        // The build's stand-in server key (target/stub-keys, made in process-test-classes) is for
        // localhost and 127.0.0.1, and Surefire's JVM trusts it.
        final KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stub-keys/server.p12")) {
            store.load(in, PASSWORD);
        }
        final SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStore(store);
        ssl.setKeyStorePassword(new String(PASSWORD));
        _server = new Server();
        final ServerConnector connector = new ServerConnector(_server, ssl);
        connector.setHost("127.0.0.1");
        connector.setPort(0);
        _server.addConnector(connector);
        final GitServlet git = new GitServlet();
        git.setRepositoryResolver((request, name) -> {
            try {
                return Git.open(new File(base, name)).getRepository();
            } catch (final IOException missing) {
                throw new RepositoryNotFoundException(name, missing);
            }
        });
        git.setReceivePackFactory((request, repository) -> new ReceivePack(repository));
        final ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(git), "/*");
        _server.setHandler(context);
        _server.start();
        port = connector.getLocalPort();
    }

    /**
     * Creates an empty bare repository and returns its HTTPS URL.
     */
    String create(final String name) throws Exception {
        Git.init().setBare(true).setDirectory(new File(_base, name)).setInitialBranch("main").call().close();
        return "https://127.0.0.1:" + port + "/" + name;
    }

    @Override
    public void close() throws Exception {
        _server.stop();
    }
}
