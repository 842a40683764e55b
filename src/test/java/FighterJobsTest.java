/*
 * Plays each job through the emulated phone by sending keys to the canvas with GameCase's helpers,
 * then checks its screen state, menu and page indices, fighter state arrays and the shared
 * MidiPlayer.player. Each test starts from a fresh launch and waits for states rather than fixed
 * delays, so it follows the game thread's own timing. Where the outcome depends on chance, the
 * test swaps game.random for a fixed Random. Where a rule is checked directly, it stops the thread
 * and calls the game's methods itself.
 */
import java.util.Random;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** One test for each job of ../shared/jobs.md, J1..J15, played through the phone. */
public class FighterJobsTest extends GameCase {

	/** A key that quits: the MIDlet ends, and its thread with it. */
	protected void quitWith(int key) throws Exception {
		// Waits first so the key is not lost during a transition or behind an unread key. Unlike
		// press, it waits for no next frame, because the thread ends with the MIDlet.
		waitFor("the screen to take keys", () -> !game.transitioning && !game.keyPending);
		game.keyPressed(key);
		// Success shows as MIDletBridge no longer reporting this MIDlet as current.
		waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
	}

	@Test
	public void j1StartShowsTheSplashTheLogoAndTheMenuWithTitleMusic() throws Exception {
		// Title music is already playing when startPhone returns, and the screen is the 128 by 160
		// device GameCase asks for.
		assertEquals(Player.STARTED, MidiPlayer.player.getState());
		assertEquals(128, game.getWidth());
		assertEquals(160, game.getHeight());
		waitFor("the splash", () -> game.screenState == 1 && game.logoImage != null);
		// The splash holds a 118 px wide logo, and by the menu logoImage holds a 128 px wide one.
		assertEquals(118, game.logoImage.getWidth());
		atMenu();
		assertEquals(128, game.logoImage.getWidth());
		assertTrue(screen().texts.contains("Fight "));
	}

	@Test
	public void j2MainMenuWrapsAtBothEndsAndOpensTheItemShown() throws Exception {
		atMenu();
		// Up from item 0 wraps to item 7, the last of eight, and down from there wraps back to 0.
		press(game.keyUp);
		assertEquals(7, game.menuIndex);
		press(game.keyDown);
		assertEquals(0, game.menuIndex);
		for (int i = 0; i < 3; i++) {
			press(game.keyDown);
		}
		// Three steps down reach item 3, and the left soft key opens it, leading to help on screen
		// 4.
		press(game.keySoftLeft);
		waitFor("help", () -> game.screenState == 4);
	}

	@Test
	public void j3LevelCyclesAndTheAiReachFollowsIt() throws Exception {
		open(4);
		// The level starts at 2, and fire cycles it 2, 0, 1.
		assertEquals(2, game.cpuLevel);
		press(game.keyFire);
		assertEquals(0, game.cpuLevel);
		press(game.keyFire);
		assertEquals(1, game.cpuLevel);
		// The rest calls chooseAiMove itself, so the thread is stopped and the fight assets are
		// loaded by hand.
		stop();
		game.loadFightAssets();
		game.random = fixed(1);
		// {level, gap, the AI's anim}: Easy reaches 96 px, Normal 106, Hard 116
		int[][] cases = { { 0, 100, 0 }, { 1, 100, 6 }, { 1, 110, 0 }, { 2, 110, 6 } };
		for (int[] c : cases) {
			game.cpuLevel = (byte) c[0];
			// Every case starts from the same state. For example, at level 1 a gap of 100 px lies
			// within reach and the AI's anim becomes 6, while 110 px lies beyond it and leaves 0.
			player()[4] = opponent()[4] = 32;
			opponent()[0] = player()[0] + c[1];
			opponent()[2] = 0;
			game.chooseAiMove(game.opponentIndex);
			assertEquals("level " + c[0] + " at " + c[1] + " px", c[2], opponent()[2]);
		}
	}

	@Test
	public void j4SoundOffStartsNoMusic() throws Exception {
		// Item 5 turns sound from on to off in place, and the menu text shows the new setting.
		open(5);
		assertTrue(game.soundOff);
		// The title player is kept, because with sound off the fight must not replace
		// MidiPlayer.player.
		Player title = MidiPlayer.player;
		assertTrue(screen().texts.contains("Sound: off"));
		// screen() stopped the game thread, so it is restarted before the test goes on.
		resume();
		fight(0);
		assertSame(title, MidiPlayer.player);
	}

