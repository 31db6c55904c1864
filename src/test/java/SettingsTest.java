/*
 * JUnit tests that drive the Phone harness by keys and commands and then check the game's stores
 * and named screen fields: option rows, the clear-results dialog, refused registration, layered
 * back handling, saving on exit and RecordIntArray storage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsTest
{
    /**
     * Presses DOWN row times on the screen Phone.menu(3) opens; the tests below use row 4 as clear
     * results and row 5 as register.
     */
    static Phone options(int row) throws Exception
    {
        Phone phone = Phone.menu(3);
        for(int i = 0; i < row; ++i) phone.keys(Phone.DOWN);
        return phone;
    }

    static Displayable current(Phone phone, Class shown) throws Exception
    {
        Display display = Display.getDisplay(phone.screen.getMidlet());
        // Waits up to 100 polls of 20 ms for the wanted class, then returns whatever is current,
        // so a miss fails the caller's check instead of hanging.
        for(int i = 0; i < 100 && !shown.isInstance(display.getCurrent()); ++i) Thread.sleep(20);
        return display.getCurrent();
    }

    @Test
    public void optionsWrapTwoWayRowsAndHoldVolumeAtItsEnds() throws Exception
    {
        Phone phone = options(0);
        RecordIntArray set = phone.game.setStore;
        // Rows 0 to 2 are Reading, Question and Sounds: settings 0, 5 and 1.
        int[] slots = {0, 5, 1};
        // FIRE and RIGHT each flip a two-way row, and LEFT twice flips it back to its start value.
        for(int row = 0; row < 3; ++row)
        {
            int start = set.getValue(slots[row]);
            phone.keys(Phone.FIRE).paint();
            assertEquals(1 - start, set.getValue(slots[row]));
            phone.keys(Phone.RIGHT);
            assertEquals(start, set.getValue(slots[row]));
            phone.keys(Phone.LEFT, Phone.LEFT);
            assertEquals(start, set.getValue(slots[row]));
            phone.keys(Phone.DOWN);
        }
        // Volume, setting 2, starts at 3: six RIGHTs stop at 7, and nine LEFTs stop at 0.
        assertEquals(3, set.getValue(2));
        for(int i = 0; i < 6; ++i) phone.keys(Phone.RIGHT);
        assertEquals(7, set.getValue(2));
        for(int i = 0; i < 9; ++i) phone.keys(Phone.LEFT);
        assertEquals(0, set.getValue(2));
        // Nine DOWNs from row 3 hold at the last row, 5, rather than wrapping to 0.
        for(int i = 0; i < 9; ++i) phone.keys(Phone.DOWN);
        assertEquals(5, phone.number("optionIndex"));
        phone.paint();
    }

    @Test
    public void clearResultsAsksAndOnlyYesZeroesResultsAndStatistics() throws Exception
    {
        Phone phone = options(4);
        KanjiGame game = phone.game;
        game.setFlags(1, 0, 63, true);
        game.statStore.setValue(21, 6);
        phone.keys(Phone.FIRE).paint();
        // The dialog opens at 2; FIRE there closes it and clears nothing.
        assertEquals(2, phone.number("confirmIndex"));
        phone.keys(Phone.LEFT);
        assertEquals(1, phone.number("confirmIndex"));
        phone.keys(Phone.RIGHT, Phone.FIRE);
        assertEquals(0, phone.number("confirmIndex"));
        assertEquals(63, game.getFlags(1, 0) & 63);
        assertEquals(6, game.statStore.getValue(21));
        // Reopen, LEFT to 1 and FIRE: results and statistics go to 0 while settings 1 and 2 keep
        // their values.
        phone.keys(Phone.FIRE, Phone.LEFT, Phone.FIRE);
        for(int i = 0; i < game.resStore.size(); ++i) assertEquals(0, game.resStore.getValue(i));
        for(int i = 0; i < game.statStore.size(); ++i) assertEquals(0, game.statStore.getValue(i));
        assertEquals(1, game.setStore.getValue(1));
        assertEquals(3, game.setStore.getValue(2));
    }

    @Test
    public void registerRefusesWrongAndEmptyKeysAndStaysInDemo() throws Exception
    {
        Phone phone = options(5).keys(Phone.FIRE);
        phone.paint();
        assertEquals(10, phone.state());
        String[] keys = {"ABCD1234", ""};
        for(int i = 0; i < keys.length; ++i)
        {
            phone.keys(Phone.FIRE);
            RegistrationForm form = (RegistrationForm)current(phone, RegistrationForm.class);
            ((TextField)Phone.field(form, "keyField")).setString(keys[i]);
            // The form's backCommand submits the key; each refusal returns to the game screen with
            // the message, and setting 3 stays 0.
            form.commandAction((Command)Phone.field(form, "backCommand"), form);
            assertSame(phone.screen, current(phone, GameScreen.class));
            assertTrue(((String)phone.get("message")).startsWith("Key is incorrect"));
            assertEquals(0, phone.game.setStore.getValue(3));
            assertEquals(6, phone.number("optionCount"));
            assertEquals(10, phone.state());
            phone.paint();
            phone.keys(Phone.FIRE);
        }
        assertEquals("", phone.screen.getKey());
    }

    @Test
    public void backClosesMessageThenDialogThenReturnsToPreviousScreen() throws Exception
    {
        Phone phone = options(4).keys(Phone.FIRE);
        // Each back closes one layer: first the message, then the dialog, leaving state 8, then
        // the screen, back to state 2.
        phone.set("message", "Note");
        phone.command("backCommand");
        assertNull(phone.get("message"));
        assertEquals(2, phone.number("confirmIndex"));
        phone.command("backCommand");
        assertEquals(0, phone.number("confirmIndex"));
        assertEquals(8, phone.state());
        phone.command("backCommand");
        assertEquals(2, phone.state());
    }

    @Test
    public void exitSavesAndTheNextStartReadsTheStoresBack() throws Exception
    {
        Phone phone = options(0).keys(Phone.FIRE);
        // Flags value 2 at (1, 3) must reach res slot 6 shifted left 24 bits.
        phone.game.setFlags(1, 3, 2, true);
        phone.command("exitCommand");
        assertEquals(1, Phone.stored("set", 0));
        assertEquals(2 << 24, Phone.stored("res", 6));

        // A fresh KanjiTrainer reads the saved stores; startHour is no longer negative as it is on
        // a first start.
        Phone again = new Phone((GameScreen)Phone.field(new KanjiTrainer(), "screen"));
        assertTrue(again.game.startHour >= 0);
        assertEquals(1, again.game.setStore.getValue(0));
        assertEquals(2, again.game.getFlags(1, 3) & 63);
        assertEquals(phone.game.statStore.getValue(0), again.game.statStore.getValue(0));
        again.paint();
    }

    @Test
    public void recordIntArrayLoadsShortRecordsSkipsUnchangedSavesAndIgnoresOutOfRange() throws Exception
    {
        Phone.start();
        // With no record, load is false, the defaults stay, and saving unchanged values adds no
        // record.
        RecordIntArray missing = new RecordIntArray(new int[] {7, 8}, "missing");
        assertFalse(missing.load());
        assertEquals(7, missing.getValue(0));
        assertTrue(missing.save());
        assertEquals(0, RecordStore.openRecordStore("missing", false).getNumRecords());

        // A shorter record loads false, filling slot 0 and keeping default 2 in slot 1.
        RecordIntArray one = new RecordIntArray(new int[1], "short");
        one.setValue(0, 9);
        assertTrue(one.save());
        RecordIntArray two = new RecordIntArray(new int[] {1, 2}, "short");
        assertFalse(two.load());
        assertEquals(9, two.getValue(0));
        assertEquals(2, two.getValue(1));
        // Out-of-range indexes are ignored on set and read back as 0.
        two.setValue(2, 5);
        two.setValue(-1, 5);
        assertEquals(0, two.getValue(2));
        assertEquals(0, two.getValue(-1));
        // A changed save rewrites the one record rather than adding a second.
        two.setValue(1, 4);
        assertTrue(two.save());
        assertEquals(1, RecordStore.openRecordStore("short", false).getNumRecords());
        RecordIntArray reread = new RecordIntArray(new int[2], "short");
        assertTrue(reread.load());
        assertEquals(4, reread.getValue(1));
    }
}
