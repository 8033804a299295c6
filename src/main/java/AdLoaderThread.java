/*
 * AdLoaderThread loads one ad in the background.
 */
final class AdLoaderThread extends Thread{
	private AdClient client;
	private boolean fullScreen;
	
	AdLoaderThread(AdClient client, boolean fullScreen){
		this.client = client;
		this.fullScreen = fullScreen;
		// Set on the caller's thread, before run starts, so a repaint in between already shows the
		// loading text.
		AdCanvas.loading = true;
	}
	
	public void run(){
		AdClient.markLoading(client, 1);
		try {
			AdClient.fetchAd(client, fullScreen);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// whatever the outcome, the canvas leaves its loading state
		AdCanvas.onLoadFinished();
	}
}