	@Test
	public void j5HelpHasEightPagesThatWrapAndBackReturnsToTheMenu() throws Exception {
		open(3);
		waitFor("help", () -> game.screenState == 4 && !game.transitioning);
		// Up from the first page wraps to index 7, shown as Page 8/8, and down from there wraps
		// back to 0.
		press(game.keyUp);
		assertEquals(7, game.pageIndex);
		assertTrue(screen().texts.contains("Page 8/8"));
		resume();
		press(game.keyDown);
		assertEquals(0, game.pageIndex);
		press(game.keyBack);
		atMenu();
	}

	@Test
	public void j6AboutShowsTheTitleAndVersionAndBackReturns() throws Exception {
		open(6);
		// Item 6 opens about as screen 5, and its logo is the 118 px image.
		waitFor("about", () -> game.screenState == 5 && !game.transitioning);
		Screen about = screen();
		assertTrue(about.texts.contains("Fighting Rose"));
		assertTrue(about.texts.contains("Version: 1.0"));
		assertEquals(118, about.images.get(0).getWidth());
		resume();
		// About is left with the right soft key rather than keyBack.
		press(game.keySoftRight);
		atMenu();
	}

	@Test
	public void j7QuitEndsTheMidlet() throws Exception {
		atMenu();
		// Up from item 0 wraps to item 7, and fire on it quits.
		press(game.keyUp);
		quitWith(game.keyFire);
	}

	@Test
	public void j8FighterSelectTurnsTheRingAndBackReturns() throws Exception {
		open(0);
		atSelect();
		// Both portrait sets must be loaded: set 0 is checked at 16 px wide, set 1 at 48 px high.
		assertEquals(16, game.fighterPortraits[0][5].getWidth());
		assertEquals(48, game.fighterPortraits[1][3].getHeight());
		// From fighter 0, right gives 5 and up returns to 0. So on the ring of six, right and down
		// step back, while up and left step forward.
		press(game.keyRight);
		assertEquals(5, game.playerIndex);
		press(game.keyUp);
		assertEquals(0, game.playerIndex);
		press(game.keyLeft);
		assertEquals(1, game.playerIndex);
		press(game.keyDown);
		assertEquals(0, game.playerIndex);
		press(game.keyBack);
		atMenu();
	}

	/**
	 * Both fighters' index 2 at 0 is the standing start that every move here begins from.
	 */
	protected void standing() throws Exception {
		waitFor("both to stand", () -> player()[2] == 0 && opponent()[2] == 0);
	}

	protected void taps(int... keys) throws Exception {
		for (int key : keys) {
			tap(key);
		}
	}

	/**
	 * Taps a key sequence from standing, then waits until the player's anim equals the one that
	 * sequence should produce.
	 */
	protected void move(String what, int anim, int... keys) throws Exception {
		standing();
		taps(keys);
		waitFor(what, () -> player()[2] == anim);
	}

