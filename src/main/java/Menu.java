import javax.microedition.io.ConnectionNotFoundException;

/**
 * The menu of the ads on the AdCanvas: the list of the loaded banner ads and the one selected.
 */
final class Menu {
    private final AdCanvas canvas;
    boolean shown;
    int selected;

    Menu(AdCanvas canvas) {
        this.canvas = canvas;
    }

    void show() {
        this.shown = true;
        this.canvas.repaint();
    }

    void hide() {
        this.shown = false;
        this.canvas.repaint();
    }

    void next() {
        this.move(1);
    }

    void previous() {
        this.move(-1);
    }

    // moves the selection through the banners, wrapping
    private void move(int step) {
        // adItems holds two entries per banner, with the click URL at the odd index. 4 items give
        // 2 banners.
        int count = this.canvas.adItems.size() / 2;
        if (count > 0) {
            // Adding count keeps the sum non-negative: with 2 banners, previous() from 0 gives (0
            // - 1 + 2) % 2 = 1.
            this.selected = (this.selected + step + count) % count;
        }
        this.canvas.repaint();
    }

    // opens the click URL of the ad on screen
    void confirm() {
        // Used only while no banner is loaded.
        String url = this.canvas.client.getClickUrl();
        if (this.canvas.adItems.size() > 0) {
            url = (String)this.canvas.adItems.elementAt(2 * this.selected + 1);
        }
        try {
            AdCanvas.midlet.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }
        this.canvas.repaint();
    }

    void cancel() {
        this.shown = false;
        this.selected = 0;
        this.canvas.repaint();
    }

    // loads one more banner
    void refresh() {
        AdClient client = this.canvas.client;
        // In status 4, which a blank application ID gives, no load is started.
        if (client.getAdStatus() != 4) {
            AdClient.setLoadMode(client, 1);
            client.startLoad(false);
        }
        this.canvas.repaint();
    }
}
