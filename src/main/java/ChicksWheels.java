/*
 * Runs the game as a MIDlet. It builds one RaceCanvas, shows and starts it on start, and stops it
 * on pause. On destroy it stops the canvas, clears the display and reports destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ChicksWheels extends MIDlet {
	private RaceCanvas	gameCanvas;
	private boolean		running	= true;

	private static boolean destroyed = false;

	public ChicksWheels() { this.gameCanvas = new RaceCanvas( this, Display.getDisplay( this ) ); }

	public final void destroyApp( boolean unconditional )
	{
		// The static flag lets teardown run only once, and clearing running keeps a later startApp
		// from showing the canvas again.
		if ( !destroyed )
		{
			destroyed = true;
			this.gameCanvas.stop();
            Display.getDisplay( this ).setCurrent( null );
            notifyDestroyed();
            this.running = false;
		}
	}

	public final void startApp()
	{
        if (this.running) {
            Display.getDisplay( this ).setCurrent( this.gameCanvas );
            this.gameCanvas.start();
        }
    }

	public final void pauseApp() { this.gameCanvas.stop(); }
}
