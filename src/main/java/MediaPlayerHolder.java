/*
 * Keeps each started holder in a static list so it stays referenced while its player runs. End of
 * media, an error or a recordError event takes it off the list and stops and closes the player.
 * After that cleanup the closed flag makes start and later events do nothing.
 */
import java.util.Vector;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Holds on to active players until their playback ends or fails.
 */
public class MediaPlayerHolder implements PlayerListener {
    private boolean closed;
    private Player player;
    private static Vector activePlayers;

    public MediaPlayerHolder(Player player) {
        this.player = player;
        player.addPlayerListener(this);
    }

    public final void start() {
        if (closed) {
            return;
        }
        try {
            // Registered before start, so an end or error event that arrives early finds it in the
            // list.
            synchronized (MediaPlayerHolder.class) {
                if (activePlayers == null) {
                    activePlayers = new Vector();
                }
                activePlayers.addElement(this);
            }
            player.start();
        } catch(MediaException e) {
            e.printStackTrace();
            // the player will not play: let it go as after an error
            playerUpdate(player, PlayerListener.ERROR, e.getMessage());
            // The failure still reaches the caller, as an unchecked exception.
            throw new RuntimeException(e.toString());
        }
    }

    public void playerUpdate(Player p, String event, Object eventData) {
        if (closed) {
            return;
        }
        if (!PlayerListener.END_OF_MEDIA.equals(event) && !PlayerListener.ERROR.equals(event) &&
            !"recordError".equals(event)) {
            
            return;
        }
        player.getMediaTime();
        closed = true;
        try {
            synchronized (MediaPlayerHolder.class) {
                activePlayers.removeElement(this);
            }
            
            // Errors from stop are ignored so close still runs.
            try {
                player.stop();
            } catch (Throwable t) {
            }

            player.close();
            player = null;
        } catch (Throwable t) {
        }
    }
}
