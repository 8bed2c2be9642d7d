/*
 * Ties an HttpURLConnection to a stream over its body, so callers release the connection by
 * closing the stream.
 */
package app.proxy;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

// Disconnects the underlying connection when the stream is closed.
public final class ConnectionClosingStream extends FilterInputStream {
    public final HttpURLConnection connection;

    public ConnectionClosingStream(InputStream inputStream, HttpURLConnection httpURLConnection) {
        super(inputStream);
        this.connection = httpURLConnection;
    }

    @Override
    public final void close() throws IOException {
        // disconnect runs in finally, so the connection is released even when closing the wrapped
        // stream throws.
        try {
            super.close();
        } finally {
            connection.disconnect();
        }
    }
}
