/*
 * Builds prefetched players for bundled sounds: createPlayer pairs a resource path index with a
 * MIME type index chosen by the caller, and sets volume 70 when the device offers a volume
 * control. On a media error the half-built player is closed and null is returned. startPlayer
 * starts a player and only logs failures.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager {

	String[] resourcePaths ={
			"/wav/0.mid",
			"/wav/pi.mid",
			"/wav/2.mid",
			"/wav/3.mid"};

	/**
	 * Indexed by the mediaType argument of createPlayer, 0 to 2.
	 */
	String[] mimeTypes = { "audio/midi", // mid, rmi
			"audio/x-wav", // wav
			"application/vnd.yamaha.smaf-phrase", // mmf
	};

	public final Player createPlayer(final int index, final int mediaType) {
		Player player = null;

		try {
			InputStream is = getClass().getResourceAsStream(resourcePaths[index]);
			player = Manager.createPlayer(is, mimeTypes[mediaType]);
			player.prefetch();
			VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
			if (vc != null) {
				vc.setLevel(70);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (MediaException me) {
			me.printStackTrace();
			if (player != null) {
				player.close();
			}
			player = null;
		}
		return player;
	}

	public static void startPlayer(Player player) {
		try {
			player.start();
		} catch (IllegalStateException se) {
			System.out.println(se);
		} catch (MediaException me) {
			me.printStackTrace();
		}
	}
}
