import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's sound: one prepared MIDI Player for each clip, at most one playing at a time. A clip
 * that the device cannot load or start is skipped.
 */
public final class SoundPlayer {

	/** Prepared players, keyed by resource name. */
	public static Hashtable players = new Hashtable();

	/** The resource name of the clip last asked to play and not stopped, or null. */
	public static String current;

	/** The players need nothing from the display. */
	public static final void init(Display d) {
	}

	public static final void load(String name) {
		try {
			Player p = Manager.createPlayer(SoundPlayer.class.getResourceAsStream(name), "audio/midi");
			p.realize();
			p.prefetch();
			players.put(name, p);
		} catch (Exception e) {
		}
	}

	public static final void play(String name) {
		stop();
		current = name;
		try {
			((Player) players.get(name)).start();
		} catch (Exception e) {
		}
	}

	public static final void stop() {
		if (current != null) {
			try {
				((Player) players.get(current)).stop();
			} catch (Exception e) {
			}
			current = null;
		}
	}

	/** Plays the clip of sound slot sound, as GameMidlet.midiIds names it. */
	public static final void playEffect(int sound) {
		int id = GameMidlet.midiIds[sound];
		if (id != -1) {
			play("/" + id + ".mid");
		}
	}
}
