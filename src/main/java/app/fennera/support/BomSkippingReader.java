package app.fennera.support;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;

/**
 * A reader that drops a byte order mark (U+FEFF) at the start of its input. Nothing is read until
 * the first read call.
 */
class BomSkippingReader extends PushbackReader {
    private boolean started;

    BomSkippingReader(final Reader in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        skipBom();
        return super.read();
    }

    @Override
    public int read(final char[] buffer, final int offset, final int length) throws IOException {
        skipBom();
        return super.read(buffer, offset, length);
    }

    private void skipBom() throws IOException {
        if (!started) {
            started = true;
            final int first = super.read();
            if (first != -1 && first != '\uFEFF') {
                unread(first);
            }
        }
    }
}
