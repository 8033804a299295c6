import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/*
 * MainMidlet starts the program: the AdCanvas with its Menu and keys, then the full-screen ad.
 */
public final class MainMidlet extends MIDlet{
	private AdCanvas canvas;
	
	protected void startApp(){
		// the host calls startApp again after pauseApp
		if (canvas != null)
			return;
		canvas = new AdCanvas();
		AdCanvas.midlet = this;
		canvas.mainScreen = canvas;
		canvas.client = new AdClient(this, canvas.getWidth(), canvas.getHeight());
		Menu menu = new Menu(canvas);
		canvas.menu = menu;
		
		// seven keys along the bottom
		String[] labels = {"v", "^", ">", "<", "OK", "X", "+"};
		Listener[] listeners = {new ShowListener(menu), new HideListener(menu), new NextListener(menu),
				new PreviousListener(menu), new ConfirmListener(menu), new CancelListener(menu), new RefreshListener(menu)};
		// Integer division. For example, a 240-wide canvas gives 34-pixel keys and leaves 2 pixels
		// free at the right.
		int width = canvas.getWidth() / labels.length;
		for (int i = 0; i < labels.length; i++)
			canvas.keys.addElement(new Widget(labels[i], i * width, canvas.getHeight() - 20, width, 20, listeners[i]));
		
		Display.getDisplay(this).setCurrent(canvas);
		// no load while IA-X-appID is missing
		if (canvas.client.getAdStatus() != 4){
			AdClient.setLoadMode(canvas.client, 2);
			canvas.client.startLoad(true);
		}
	}
	
	protected void pauseApp(){
	}
	
	protected void destroyApp(boolean unconditional){
	}
}
