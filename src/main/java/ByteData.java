/**
 * Copies the given array, or a range of it, into a fresh byte array.
 */
public final class ByteData implements Payload {
    public byte[] data;
    
	public ByteData(byte[] data) {
		this(data, 0, data.length);
	}

	public ByteData(byte[] data, int offset, int length) {
		this.data = new byte[length];
		System.arraycopy(data, offset, this.data, 0, length);
	}
}
