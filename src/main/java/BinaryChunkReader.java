/*
 * Reads a run of 24-bit unsigned entries from a bundled resource, one per readNext call, starting
 * at the entry index given as offset. The resource stream is opened lazily on the first read and
 * positioned by skipping three bytes for each earlier entry. It then stays open between calls
 * until the entry at index limit has been read.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class BinaryChunkReader 
{
    private String        resourcePath;
    private int           chunkSize;
    private int           position;
    private int           limit;
    private DataInputStream stream;

    public BinaryChunkReader(String path, int bytesPerEntry, int offset, int limit)
    {
        this.resourcePath = path;
        this.chunkSize    = -1;
        this.position     = offset;
        this.limit        = limit;
    }

    public final int getPosition()
    {
        return this.position;
    }

    public final int getLimit()
    {
        return this.limit;
    }

    public final int readNext() throws IOException
    {
        // limit is inclusive. With offset 5 and limit 7, entries 5, 6 and 7 are returned, and
        // every later call gives -1.
        if(this.position > this.limit)
        {
            return -1;
        }

        if(this.stream == null)
        {
            if(this.chunkSize > 0)
            {
                this.stream = new DataInputStream(
                    this.getClass().getResourceAsStream(this.resourcePath+
                        "."+(this.position / this.chunkSize)));
                this.stream.skipBytes((this.position % this.chunkSize) * 3);
            }
            else
            {
                this.stream = new DataInputStream(
                    this.getClass().getResourceAsStream(this.resourcePath));
                // Each entry is three bytes, so an offset of 5 skips 15 bytes.
                this.stream.skipBytes((this.position) * 3);
            }
        }

        int value = StreamUtil.readUInt24(this.stream);
        this.position++;

        if(this.chunkSize > 0)
        {
            if((this.position % this.chunkSize) == 0)
            {
                this.stream.close();
                this.stream = null;
            }
        }

        if(this.position > this.limit && this.stream != null)
        {
            this.stream.close();
            this.stream = null;
        }

        return value;
    }
}
