/*
 * Checks whole entries loaded by KanjiGame.loadKanji, KanjiEntry.read on a slow stream, and
 * Reading's kana codes, romaji, line break flag and compare. One emulator is started for the whole
 * class, and all tests share its game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class DictionaryTest
{
    private static KanjiGame game;

    @BeforeClass
    public static void start() throws Exception
    {
        game = Phone.start().game;
    }

    /** JIS codes of kana as NOTES.md gives them: hiragana from 282, katakana from 376 */
    static short[] kana(String text)
    {
        short[] codes = new short[text.length()];
        for(int i = 0; i < codes.length; ++i)
        {
            char c = text.charAt(i);
            // Hiragana count from U+3041 and katakana from U+30A1, matching Reading's offset from
            // byte 0xa1. For example ひ (U+3072) gives 282 + 49 = 331, and イ (U+30A4) gives 376 + 3
            // = 379.
            codes[i] = (short)(c == '.' ? 4 : c == '-' ? 29 : c >= '\u30a1' ? 376 + c - 0x30a1 : 282 + c - 0x3041);
        }
        return codes;
    }

    static short[] codes(TextBlock block) throws Exception
    {
        return (short[])Phone.field(block, "codes");
    }

    static Reading reading(short code, int i) throws Exception
    {
        return game.loadKanji(code).getReadings()[i];
    }

    @Test
    public void loadKanjiReadsEntriesOfFirstAndLastLevelAndHighestCode() throws Exception
    {
        KanjiEntry one = game.loadKanji((short)1485);
        assertEquals(1485, one.getKanjiCode());
        assertEquals(1, one.getStrokes());
        assertEquals(1, one.getGrade());
        assertEquals("one", one.getMeanings()[0]);
        // The two on readings come first. Only ひと-, the first kun reading, starts the card's
        // second line.
        String[] readings = {"イチ", "イツ", "ひと-", "ひと.つ"};
        assertEquals(readings.length, one.getReadings().length);
        for(int i = 0; i < readings.length; ++i)
        {
            assertArrayEquals(kana(readings[i]), codes(one.getReadings()[i].getText(false)));
            assertEquals(i == 2, one.getReadings()[i].isBreak());
        }
        short[] last = KanjiGame.LEVELS[5];
        // Covers the first and last code of the last level, plus the highest code 4358 and 1456.
        short[] codes = {last[0], last[last.length - 1], 4358, 1456};
        int[] grades = {6, 6, 2, 4};
        for(int i = 0; i < codes.length; ++i)
        {
            KanjiEntry entry = game.loadKanji(codes[i]);
            assertEquals(codes[i], entry.getKanjiCode());
            // The grade is the trainer's level, also for 囲 (1456), which KANJIDIC puts in grade 5.
            assertEquals(grades[i], entry.getGrade());
            assertTrue(entry.getMeanings().length > 0);
        }
    }

    @Test
    public void entryReadsWholeMeaningsFromAStreamThatGivesOneByteAtATime() throws Exception
    {
        // The stream hands out at most one byte per read call. The test expects read to keep
        // reading until each meaning is whole and to return all 17 bytes it consumed.
        byte[] data = {0x05, (byte)0xcd, 4, 85, 1, 0, 0, 2, 5, 'w', 'a', 't', 'e', 'r', 2, 'o', 'k'};
        ByteArrayInputStream trickle = new ByteArrayInputStream(data)
        {
            public synchronized int read(byte[] b, int off, int len)
            {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        KanjiEntry entry = new KanjiEntry();
        assertEquals(data.length, entry.read(new DataInputStream(trickle)));
        assertArrayEquals(new String[] {"water", "ok"}, entry.getMeanings());
    }

    @Test
    public void romajiJoinsSmallKanaAndDoublesAfterSmallTsu() throws Exception
    {
        // Each case gives kanji code, reading index and expected romaji. On readings come out in
        // upper case and kun readings in lower case. The expected string goes through TextBlock so
        // that both sides are compared as codes.
        String[][] cases = {{"2042", "0", "KYUU"}, {"2591", "0", "SHA"}, {"2459", "4", "mi.ttsu"}, {"1485", "3", "hito.tsu"}};
        for(int i = 0; i < cases.length; ++i)
        {
            Reading r = reading(Short.parseShort(cases[i][0]), Integer.parseInt(cases[i][1]));
            assertArrayEquals(cases[i][2], codes(new TextBlock(cases[i][2])), codes(r.getText(true)));
        }
    }

    @Test
    public void compareIsZeroOnlyForTheSameReading() throws Exception
    {
        // 九 and 休 are both キュウ; 雨 has あめ as its first kun reading, 天 as a later one.
        assertEquals(0, reading((short)2042, 0).compare(reading((short)1936, 0)));
        Reading rain = reading((short)1514, 1);
        assertTrue(rain.isBreak());
        assertFalse(reading((short)3406, 2).isBreak());
        assertEquals(0, rain.compare(reading((short)3406, 2)));
        // イチ and イツ differ in the last kana, and ひと- and ひと.つ differ from the mark on, so the
        // marks count in the comparison.
        assertNotEquals(0, reading((short)1485, 0).compare(reading((short)1485, 1)));
        assertNotEquals(0, reading((short)1485, 2).compare(reading((short)1485, 3)));
    }
}