	@Test
	public void j9FightFromTheFirstOpponentToTheNext() throws Exception {
		// The title player is kept so the test can show the fight music replacing it.
		Player title = MidiPlayer.player;
		open(0);
		atSelect();
		press(game.keyFire);
		waitFor("the versus card", () -> game.screenState == 7);
		int first = game.opponentIndex;
		waitFor("Ready", () -> game.screenState == 9 && game.fightPhase == 0);
		// the AI stands still while the moves are tried
		game.random = fixed(0);
		live();
		assertTrue(MidiPlayer.player != title && MidiPlayer.player.getState() == Player.STARTED);

		// 0 then 5 gives anim 6. Once it lands, the opponent's index 11 drops below 100 and both
		// gauges at index 12 have risen.
		move("0+5 to throw", 6, game.keyNum0, game.keyNum5);
		waitFor("the throw to hit", () -> opponent()[11] < 100);
		assertTrue(player()[12] > 0 && opponent()[12] > 0);
		standing();
		int clock = game.timeLeft;
		int x = player()[0];
		// The key is held through keyPressed and keyReleased across frames. Walking forward is
		// anim 2 and raises x; walking back is anim 1 and lowers it.
		game.keyPressed(game.keyRight);
		waitFor("a walk forward", () -> player()[2] == 2 && player()[0] > x);
		game.keyReleased(game.keyRight);
		standing();
		int back = player()[0];
		game.keyPressed(game.keyLeft);
		waitFor("a walk back", () -> player()[2] == 1 && player()[0] < back);
		game.keyReleased(game.keyLeft);
		move("a jump", 3, game.keyUp);
		int air = player()[0];
		// Holding right in the air sets index 23 to 1 and carries x forward.
		game.keyPressed(game.keyRight);
		waitFor("the jump to drift forward", () -> player()[23] == 1 && player()[0] > air);
		game.keyReleased(game.keyRight);
		waitFor("the clock to count down", () -> game.timeLeft < clock);
		move("5 to punch", 4, game.keyNum5);
		move("8 to kick", 5, game.keyNum8);
		move("0+8", 7, game.keyNum0, game.keyNum8);
		standing();
		// The 0,0,5 special with exactly 10 gauge leaves 0, so it costs 10.
		player()[12] = 10;
		move("0+0+5 for 10 gauge", 8, game.keyNum0, game.keyNum0, game.keyNum5);
		assertEquals(0, player()[12]);
		standing();
		// With 30 gauge, 0,0,8 starts the super: index 7 reads 1 while it runs, and the gauge
		// drops to 0.
		player()[12] = 30;
		taps(game.keyNum0, game.keyNum0, game.keyNum8);
		waitFor("the super", () -> player()[7] == 1 && player()[12] == 0);
		waitFor("the super to end", () -> player()[7] == 0);

		// Zeroing the opponent's index 11 forces a knockout. The player's index 24 becomes 1, and
		// index 25 counts the round won.
		opponent()[11] = 0;
		waitFor("the knockout to end the round", () -> game.fightPhase == 3);
		assertEquals(1, player()[24]);
		waitFor("the second round", () -> game.fightPhase == 0);
		assertEquals(1, player()[25]);
		// A real Random again, so pickOpponent chooses freely for the next match.
		game.random = new Random();
		live();
		Player stageMusic = MidiPlayer.player;
		// The opponent at 50 and the fight start pushed 100 s back make time run out with the
		// player ahead. That wins the second round and so the match.
		opponent()[11] = 50;
		game.fightStartMs -= 100000;
		// screen 8 is set only once pickOpponent has chosen the next opponent
		waitFor("the time out to win the match", () -> game.opponentsBeaten == 1 && game.screenState == 8);
		// The new opponent is neither the one just beaten nor the player's own fighter.
		int next = game.opponentIndex;
		assertNotEquals(first, next);
		assertNotEquals(game.playerIndex, next);
		live();
		// Each of the six fighters has its own count of effect images, looked up by the new
		// opponent, and its own stage music.
		assertEquals(new int[] { 6, 9, 9, 6, 4, 6 }[next], game.effectImages.length);
		assertTrue(MidiPlayer.player != stageMusic && MidiPlayer.player.getState() == Player.STARTED);
	}

	@Test
	public void j10TutorialHasNoAiHoldsTheGaugeFullAndFollowsTheHints() throws Exception {
		// Item 1 is the tutorial.
		fight(1);
		int x = opponent()[0];
		// The gauge is emptied to show that the game refills it to 30.
		player()[12] = 0;
		waitFor("the gauge to be held full", () -> player()[12] == 30);
		// Left moves to the next hint. Half a second later the opponent still stands at its start,
		// so no AI moved it.
		tap(game.keyLeft);
		waitFor("the next hint", () -> game.hintIndex == 1);
		Thread.sleep(500);
		assertEquals(0, opponent()[2]);
		assertEquals(x, opponent()[0]);
		assertTrue(screen().texts.contains("Please press: 6"));
		resume();
		// Pause item 1 leaves to the main menu, and a new tutorial starts again from the hint
		// asking for 4.
		pauseMenu();
		while (game.menuIndex != 1) {
			press(game.keyUp);
		}
		press(game.keyFire);
		fight(1);
		assertTrue(screen().texts.contains("Please press: 4"));
	}

	@Test
	public void j11BeautiesShowLetsTheAiPlayBothFighters() throws Exception {
		open(2);
		atSelect();
		// On select, the left soft key starts the show instead of fire.
		press(game.keySoftLeft);
		live();
		// An anim from 1 to 9 on the player's fighter, with no key pressed, shows the AI is moving
		// it.
		waitFor("the AI to move the player's fighter", () -> player()[2] > 0 && player()[2] < 10);
	}

