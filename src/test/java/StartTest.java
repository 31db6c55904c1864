/*
 * JUnit tests for the title screen, state 1, and the menu, state 2, driven through the Phone
 * harness.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
    @Test
    public void startPaintsTitleAndAnyKeyOpensMenu() throws Exception
    {
        Phone phone = Phone.start();
        assertEquals(1, phone.state());
        phone.paint();
        // First run in the demo: the greeting and the demo notice.
        assertTrue(phone.game.startHour < 0);
        assertEquals(0, phone.game.setStore.getValue(3));
        // 53 is the MIDP key code of the 5 key.
        phone.keys(53).paint();
        assertEquals(2, phone.state());
    }

    @Test
    public void menuMovesWithinItsEntriesAndOpensEach() throws Exception
    {
        Phone phone = Phone.start().keys(Phone.FIRE, Phone.UP);
        assertEquals(0, phone.number("menuIndex"));
        // Both ends hold: UP stops at 0 and five DOWNs stop at 4.
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(4, phone.number("menuIndex"));
        int[] screens = {6, 3, 5, 8, 9};
        // From the last entry up, FIRE opens that entry's state and back returns to the menu at
        // the same entry.
        for(int entry = 4; entry >= 0; --entry)
        {
            phone.keys(Phone.FIRE).paint();
            assertEquals(screens[entry], phone.state());
            phone.command("backCommand").keys(Phone.UP);
            assertEquals(2, phone.state());
        }
    }
}
