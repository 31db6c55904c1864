/*
 * Reads three unsigned bytes, most significant first, as one int from 0 to 16777215.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class StreamUtil {
	static int readUInt24(final DataInputStream stream) throws IOException {
		return (stream.readUnsignedByte() << 16)
			+ (stream.readUnsignedByte() << 8)
			+ stream.readUnsignedByte();
	}
}
