import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class MidiPlayer {
	/**
	 * Shared by all instances; each playTrack closes it before replacing it.
	 */
	static Player player;

	public MidiPlayer(MIDlet m) {

	}

	/**
	 * Loads a player with a specific media file: either MIDI/MMF or various
	 * audio formats.
	 * 
	 * @param path
	 *            the local path on the jar of the media file
	 * @param type
	 *            the mime type of the audio file
	 * @return player to play the audio, or null if loading failed
	 */
	public Player loadPlayer(String path, String type) throws Exception {
		try {
			Player newPlayer = Manager.createPlayer(getClass()
					.getResourceAsStream(path), type);
			newPlayer.realize();

			return newPlayer;
		} catch (Exception ex) {
			ex.printStackTrace();

			return null;
		}
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onStart() {
	}

	public void onCreate() {

	}
	
	public void onDestroy() {
	}
	
	public void startPlayer(Player p) {
		try {
			p.start();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Track 3 loads resource "/23"; loop goes to setLoopCount, where -1 repeats indefinitely.
	 */
	public void playTrack(int n, int loop) {
		try {
			// The previous track is closed first, so it neither plays on nor keeps its resources.
			closePlayer();
			// track resources are named by number, offset by 20
			player = loadPlayer("/"+(n+20), "audio/midi");
			// A failed load leaves player null; the resulting exception is swallowed, so nothing
			// plays.
			player.setLoopCount(loop);
	
			startPlayer(player);
		} catch (Exception e) {
		}
	}

	public void closePlayer() {
		try {
			player.close();
		} catch (Exception e) {
		}
	}
}
