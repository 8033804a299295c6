import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/*
 * AdCanvas is the one screen that shows the ads.
 */
public final class AdCanvas extends ViewPort implements Runnable{
	static MIDlet midlet;
	static boolean gifDecoded;
	static boolean gifReady;
	static boolean loading;
	private static AdCanvas instance;
	
	// put up once a full-screen ad is loaded
	Displayable mainScreen;
	// banner ads, newest first, as pairs: image, click URL
	Vector adItems = new Vector();
	AdClient client;
	Menu menu;
	// the GIF frame on screen
	private int frame = 0;
	
	public AdCanvas(){
		instance = this;
	}
	
	static AdCanvas getInstance(){
		return instance;
	}
	
	/**
	 * Called by AdLoaderThread after every load, whether it succeeded or failed. The animation
	 * thread starts only for a GIF with more than one frame. Clearing gifReady makes each decoded
	 * GIF start at most one thread.
	 */
	static void onLoadFinished(){
		loading = false;
		if (gifReady){
			gifReady = false;
			if (instance.client.gifDecoder.getFrameCount() > 1)
				new Thread(instance).start();
		}
		instance.repaint();
	}
	
	// plays the decoded GIF frame after frame, each for its delay
	public void run(){
		GifDecoder gif = client.gifDecoder;
		try {
			while (true){
				// frame stays in 0..getFrameCount()-1 through the modulo below, so getDelay
				// returns a real delay here and never its -1.
				Thread.sleep(gif.getDelay(frame));
				frame = (frame + 1) % gif.getFrameCount();
				repaint();
			}
		} catch (InterruptedException e) {
		}
	}
	
	void paintView(Graphics g){
		// the banner that the Menu has selected or, while no banner is loaded, the full-screen ad
		Image ad;
		// adItems holds two entries per banner: the image at 2*i and the URL at 2*i+1.
		// menu.selected must therefore stay below size()/2.
		if (adItems.size() > 0)
			ad = (Image) adItems.elementAt(2 * menu.selected);
		else if (gifDecoded)
			ad = client.gifDecoder.getFrame(frame);
		else
			ad = client.getAdImage();
		if (ad != null)
			g.drawImage(ad, getWidth() / 2, 0, Graphics.TOP | Graphics.HCENTER);
		
		g.setColor(0);
		if (loading)
			g.drawString("Loading ad...", getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
		else if (ad == null)
			g.drawString(client.getAdStatus() == 4 ? "IA-X-appID is missing" : "No ad", getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
		
		if (menu.shown){
			int lineHeight = g.getFont().getHeight();
			// One row per banner, for example 6 entries give 3 rows.
			for (int i = 0; i < adItems.size() / 2; i++){
				g.setColor(i == menu.selected ? 0x000080 : 0xFFFFFF);
				g.fillRect(0, i * lineHeight, getWidth(), lineHeight);
				g.setColor(i == menu.selected ? 0xFFFFFF : 0);
				g.drawString("Ad " + (i + 1) + ": " + adItems.elementAt(2 * i + 1), 2, i * lineHeight, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}
