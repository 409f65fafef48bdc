package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * A Command binding to a particular Displayable.
 */
public class CommandBinding
{

    /**
     * Both fields are public and may be changed after construction.
     */
    public Command command;
    public Displayable displayable;

    public CommandBinding(Command c, Displayable d)
    {
        command = c;
        displayable = d;
    }
}
