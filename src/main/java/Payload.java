/**
 * A block of data handed on as a whole; ByteData is the one kind.
 */
public interface Payload {
}
