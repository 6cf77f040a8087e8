/*
 * Records HTTP response codes from JGit connections into the current Git diagnostic operation.
 * install() swaps JGit's global connection factory for a wrapper that puts a dynamic proxy around
 * every connection it creates. The proxy forwards each call, and when getResponseCode returns it
 * stores the code as "httpStatus" on the current DiagnosticOperation of module "git".
 * GitErrorHandler later reads that value to choose its reason.
 */
package net.daldania.markor.git;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.security.GeneralSecurityException;

import net.daldania.markor.diagnostics.DiagnosticOperation;

import org.eclipse.jgit.transport.HttpTransport;
import org.eclipse.jgit.transport.http.HttpConnection;
import org.eclipse.jgit.transport.http.HttpConnectionFactory;
import org.eclipse.jgit.transport.http.HttpConnectionFactory2;

/**
 * Records HTTP response codes of JGit connections for Git diagnostics.
 */
public final class GitHttpEvidence {
    /**
     * Wraps JGit's HTTP connection factory once so response codes are recorded.
     */
    public static synchronized void install() {
        // ObservedSessionFactory extends ObservedFactory, so this one check stops either wrapper
        // from being wrapped twice.
        HttpConnectionFactory current = HttpTransport.getConnectionFactory();
        if (current instanceof ObservedFactory) {
            return;
        }
        // A delegate with session support gets the session-capable wrapper, so JGit does not lose
        // HttpConnectionFactory2 features.
        HttpTransport.setConnectionFactory(current instanceof HttpConnectionFactory2
                ? new ObservedSessionFactory((HttpConnectionFactory2) current)
                : new ObservedFactory(current));
    }

    /**
     * The proxy implements only the HttpConnection interface and sends every call through a
     * Response handler.
     */
    private static HttpConnection observe(HttpConnection delegate) {
        return (HttpConnection) Proxy.newProxyInstance(
                HttpConnection.class.getClassLoader(),
                new Class[]{HttpConnection.class}, new Response(delegate));
    }

    private static class ObservedFactory implements HttpConnectionFactory {
        final HttpConnectionFactory delegate;

        ObservedFactory(HttpConnectionFactory delegate) {
            this.delegate = delegate;
        }

        @Override
        public HttpConnection create(URL url) throws IOException {
            return observe(delegate.create(url));
        }

        @Override
        public HttpConnection create(URL url, java.net.Proxy proxy) throws IOException {
            return observe(delegate.create(url, proxy));
        }
    }

    private static final class ObservedSessionFactory extends ObservedFactory
            implements HttpConnectionFactory2 {
        ObservedSessionFactory(HttpConnectionFactory2 delegate) {
            super(delegate);
        }

        @Override
        public HttpConnection create(URL url) throws IOException {
            return observe(delegate.create(url));
        }

        @Override
        public HttpConnection create(URL url, java.net.Proxy proxy) throws IOException {
            return observe(delegate.create(url, proxy));
        }

        @Override
        public GitSession newSession() {
            GitSession session = ((HttpConnectionFactory2) delegate).newSession();
            return new GitSession() {
                @Override
                public HttpConnection configure(HttpConnection connection,
                                                boolean enableCompression)
                        throws IOException, GeneralSecurityException {
                    // A connection wrapped by this class is unwrapped first, so the delegate
                    // session configures the real connection; its result is then wrapped again.
                    HttpConnection delegate = Proxy.isProxyClass(connection.getClass())
                            && Proxy.getInvocationHandler(connection) instanceof Response
                            ? ((Response) Proxy.getInvocationHandler(connection)).delegate
                            : connection;
                    return observe(session.configure(delegate, enableCompression));
                }

                @Override
                public void close() {
                    session.close();
                }
            };
        }
    }

    private static final class Response implements InvocationHandler {
        final HttpConnection delegate;

        Response(HttpConnection delegate) {
            this.delegate = delegate;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] arguments) throws Throwable {
            try {
                // Reflection forwards the call unchanged; only the response code is looked at
                // afterward.
                Object result = method.invoke(delegate, arguments);
                // Each getResponseCode call overwrites the stored value, so the last code read
                // during the operation is kept.
                if ("getResponseCode".equals(method.getName()) && result instanceof Integer) {
                    DiagnosticOperation operation = DiagnosticOperation.current();
                    if (operation != null && "git".equals(operation.module)) {
                        try {
                            // A failed put is ignored so that recording never alters the
                            // connection's behavior.
                            operation.context.put("httpStatus", ((Integer) result).intValue());
                        } catch (Exception ignored) {
                        }
                    }
                }
                return result;
            } catch (InvocationTargetException error) {
                // Throwing the cause lets callers see the delegate's own IOException rather than
                // the reflection wrapper.
                throw error.getCause();
            }
        }
    }
}
