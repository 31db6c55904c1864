/*
 * Loads glyphs from the screen's three BitmapFont fields and checks their sizes and the glyph
 * cache. Kanji 1485 must be a full square, a letter is trimmed narrower, and code 0 keeps the size
 * / 3 minimum width.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FontTest
{
    @Test
    public void glyphsAreFullSquaresForKanjiAndTrimmedForLetters() throws Exception
    {
        Phone phone = Phone.start();
        String[] fonts = {"largeFont", "mediumFont", "smallFont"};
        for(int i = 0; i < fonts.length; ++i)
        {
            BitmapFont font = (BitmapFont)phone.get(fonts[i]);
            int size = font.getSize();
            Image kanji = font.getGlyph((short)1485);
            assertEquals(size, kanji.getWidth());
            assertEquals(size, kanji.getHeight());
            assertTrue(new TextBlock("A").renderImages(font)[0].getWidth() < size);
            assertEquals(size / 3, font.getGlyph((short)0).getWidth());
        }
        // A missing glyph is skipped in the width, as in drawing.
        BitmapFont font = (BitmapFont)phone.get("smallFont");
        Image a = font.getGlyph((short)220);
        assertEquals(a.getWidth(), new TextLine(new Image[] {a, null}).getTotalWidth());
    }

    @Test
    public void sweepKeepsGlyphsUsedSinceTheLastSweep() throws Exception
    {
        BitmapFont font = (BitmapFont)Phone.start().get("smallFont");
        // Both glyphs were fetched before the first partial sweep. Fetching 1485 after it marks it
        // used, so the second sweep keeps it and drops 1509, which then loads as a new image. A
        // full sweep drops 1485 too.
        Image used = font.getGlyph((short)1485);
        Image unused = font.getGlyph((short)1509);
        font.sweepCache(true);
        assertSame(used, font.getGlyph((short)1485));
        font.sweepCache(true);
        assertSame(used, font.getGlyph((short)1485));
        assertNotSame(unused, font.getGlyph((short)1509));
        font.sweepCache(false);
        assertNotSame(used, font.getGlyph((short)1485));
    }
}
