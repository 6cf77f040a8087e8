/*
 * Runs an embedded Jetty server with a JGit GitServlet over TLS on a free loopback port and maps
 * each request path to a bare repository under the base folder. The constructor loads the server
 * key and starts the server. create then makes repositories for tests to clone from and push to,
 * requireToken turns on a Basic-auth check in the servlet's service method, and close stops the
 * server. The token is held in a volatile field because the test thread sets it while Jetty's
 * request threads read it.
 */
package net.daldania.markor.git;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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
 * Once a token is required, requests without it as their Basic password are answered 401.
 */
public final class LoopbackGitServer implements AutoCloseable {
    /**
     * Opens the PKCS12 file and also serves as the key password for the SSL factory.
     */
    private static final char[] PASSWORD = "changeit".toCharArray();
    private final Server _server;
    private final File _base;
    /**
     * Null means requests are served without any credential check.
     */
    private volatile String _token;
    /**
     * Known only after the server starts, because the connector asks for any free port.
     */
    public final int port;

    public LoopbackGitServer(final File base) throws Exception {
        _base = base;
        // The build's stand-in server key (target/stub-keys, made in process-test-classes) is for
        // localhost and 127.0.0.1, and Surefire's JVM trusts it.
        final KeyStore store = KeyStore.getInstance("PKCS12");
        // The path is resolved against the JVM's working directory, so tests must run from the
        // module folder.
        try (InputStream in = new FileInputStream("target/stub-keys/server.p12")) {
            store.load(in, PASSWORD);
        }
        final SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStore(store);
        ssl.setKeyStorePassword(new String(PASSWORD));
        _server = new Server();
        final ServerConnector connector = new ServerConnector(_server, ssl);
        connector.setHost("127.0.0.1");
        // Port 0 lets the operating system choose a free port, which is read back after start.
        connector.setPort(0);
        _server.addConnector(connector);
        final GitServlet git = new GitServlet() {
            @Override
            public void service(final ServletRequest request, final ServletResponse response)
                    throws ServletException, IOException {
                final String header = ((HttpServletRequest) request).getHeader("Authorization");
                // Only the part after the last-checked colon matters: the decoded "user:password"
                // must end with ":" plus the token, so "me:abc" passes for token "abc" whatever
                // the user name.
                if (_token != null && (header == null || !header.startsWith("Basic ")
                        || !new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8)
                        .endsWith(":" + _token))) {
                    ((HttpServletResponse) response).setHeader("WWW-Authenticate", "Basic realm=\"git\"");
                    ((HttpServletResponse) response).sendError(401);
                    return;
                }
                super.service(request, response);
            }
        };
        // The repository name is the request path; a folder Git cannot open is reported as
        // RepositoryNotFoundException for that name.
        git.setRepositoryResolver((request, name) -> {
            try {
                return Git.open(new File(base, name)).getRepository();
            } catch (final IOException missing) {
                throw new RepositoryNotFoundException(name, missing);
            }
        });
        // A plain ReceivePack for every request accepts pushes, leaving the token check in service
        // as the only condition on them.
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
    public String create(final String name) throws Exception {
        // Initializes with "main" as the initial branch, so clients pushing to main create that
        // branch; the returned URL carries the chosen port.
        Git.init().setBare(true).setDirectory(new File(_base, name)).setInitialBranch("main").call().close();
        return "https://127.0.0.1:" + port + "/" + name;
    }

    /**
     * Applies to every request after this call; passing null switches the check off again.
     */
    public void requireToken(final String token) {
        _token = token;
    }

    @Override
    public void close() throws Exception {
        _server.stop();
    }
}
