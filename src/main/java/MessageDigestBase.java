/**
 * An abstract Message Digest. Subclasses should implement the processBlock(),
 * processLength(), and processFinal() methods.
 */
public abstract class MessageDigestBase {

    /**
     * Processes a single block of data.
     */
    public abstract void processBlock(byte[] data, int offset);

    /**
     * Processes the length parameter.
     */
    public abstract void processLength(long length);

    /**
     * Called when the hash should be computed.
     */
    public abstract void processFinal();

    // Byte buffer for streaming data
    private byte[] buffer = new byte[4];
    /**
     * Once bufferPos reaches buffer.length, processBlock consumes the buffer and bufferPos returns
     * to 0.
     */
    private int bufferPos = 0;

    // Length of data so far in bytes
    private long byteCount;


    /**
     * Update hash with byte.
     */
    public final void updateByte(byte data) {
        buffer[bufferPos++] = data;
        if (bufferPos == buffer.length) {
            processBlock(buffer, 0);
            bufferPos = 0;
        }
        byteCount++;
    }


    /**
     * Update hash with a buffer of bytes.
     */
    public final void updateBytes(byte[] data, int offset, int length) {
        // Fill up a partially filled buffer first.
        if (bufferPos != 0) {
            // The partial buffer is drained first, so blocks read straight from data stay aligned
            // with byte-wise updates.
            while ((bufferPos != 0) && (length > 0)) {
                updateByte(data[offset]);
                offset++; length--;
            }
        }

        // Hash interior chunks.
        while (length > buffer.length) {
            // The strict comparison leaves a final full block to updateByte, which flushes it
            // there.
            processBlock(data, offset);
            offset += buffer.length;
            length -= buffer.length;

            byteCount += buffer.length;
        }

        // Hash remaining bytes.
        while (length > 0) {
            updateByte(data[offset]);
            offset++; length--;
        }
    }


    /**
     * Finishes computing.
     */
    public final void finish() {
        // The bit length is taken before padding. A 0x80 byte follows, then zeros up to a block
        // boundary; if 0x80 fills the block, no zeros are added.
        long length = byteCount * 8;

        updateByte((byte) 0x80);

        while (bufferPos != 0) {
            updateByte((byte) 0);
        }
        processLength(length);
        processFinal();
    }


    /**
     * Resets the message digest.
     */
    public void reset() {
        byteCount = 0;
        bufferPos = 0;

        for (int i = 0; i < buffer.length; ++i)
            buffer[i] = 0;
    }


}  // End of MessageDigestBase class
