import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The Midlet class of the application
 *
 */
 public class Main extends MIDlet
{   
    private Display display;
    private GameCanvas gameCanvas;
    
    public static Main instance;
  
    /** 
     * Start the application, or resume it after a pause
     */
    public void startApp()
    {
        if (gameCanvas == null) {
            // Get the Display object
            display = Display.getDisplay(this);

            // Create the GameCanvas that controls the game
            gameCanvas = new GameCanvas(this);

            // Show the GameCanvas to the user
            display.setCurrent(gameCanvas);

            // Start the game running in a new thread
            new Thread(gameCanvas).start();
        } else {
            // Call showNotify if the GameCanvas is the current screen
            if (display.getCurrent().equals(gameCanvas)) 
                gameCanvas.showNotify();
        }
    }
        
    public void pauseApp() 
    { 
        // Call hideNotify if the GameCanvas exists
        if (gameCanvas != null) {
            gameCanvas.hideNotify();
        }
    }

    protected void destroyApp(boolean unconditional)
    {
        System.gc();
        this.notifyDestroyed();
    }
    
    public static InputStream openResource (String resource)
    {
    	return instance.getClass().getResourceAsStream(resource);
    }
}
