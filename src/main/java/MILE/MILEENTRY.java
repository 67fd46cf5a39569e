package MILE;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// the MIDlet: starts the game's view and ends when the player exits
public final class MILEENTRY extends MIDlet
{
    static MILEENTRY instance;
    GameView view;

    protected void startApp()
    {
        if(view != null)
            return;
        instance = this;
        view = new GameView();
        view.setFullScreenMode(true);// before the frame loop takes its Graphics
        Display.getDisplay(this).setCurrent(view);
        view.start();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    static final void shutdown()
    {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
