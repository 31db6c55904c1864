/*
 * Drives the kanji chart, details, statistics and help screens through Phone, and calls
 * KanjiGame.updateStats and PackIndex.lookup directly. Each test starts a fresh emulator, sets
 * flags or stored values through the game, sends keys, then reads the screen's private fields such
 * as screenState, selectedIndex or currentKanji.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class BrowseTest
{
    static int code(Phone phone) throws Exception
    {
        // The details screen shows the kanji held in currentKanji.
        return ((KanjiEntry)phone.get("currentKanji")).getKanjiCode();
    }

    @Test
    public void chartColoursByProgressMovesToHeaderAndOpensDetails() throws Exception
    {
        Phone phone = Phone.menu(1);
        phone.paint();
        assertEquals(3, phone.state());
        // gradeColor is private, so reflection calls it with the same level and index as setFlags.
        // The test expects white for all six flags (63), 0xedff3f for none, and four steps of
        // 0x030020 below white for flags 5.
        Method color = GameScreen.class.getDeclaredMethod("gradeColor", int.class, int.class);
        color.setAccessible(true);
        phone.game.setFlags(1, 1, 63, true);
        phone.game.setFlags(1, 2, 5, true);
        assertEquals(0xedff3f, color.invoke(phone.screen, 1, 0));
        assertEquals(0xffffff, color.invoke(phone.screen, 1, 1));
        assertEquals(0xffffff - 4 * 0x030020, color.invoke(phone.screen, 1, 2));

        int columns = phone.number("columns");
        // Selection runs row by row, so RIGHT then DOWN from 0 gives 1 + columns. LEFT and UP
        // return to 0, and one more UP moves to the header at a negative index.
        phone.keys(Phone.RIGHT, Phone.DOWN);
        assertEquals(1 + columns, phone.number("selectedIndex"));
        phone.keys(Phone.LEFT, Phone.UP, Phone.UP).paint();
        assertTrue(phone.number("selectedIndex") < 0);
        // RIGHT on the header brings up the demo message, and gradeSelect stays 1. After
        // backCommand, DOWN, RIGHT and FIRE open index 1 in details, state 4.
        phone.keys(Phone.RIGHT).paint();
        assertTrue(((String)phone.get("message")).startsWith("Demo version is limited"));
        assertEquals(1, phone.number("gradeSelect"));
        phone.command("backCommand").keys(Phone.DOWN, Phone.RIGHT, Phone.FIRE).paint();
        assertEquals(4, phone.state());
        assertEquals(KanjiGame.getCode(1, 1), code(phone));
        phone.command("backCommand");
        assertEquals(3, phone.state());
    }

    @Test
    public void detailsStepByOneAndFiveHeldToTheGrade() throws Exception
    {
        Phone phone = Phone.menu(1).keys(Phone.FIRE, Phone.LEFT);
        phone.paint();
        assertEquals(KanjiGame.getCode(1, 0), code(phone));
        // LEFT and RIGHT step by one and UP and DOWN by five, giving 1, 6, 1, then 0, because UP
        // from 1 stops at the first index.
        int[] keys = {Phone.RIGHT, Phone.DOWN, Phone.UP, Phone.UP};
        int[] index = {1, 6, 1, 0};
        for(int i = 0; i < keys.length; ++i)
        {
            phone.keys(keys[i]);
            assertEquals(KanjiGame.getCode(1, index[i]), code(phone));
        }
        // Twenty steps of five would pass 79, the grade's last index, so DOWN holds there and
        // RIGHT does not pass it.
        for(int i = 0; i < 20; ++i) phone.keys(Phone.DOWN);
        phone.keys(Phone.RIGHT);
        assertEquals(KanjiGame.getCode(1, 79), code(phone));
        phone.game.setStore.setValue(0, 1);
        phone.paint();
        assertEquals(4, phone.state());
    }

    @Test
    public void statisticsRecordTodaysTotalAndSwitchViews() throws Exception
    {
        Phone phone = Phone.start().keys(Phone.FIRE);
        phone.game.setFlags(1, 0, 63, true);
        phone.game.setFlags(2, 3, 3, true);
        // Two DOWNs and FIRE open Statistics. The flags hold six bits for level 1 index 0 and two
        // (3) for level 2 index 3, so slots 21 and 51 both record 8.
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE).paint();
        assertEquals(5, phone.state());
        assertEquals(8, phone.game.statStore.getValue(21));
        assertEquals(8, phone.game.statStore.getValue(51));
        assertEquals(0, phone.number("statsMode"));
        // RIGHT switches the view and starts a slide at transition -20.
        phone.keys(Phone.RIGHT).paint();
        assertEquals(1, phone.number("statsMode"));
        assertEquals(-20, phone.number("transition"));
        phone.keys(Phone.LEFT).paint();
        assertEquals(0, phone.number("statsMode"));
    }

    @Test
    public void helpScrollsWithinItsText() throws Exception
    {
        Phone phone = Phone.menu(4);
        phone.paint();
        int max = phone.number("helpMaxScroll");
        assertTrue(max > 0);
        // UP at the top stays at 0, so it is the DOWN after it that makes helpScroll positive.
        // Forty steps each way reach both ends.
        phone.keys(Phone.UP, Phone.DOWN);
        assertTrue(phone.number("helpScroll") > 0);
        for(int i = 0; i < 40; ++i) phone.keys(Phone.DOWN);
        assertEquals(max, phone.number("helpScroll"));
        for(int i = 0; i < 40; ++i) phone.keys(Phone.UP);
        assertEquals(0, phone.number("helpScroll"));
    }

    @Test
    public void updateStatsRollsDaysAndWeeksForward() throws Exception
    {
        KanjiGame game = Phone.start().game;
        int today = game.statStore.getValue(0);
        // A week: days move on seven slots and weeks one; the clock set back moves nothing.
        int[] lastDay = {today - 7, today - 400, today + 3};
        // With slot i at 100 + i, going seven days back makes slot 1 take slot 8's 108, the day
        // slots emptied by the shift hold 121, and slot 21 restarts at 0. Week slot 22 takes 123
        // while slot 51 restarts at 0.
        int[][] expected = {{108, 121, 121, 0, 123, 151, 0}, {121, 121, 121, 0, 151, 151, 0},
            {101, 115, 120, 0, 122, 150, 0}};
        int[] slots = {1, 15, 20, 21, 22, 50, 51};
        for(int c = 0; c < lastDay.length; ++c)
        {
            for(int i = 1; i <= 51; ++i) game.statStore.setValue(i, 100 + i);
            game.statStore.setValue(0, lastDay[c]);
            game.updateStats();
            assertEquals(today, game.statStore.getValue(0));
            for(int i = 0; i < slots.length; ++i)
                assertEquals("case " + c + " slot " + slots[i], expected[c][i], game.statStore.getValue(slots[i]));
        }
    }

    @Test
    public void lookupStartsAtTheLastKeyBelowTheCode() throws Exception
    {
        Phone.start();
        PackIndex index = new PackIndex();
        index.load("/kanji/kanji_c.dic");
        // lookup for 1415 starts at key 0 with limit 1005. For 4358, the highest code, the reader
        // starts at key 1004, whose chunk is 4357; the next offset is the end of that chunk, then
        // -1. Code 0 lies below every key, so lookup gives null.
        BinaryChunkReader first = index.lookup((short)1415, null, null, (byte)0, (short)0);
        assertEquals(0, first.getPosition());
        assertEquals(1005, first.getLimit());
        assertEquals(0, first.readNext());
        BinaryChunkReader last = index.lookup((short)4358, null, null, (byte)0, (short)0);
        assertEquals(1004, last.getPosition());
        int offset = last.readNext();
        KanjiEntry entry = index.readChunk(offset);
        assertEquals(4357, entry.getKanjiCode());
        assertEquals(offset + entry.byteSize(), last.readNext());
        assertEquals(4358, index.readChunk(offset + entry.byteSize()).getKanjiCode());
        assertEquals(-1, last.readNext());
        assertNull(index.lookup((short)0, null, null, (byte)0, (short)0));
    }
}