	protected void pauseMenu() throws Exception {
		// The right soft key in a fight opens the pause menu, screen 10.
		press(game.keySoftRight);
		waitFor("the pause menu", () -> game.screenState == 10 && !game.transitioning);
	}

	@Test
	public void j12PauseMenuResumesWithoutThePauseTogglesSoundOpensHelpAndLeaves() throws Exception {
		fight(0);
		Player stageMusic = MidiPlayer.player;
		int clock = game.timeLeft;
		pauseMenu();
		// Pausing closes the stage music's player.
		assertEquals(Player.CLOSED, stageMusic.getState());
		// Up from item 0 wraps to 4, the last of five items. Three downs then reach item 2, which
		// flips sound each time fire is pressed, and item 3 opens help.
		press(game.keyUp);
		assertEquals(4, game.menuIndex);
		press(game.keyDown);
		press(game.keyDown);
		press(game.keyDown);
		press(game.keyFire);
		assertTrue(game.soundOff);
		press(game.keyFire);
		assertFalse(game.soundOff);
		press(game.keyDown);
		press(game.keyFire);
		waitFor("help", () -> game.screenState == 4 && !game.transitioning);
		press(game.keyBack);
		waitFor("the pause menu again", () -> game.screenState == 10 && !game.transitioning);
		// Two seconds spent in the menus must not run the clock: after resuming it has lost at
		// most one second.
		Thread.sleep(2000);
		while (game.menuIndex != 0) {
			press(game.keyUp);
		}
		press(game.keyFire);
		live();
		assertTrue(game.timeLeft >= clock - 1);
		// Resuming brings music back through a new player.
		waitFor("the music again", () -> MidiPlayer.player != stageMusic
				&& MidiPlayer.player.getState() == Player.STARTED);

		// Item 1 leaves to the main menu, and item 4, up from 0, quits.
		pauseMenu();
		press(game.keyDown);
		press(game.keyFire);
		atMenu();
		fight(0);
		pauseMenu();
		press(game.keyUp);
		quitWith(game.keyFire);
	}

	@Test
	public void j13PauseScreenResumesWithoutThePause() throws Exception {
		fight(0);
		int clock = game.timeLeft;
		// The left soft key in a fight opens the pause screen, screen 11.
		press(game.keySoftLeft);
		waitFor("the pause screen", () -> game.screenState == 11 && !game.transitioning);
		assertTrue(screen().texts.contains("Pause……"));
		resume();
		Thread.sleep(2000);
		// The right soft key resumes, and the two seconds paused cost at most one second of clock.
		press(game.keySoftRight);
		live();
		assertTrue(game.timeLeft >= clock - 1);
		// Hiding the canvas during a live round switches it to the pause screen, and back resumes
		// from there.
		game.hideNotify();
		assertEquals(11, game.screenState);
		press(game.keyBack);
		live();
	}

	@Test
	public void j14FiveMatchesWonCongratulate() throws Exception {
		fight(0);
		// With four opponents beaten and one round won, a time-out win in the fifth match leads to
		// screen 12.
		game.opponentsBeaten = 4;
		player()[25] = 1;
		opponent()[11] = 50;
		game.fightStartMs -= 100000;
		waitFor("congratulations", () -> game.screenState == 12 && !game.transitioning);
		assertTrue(screen().texts.contains("Congratulations"));
		resume();
		// Fire leaves congratulations for the main menu. Back on screen 12, set by hand, the left
		// soft key quits.
		press(game.keyFire);
		atMenu();
		game.screenState = 12;
		quitWith(game.keySoftLeft);
	}

	@Test
	public void j15MusicPlaysItsTrackClosesAndAMissingTrackPlaysNothing() throws Exception {
		// A second MidiPlayer shares the static player field. playTrack closes whatever was
		// playing and starts its own track.
		MidiPlayer music = new MidiPlayer(midlet);
		Player first = MidiPlayer.player;
		music.playTrack(6, 1);
		assertEquals(Player.CLOSED, first.getState());
		Player title = MidiPlayer.player;
		assertEquals(Player.STARTED, title.getState());
		music.closePlayer();
		assertEquals(Player.CLOSED, title.getState());
		// Track 9 plays nothing and leaves the field null, and closePlayer is then called with no
		// player.
		music.playTrack(9, 1);
		assertNull(MidiPlayer.player);
		music.closePlayer();
	}
}
