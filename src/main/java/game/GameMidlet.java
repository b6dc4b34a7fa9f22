/*
 * Builds the game screen, loads its resources and starts its thread at construction, then puts it
 * on the display at the first startApp; state goes from 1 to 2 on that call and to 0 on destroy.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet 
{

	public GameScreen gameCanvas;
	public Display display;
	public byte state = 1;

	public GameMidlet()
	{
		this.display = Display.getDisplay(this);
		if(state == 1)
		{
			gameCanvas = new GameScreen(this);
			gameCanvas.loadResources();
			new Thread(gameCanvas).start();
		}
    }

    public void startApp() 
	{	
		if(state == 1)
		{
			display.setCurrent(gameCanvas);
			// Later startApp calls, such as a resume after a pause, leave the current display as
			// it is.
			state = 2;
		}
    }

    public void pauseApp() 
	{
    }

    public void destroyApp(boolean unconditional) 
	{
		state = 0;
    }
    
}
