/*
 * Runs as a MIDlet that shows a GameScreen when started and calls its saveAll when destroyed;
 * pausing and commands do nothing.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class KanjiTrainer extends MIDlet implements CommandListener
{
    private Display    display = Display.getDisplay(this);
    private GameScreen screen  = new GameScreen(this);

    protected void startApp()
    {
        this.display.setCurrent(this.screen);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        // Saving happens whether or not destruction is unconditional.
        this.screen.saveAll();
    }

	
	public void commandAction(Command c, Displayable d) 
	{
	}
}
