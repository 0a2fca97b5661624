package app.base;

/** What MessageCodec.encode gives: the framed bytes and whether the body in them is compressed. */
public final class EncodedMessage {
    public final boolean compressed;
    public final byte[] data;

    public EncodedMessage(boolean compressed, byte[] data) {
        this.compressed = compressed;
        this.data = data;
    }
}
