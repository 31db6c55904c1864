import java.io.DataInputStream;
import java.io.IOException;

/**
 * One reading of a kanji. The content is a flags byte (1 kun reading in hiragana, otherwise on
 * reading in katakana; 2 starts the card's second line), then one byte a character: the kana's
 * EUC-JP second byte 0xa1..0xf6, or KANJIDIC's '.' (okurigana) and '-' (affix) marks.
 */
final class Reading
{
    /** Romaji of the kana from byte 0xa1, the same order in hiragana and katakana */
    private static final String[] ROMAJI = {
        "a", "a", "i", "i", "u", "u", "e", "e", "o", "o",
        "ka", "ga", "ki", "gi", "ku", "gu", "ke", "ge", "ko", "go",
        "sa", "za", "shi", "ji", "su", "zu", "se", "ze", "so", "zo",
        "ta", "da", "chi", "ji", "", "tsu", "zu", "te", "de", "to", "do",
        "na", "ni", "nu", "ne", "no",
        "ha", "ba", "pa", "hi", "bi", "pi", "fu", "bu", "pu", "he", "be", "pe", "ho", "bo", "po",
        "ma", "mi", "mu", "me", "mo",
        "ya", "ya", "yu", "yu", "yo", "yo",
        "ra", "ri", "ru", "re", "ro",
        "wa", "wa", "i", "e", "wo", "n", "vu", "ka", "ke"
    };

    private byte[] data;

    public Reading(byte[] data)
    {
        this.data = data;
    }

    public final void read(DataInputStream stream) throws IOException
    {
        this.data = new byte[stream.readUnsignedByte()];
        stream.readFully(this.data);
    }

    /** The content bytes, without the length byte that read consumes first */
    public final int byteSize()
    {
        return this.data.length;
    }

    /** 0 when both hold the same reading; the line break flag does not count */
    public final int compare(Reading other)
    {
        int length = Math.min(this.data.length, other.data.length);
        int mask = 1;
        for(int i = 0; i < length; ++i, mask = 0xff)
        {
            int diff = (this.data[i] & mask) - (other.data[i] & mask);
            if(diff != 0) return diff;
        }
        return this.data.length - other.data.length;
    }

    public final boolean isBreak()
    {
        return (this.data[0] & 2) != 0;
    }

    /** Kana as JIS codes (hiragana from 282, katakana from 376), or romaji: on upper case */
    public final TextBlock getText(boolean romaji)
    {
        boolean kun = (this.data[0] & 1) != 0;
        if(!romaji)
        {
            short[] codes = new short[this.data.length - 1];
            for(int i = 1; i < this.data.length; ++i)
            {
                int c = this.data[i] & 0xff;
                codes[i - 1] = (short)(c == '.' ? 4 : c == '-' ? 29 : (kun ? 282 : 376) + c - 0xa1);
            }
            return new TextBlock(codes);
        }

        StringBuffer text = new StringBuffer();
        boolean doubled = false;
        for(int i = 1; i < this.data.length; ++i)
        {
            int c = this.data[i] & 0xff;
            String kana = (c == '.' || c == '-') ? String.valueOf((char)c) : ROMAJI[c - 0xa1];
            // Small ya, yu and yo join the kana before: ki+ya is kya, shi+ya is sha.
            if(c == 0xe3 || c == 0xe5 || c == 0xe7)
            {
                String before = text.toString();
                if(before.endsWith("i"))
                {
                    text.setLength(before.length() - 1);
                    if(before.endsWith("shi") || before.endsWith("chi") || before.endsWith("ji"))
                    {
                        kana = kana.substring(1);
                    }
                }
            }
            // Small tsu doubles the consonant that follows, also across a '.' mark.
            if(doubled && kana.length() > 1)
            {
                text.append(kana.charAt(0));
                doubled = false;
            }
            doubled |= (c == 0xc3);
            text.append(kana);
        }
        String result = text.toString();
        return new TextBlock(kun ? result : result.toUpperCase());
    }
}
