package app.base;

/** A message before encoding and after decoding: a header and a body. */
public final class PlainMessage {
    public final String header;
    public final String body;

    public PlainMessage(String header, String body) {
        this.header = header;
        this.body = body;
    }
}
