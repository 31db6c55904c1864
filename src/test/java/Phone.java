/*
 * Test harness around the running MIDlet. start boots a fresh emulator and waits for its
 * GameScreen. The other methods press keys, fire commands, paint into an off-screen image and read
 * or write the screen's private fields by reflection. stored reads an int back from a saved record
 * store.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts KanjiTrainer in MicroEmulator's Headless mode, as the host does, and drives its
 * GameScreen with the default device's key codes.
 */
final class Phone
{
    /**
     * Negative codes are the emulator's direction and fire keys. KEY1 is the character code of
     * '1', so KEY1 + n presses the digit n + 1.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, KEY1 = 49;

    final GameScreen screen;
    final KanjiGame game;

    Phone(GameScreen screen) throws Exception
    {
        this.screen = screen;
        // The game object is the screen's private state field.
        this.game = (KanjiGame)field(screen, "state");
    }

    /** A new emulator, with empty record stores in memory */
    static Phone start() throws Exception
    {
        // A MIDlet left from an earlier start is remembered, so the poll waits for the new one.
        // 400 tries of 25 ms give it ten seconds.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--appclassloader", "system", "KanjiTrainer"});
        for(int i = 0; i < 400; ++i)
        {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if(midlet != before && midlet instanceof KanjiTrainer)
            {
                Displayable current = Display.getDisplay(midlet).getCurrent();
                if(current instanceof GameScreen) return new Phone((GameScreen)current);
            }
            Thread.sleep(25);
        }
        throw new AssertionError("KanjiTrainer showed no GameScreen");
    }

    /** Title, then menu entry n: 0 Start, 1 Kanji Chart, 2 Statistics, 3 Options, 4 Help */
    static Phone menu(int entry) throws Exception
    {
        Phone phone = start().keys(FIRE);
        for(int i = 0; i < entry; ++i) phone.keys(DOWN);
        return phone.keys(FIRE);
    }

    Phone keys(int... codes)
    {
        // Only keyPressed is called. Returning this lets calls chain.
        for(int code : codes) screen.keyPressed(code);
        return this;
    }

    Phone command(String name) throws Exception
    {
        screen.commandAction((Command)get(name), screen);
        return this;
    }

    void paint()
    {
        // Painting into a mutable image of the screen's size runs the paint code without a
        // display.
        Image image = Image.createImage(screen.getWidth(), screen.getHeight());
        screen.paint(image.getGraphics());
    }

    Object get(String name) throws Exception
    {
        return field(screen, name);
    }

    int number(String name) throws Exception
    {
        return ((Integer)get(name)).intValue();
    }

    int state() throws Exception
    {
        return number("screenState");
    }

    void set(String name, Object value) throws Exception
    {
        Field f = screen.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(screen, value);
    }

    static Object field(Object owner, String name) throws Exception
    {
        // getDeclaredField looks only at the object's own class, not its superclasses.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Int i of the first record of a record store, as saved */
    static int stored(String store, int i) throws Exception
    {
        // Opens an existing store without creating it and reads the first record the enumeration
        // gives. Each int is four big-endian bytes, so i = 27 skips 108 bytes.
        RecordStore records = RecordStore.openRecordStore(store, false);
        byte[] data = records.getRecord(records.enumerateRecords(null, null, false).nextRecordId());
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        in.skipBytes(4 * i);
        return in.readInt();
    }
}
