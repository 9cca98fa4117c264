package unnamed;

import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * output stream feeding every written byte to a digest
 */
final class DigestOutputStream extends OutputStream
{
    private MessageDigest digest;
    
    /**
     * constructor
     * @param digest a digest to update with the data written
     */
    public DigestOutputStream(MessageDigest digest)
    {
        this.digest = digest;
    }

    @Override
    public final void write(byte[] data, int offset, int length)
    {
        // passes the whole range in one call, not byte by byte
        this.digest.update(data, offset, length);
    }

    @Override
    public final void write(int b)
    {
        // only the low eight bits are digested: 0x1FF feeds 0xFF
        this.digest.update((byte)b);
    }
}
