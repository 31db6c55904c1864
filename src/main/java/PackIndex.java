/*
 * Loads a binary index resource named after a base name plus ".idx" into memory, then serves entry
 * reads from chunk group resources and range lookups over the key table. load must run first,
 * because it fills every table and stores the base name that readChunk and lookup use to open
 * their resources. readChunk picks a group file from the high bits of an id, and lookup bounds a
 * reader range by scanning the sorted keys through seek.
 */
import java.io.DataInputStream;
import java.io.IOException;

final class PackIndex{
    private int[] primaryIndex;
    private short primaryLength;
    private int[] secondaryIndex;
    private short groupLength;
    private short[] keys;
    private short[] sizes;
    private short[] secondarySizes;
    private short maxValue;
    private String baseName;
    private short blockSize;

    public PackIndex() {
    }

    public final int getMaxValue() {
        return maxValue;
    }

    /**
     * Reads in fixed file order: max value, block size, the key table, the primary table, the
     * secondary table and two size tables, each table preceded by a short count; baseName is
     * stored only after every read succeeds.
     */
    public final void load(final String baseName) throws IOException {
        final DataInputStream stream = new DataInputStream(getClass()
              .getResourceAsStream(baseName + ".idx"));

        maxValue = stream.readShort(); // maximal value of quant
        blockSize = stream.readShort(); // block size shared by both index tables

        final short keyCount = stream.readShort();
        keys = new short[keyCount];
        for (int i = 0; i < keyCount; i++) { 
            keys[i] = stream.readShort();
        }

        primaryLength = stream.readShort();
        // Rounds up to whole blocks, so a length of 10 with block size 4 reads 3 ints.
        final int primaryCount = ((primaryLength+blockSize-1)/blockSize);
        primaryIndex = new int[primaryCount];
        for (int i = 0; i < primaryCount; i++) {
            primaryIndex[i] = stream.readInt();
        }

        groupLength = stream.readShort();
        final int secondaryCount = ((groupLength+blockSize-1)/blockSize);
        secondaryIndex = new int[secondaryCount];
        for (int i = 0; i < secondaryCount; i++) {
            secondaryIndex[i] = stream.readInt();
        }

        short sizeCount = stream.readShort();
        sizes = new short[sizeCount];
        for (int i = 0; i < sizeCount; i++) {
            sizes[i] = stream.readShort();
        }
        sizeCount = stream.readShort();
        secondarySizes = new short[sizeCount];
        for (int i = 0; i < sizeCount; i++) {
            secondarySizes[i] = stream.readShort();
        }
        stream.close();

        this.baseName = baseName;
    }

    public final KanjiEntry readChunk(final int chunkId) throws IOException {
        final KanjiEntry entry = new KanjiEntry();
        final int chunkGroupId = chunkId>>13; //divide by chunkSize = 8K
        final DataInputStream stream = new DataInputStream(getClass()
              .getResourceAsStream(this.baseName+"."+chunkGroupId));
        // each chunk file starts with the 24-bit id of its first entry
        final long delta = chunkId-StreamUtil.readUInt24(stream);
        // Skips one byte per id past the group's first id; for example, id 20000 in a file
        // starting at 16384 skips 3616 bytes.
        stream.skipBytes((int)delta);
        entry.read(stream);
        stream.close();
        return entry;
    }

    /**
     * Slot 0 scans keys from offset to the first key not below value, then steps back one, clamped
     * at 0; keys {5,10,20} with value 12 stop at index 2 and return 1.
     */
    private int seek(final byte slot, final int value, int offset) {
        if (slot == 0) {  // keys
            while (offset < keys.length && this.keys[offset] < value) {
                offset ++;
            }
            offset = Math.max(0, offset-1);
        } else if (slot == 1) { // primary
            while (offset < this.primaryIndex.length&& this.primaryIndex[offset] < value) {
				offset ++;
            }
            // Turns the block found into its starting element, capped at primaryLength.
            offset = Math.min((offset-1)*blockSize, primaryLength);
        } else if (slot == 2) { // secondary
            while (offset < this.secondaryIndex.length&& this.secondaryIndex[offset] < value) {
					offset ++;
            }
            offset = Math.min((offset-1)*blockSize, groupLength);
        } else if (slot == 3) { // primary size
            // Value v reads entry v-1 only when 0 < v < sizes.length, otherwise 0.
            offset = value>0&& value <sizes.length?sizes[value-1]:0;
            offset = Math.min(offset, maxValue);
        } else if (slot == 4) { // secondary size
            offset = value>0&& value <secondarySizes.length?secondarySizes[value-1]:0;
            offset = Math.min(offset, maxValue);
        }

        return offset;
    }

    public final BinaryChunkReader lookup(final short key, final SearchFilter filter, 
        final String extension, final byte slot, final short start) throws IOException {
        
        BinaryChunkReader idxReader = null;
        if (key != 0) {
            final int from = seek((byte)0, key, 0);
            // A short key plus 100000 exceeds every short, so this scan reaches the end and to
            // becomes keys.length-1, or 0 for an empty table.
            final int to = seek((byte)0, key+100000, Math.max(0, from));
            idxReader = new BinaryChunkReader(this.baseName+"."+0+".idx", -1, from, to);
        }
        
        // Returns null when key is 0 or when the reader reports a negative position or limit.
        return idxReader != null && idxReader.getPosition()>=0 && idxReader.getLimit()>= 0?
                 idxReader:null;
    }
}
