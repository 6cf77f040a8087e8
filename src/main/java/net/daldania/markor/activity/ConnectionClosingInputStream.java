/*
 * Wraps an HTTP response body so that closing the stream also disconnects its connection, letting
 * a consumer that holds only the stream release it.
 */
package net.daldania.markor.activity;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

// Disconnects the owning connection once the stream is closed
class ConnectionClosingInputStream extends FilterInputStream {
    final HttpURLConnection connection;

    ConnectionClosingInputStream(InputStream delegate, HttpURLConnection owner) {
        super(delegate);
        connection = owner;
    }

    @Override
    public void close() throws IOException {
        // Disconnect runs in finally, so the connection is released even when closing the
        // underlying stream throws.
        try {
            super.close();
        } finally {
            connection.disconnect();
        }
    }
}
