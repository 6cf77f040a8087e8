/*
 * Runs the stub servers for one test as a JUnit rule, with their data in a temporary folder and
 * their base URL set as the system property named by FeedbackTls.LOCAL_SERVERS. After the test the
 * property is cleared, the servers stopped and the folder deleted. The accessors work only between
 * before and after, while the servers are started.
 */
package net.daldania.markor;

import net.daldania.markor.feedback.FeedbackTls;
import net.daldania.markor.stubserver.FeedbackStubServer;
import net.daldania.markor.stubserver.StubServers;
import net.daldania.markor.stubserver.UpdateStubServer;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import java.io.File;

/**
 * The app's stand-in servers on a free loopback port for one test, with the app's server URLs
 * pointed at them.
 */
public final class LocalServers extends ExternalResource {
    private final TemporaryFolder _data = new TemporaryFolder();
    private StubServers _servers;

    @Override
    protected void before() throws Throwable {
        // The folder must exist first, since its root is the servers' data directory.
        _data.create();
        _servers = StubServers.start(new File("target/stub-keys"), _data.getRoot(), 0, new File("target/resources.ap_"));
        System.setProperty(FeedbackTls.LOCAL_SERVERS, _servers.baseUrl());
    }

    @Override
    protected void after() {
        System.clearProperty(FeedbackTls.LOCAL_SERVERS);
        _servers.stop();
        _data.delete();
    }

    public String baseUrl() {
        return _servers.baseUrl();
    }

    public FeedbackStubServer feedback() {
        return _servers.feedback();
    }

    public UpdateStubServer updates() {
        return _servers.updates();
    }
}
