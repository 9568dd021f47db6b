/*
 * Wraps a stream and counts each byte returned by read(); bulk reads inherited from InputStream
 * call read(), so they are counted too.
 */
import java.io.IOException;
import java.io.InputStream;

public final class CountingInputStream extends InputStream {

    InputStream in;
    int count = 0;

    public CountingInputStream(InputStream in) {
        this.in = in;
    }

    public final int read() throws IOException {
        int b = in.read();
        // The end of the stream (-1) is no byte consumed.
        if (b >= 0)
            count++;
        return b;
    }

    /**
     * Returns -1 when the wrapped stream fails.
     */
    public final int available() {
        try {
            return in.available();
        } catch (IOException e) {
            ErrorReporter.showError(e);
            return -1;
        }
    }
}
