/*
 * Parses one dictionary record for a single kanji from a DataInputStream and exposes its fields
 * through getters. read fills the fields in stream order and returns byteSize, which recomputes
 * the record's length from the parsed contents so a caller can step an offset to the next record.
 */
import java.io.DataInputStream;
import java.io.IOException;

final class KanjiEntry
{
    private short kanjiCode;
    private byte strokes;
    private byte radical;
    private byte grade;
    private Reading readings[];
    private String meanings[];
    private Reading variants[];

    /**
     * Layout: a 2-byte code, then strokes, radical and grade. Then for readings, variants and
     * length-prefixed meanings in turn, a count byte followed by that many items. A zero count
     * leaves that array null.
     */
    public final int read(DataInputStream datainputstream)
        throws IOException
    {
        int i = 0;
        kanjiCode = datainputstream.readShort();
        strokes = datainputstream.readByte();
        radical = datainputstream.readByte();
        grade = datainputstream.readByte();
        i = datainputstream.readUnsignedByte();
        readings = i > 0 ? new Reading[i] : null;
        for(int j = 0; j < i; j++)
        {
            readings[j] = new Reading(null);
            readings[j].read(datainputstream);
        }

        i = datainputstream.readUnsignedByte();
        variants = i > 0 ? new Reading[i] : null;
        for(int k = 0; k < i; k++)
        {
            variants[k] = new Reading(null);
            variants[k].read(datainputstream);
        }

        i = datainputstream.readUnsignedByte();
        meanings = i > 0 ? new String[i] : null;
        for(int l = 0; l < i; l++)
        {
            int i1 = datainputstream.readUnsignedByte();
            byte bytes[] = new byte[i1];
            datainputstream.readFully(bytes);
            meanings[l] = new String(bytes);
        }

        // The return value is derived from what was parsed, not counted while reading, so it
        // matches the stream only if byteSize's arithmetic mirrors this layout.
        return byteSize();
    }

    public final int byteSize()
    {
        // The fixed part is 8 bytes: 2 for the code, 1 each for strokes, radical and grade, and 1
        // count byte for each of the three lists.
        int i = 8;
        if(readings != null)
        {
            for(int j = 0; j < readings.length; j++)
                i += readings[j].byteSize() + 1;

        }
        if(variants != null)
        {
            for(int k = 0; k < variants.length; k++)
                i += variants[k].byteSize() + 1;

        }
        if(meanings != null)
        {
            // Each meaning adds its character count plus one for its length-prefix byte.
            for(int l = 0; l < meanings.length; l++)
                i += meanings[l].length() + 1;

        }
        return i;
    }

    public final short getKanjiCode()
    {
        return kanjiCode;
    }

    public final short getStrokes()
    {
        // Treats the stored byte as unsigned, so a raw -3 reads as 253.
        if(strokes < 0)
            return (short)(strokes + 256);
        else
            return (short)strokes;
    }

    public final byte getRadical()
    {
        return radical;
    }

    public final byte getGrade()
    {
        return grade;
    }

    public final Reading[] getReadings()
    {
        return readings;
    }

    public final String[] getMeanings()
    {
        return meanings;
    }

    public KanjiEntry()
    {
    }
}
