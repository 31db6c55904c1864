/*
 * Shows a form with one text field for a registration key. When the back command fires, the
 * field's text goes to the owner's validateKey, and then the display switches back to the owner
 * screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

final class RegistrationForm extends Form
  implements CommandListener
{
    private TextField keyField;
    private Command backCommand;
    private GameScreen owner;

    public final void commandAction(Command command, Displayable displayable)
    {
        // Back is the form's only command, and it always submits the field's text before leaving.
        if(command == backCommand)
        {
            owner.validateKey(keyField.getString());
            Display.getDisplay(owner.getMidlet()).setCurrent(owner);
        }
    }

    public RegistrationForm(GameScreen gamescreen)
    {
        super("Registration key");
        owner = gamescreen;
        // At most 8 characters with no input constraint, starting from the current key.
        append(keyField = new TextField("Key:", gamescreen.getKey(), 8, TextField.ANY));
        addCommand(backCommand = new Command("Back", Command.BACK, 8));
        setCommandListener(this);
    }
}
