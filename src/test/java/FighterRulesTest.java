/*
 * Checks the fight rules one method at a time. Each test stops the game thread so the canvas's
 * methods run only on the test thread. It then sets the fighter state arrays by hand, calls a
 * single rule or draw method, and reads the arrays and fields it changed. The setup picks an
 * opponent and loads the fight before any test reads the opponent's state.
 */
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on, called on a fight whose game thread is stopped. */
public class FighterRulesTest extends GameCase {

	@Before
	public void fightAlone() throws Exception {
		stop();
		// as fighter select does: Qiqi against an opponent picked at random, then the fight loads
		game.pickOpponent();
		game.loadFightAssets();
		// Indices 4 and 5 get the same known values on both fighters, so reach and contact do not
		// depend on the loaded fighters.
		player()[4] = opponent()[4] = 32;
		player()[5] = opponent()[5] = 48;
	}

	@Test
	public void aHitTakesHalfItsDamageOncePerActionAndFillsBothGaugesUpTo30() {
		// Anim 8 deals half its damage: the defender's 100 falls to 85 and index 21 records 15.
		// The attacker's gauge reads 3, and the defender's 28 is capped at 30.
		player()[2] = 8;
		opponent()[12] = 28;
		game.applyHit(game.playerIndex);
		assertEquals(85, opponent()[11]);
		assertEquals(15, opponent()[21]);
		assertEquals(3, player()[12]);
		assertEquals(30, opponent()[12]);
		// A second call in the same action changes nothing, and after index 19 is cleared, anim 10
		// deals nothing either.
		game.applyHit(game.playerIndex);
		assertEquals(85, opponent()[11]);
		player()[19] = 0;
		player()[2] = 10;
		game.applyHit(game.playerIndex);
		assertEquals(85, opponent()[11]);
		player()[2] = 8;
		// At 10 the 15 damage stops at 0, not below.
		opponent()[11] = 10;
		game.applyHit(game.playerIndex);
		assertEquals(0, opponent()[11]);
		assertEquals(15, opponent()[21]);
	}

	@Test
	public void aRoundEndsByKnockoutOrTimeOutAndEqualHealthLoses() {
		// A knockout with time left sets the player's index 24 to 1, the loser's anim to 12 and
		// frameDelay to 300.
		game.timeLeft = 50;
		opponent()[11] = 0;
		game.checkRoundEnd();
		assertEquals(1, player()[24]);
		assertEquals(12, opponent()[2]);
		assertEquals(300, game.frameDelay);
		// At time out, equal values at index 11 count as a loss (2) and fightPhase moves to 3,
		// while one point more is a win (1).
		game.timeLeft = 0;
		player()[11] = opponent()[11] = 40;
		game.checkRoundEnd();
		assertEquals(2, player()[24]);
		assertEquals(3, game.fightPhase);
		player()[11] = 41;
		game.checkRoundEnd();
		assertEquals(1, player()[24]);
	}

	protected void bodiesTouch(int playerAnim, int opponentAnim) {
		// Places the fighters 50 px apart with the given anims and index 19 cleared on both, so
		// either may land a hit.
		player()[0] = 250;
		opponent()[0] = 300;
		player()[2] = playerAnim;
		opponent()[2] = opponentAnim;
		player()[19] = opponent()[19] = 0;
	}

	@Test
	public void theFirstStrikeWinsAndABlockAbsorbsTheHit() {
		bodiesTouch(4, 4);
		// Both punch, and the player's lower index 13 makes its strike first. The opponent loses 3
		// and goes to anim 10, while the player is untouched.
		player()[13] = 100;
		opponent()[13] = 200;
		game.resolveCollisions();
		assertEquals(97, opponent()[11]);
		assertEquals(100, player()[11]);
		assertEquals(10, opponent()[2]);
		// A kick into anim 9 is absorbed with no damage. The kicker returns to anim 0 with index
		// 20 at 2.
		bodiesTouch(5, 9);
		opponent()[11] = 100;
		opponent()[13] = 500000;
		game.resolveCollisions();
		assertEquals(100, opponent()[11]);
		assertEquals(0, player()[2]);
		assertEquals(2, player()[20]);
	}

	protected void keys(int... codes) {
		// Fills both recent-key lists with the given character codes, stamped now and stored as
		// strings. It then sets the player standing and runs detectCombo.
		game.recentKeys = new Vector();
		game.recentKeyTimes = new Vector();
		for (int code : codes) {
			game.recentKeys.addElement(Integer.toString(code));
			game.recentKeyTimes.addElement(Long.toString(System.currentTimeMillis()));
		}
		player()[2] = 0;
		game.detectCombo();
	}

	@Test
	public void combosSpendTheirGaugeOrFallBackAnd4BlocksAnAttack() {
		player()[12] = 30;
		// With 30 gauge, 0,0,8 starts the super: index 7 is 1, index 9 keeps the start x and the
		// gauge is spent. At 29 it falls back to anim 7 and keeps the gauge, and 0,0,5 at 9
		// likewise gives anim 6.
		keys('0', '0', '8');
		assertEquals(1, player()[7]);
		assertEquals(player()[0], player()[9]);
		assertEquals(0, player()[12]);
		player()[7] = 0;
		player()[12] = 29;
		keys('0', '0', '8');
		assertEquals(7, player()[2]);
		assertEquals(29, player()[12]);
		player()[12] = 9;
		keys('0', '0', '5');
		assertEquals(6, player()[2]);
		assertEquals(9, player()[12]);
		// 4 blocks with anim 9 while the opponent attacks, and otherwise walks back with anim 1.
		opponent()[2] = 4;
		keys('4');
		assertEquals(9, player()[2]);
		opponent()[2] = 0;
		keys('4');
		assertEquals(1, player()[2]);
	}

	@Test
	public void theNextOpponentIsNeverThePlayerNorOneBeaten() {
		// The player is 2 and fighters 0, 5, 1 and 3 are beaten, so 4 is the only one left. Twenty
		// draws show the choice is not luck.
		game.playerIndex = 2;
		game.opponentsBeaten = 4;
		game.opponentOrder = new byte[] { 0, 5, 1, 3, -1 };
		for (int i = 0; i < 20; i++) {
			game.pickOpponent();
			assertEquals(4, game.opponentIndex);
		}
	}

	@Test
	public void aMatchWonLeadsOnFiveWinsCongratulateAndALostMatchEnds() {
		// Two rounds won take the match: opponentsBeaten becomes 1 and screen 8 shows a new
		// opponent. With four already beaten the win goes to screen 12, and two rounds to the
		// opponent end on screen 2.
		int first = game.opponentIndex;
		player()[25] = 2;
		game.nextRound();
		assertEquals(1, game.opponentsBeaten);
		assertEquals(8, game.screenState);
		assertNotEquals(first, game.opponentIndex);
		assertNotEquals(game.playerIndex, game.opponentIndex);
		game.opponentsBeaten = 4;
		game.nextRound();
		assertEquals(12, game.screenState);
		player()[25] = 0;
		opponent()[25] = 2;
		game.nextRound();
		assertEquals(2, game.screenState);
	}

	protected Screen overlay(int timer) {
		// Paints only the phase 3 overlay, at a chosen stateTimer, into a Screen that records the
		// text.
		Screen screen = new Screen();
		game.graphics = screen;
		game.fightPhase = 3;
		game.stateTimer = (short) timer;
		game.drawPhaseOverlay();
		return screen;
	}

	@Test
	public void theResultAndTheWinnerCardNameTheWinner() {
		// At timer 10 the round result shows, and at 30 a card naming whichever fighter has two
		// rounds.
		player()[24] = 2;
		assertTrue(overlay(10).texts.contains("You lose!"));
		opponent()[25] = 2;
		assertTrue(overlay(30).texts.contains(game.fighterNames[game.opponentIndex] + ":win"));
		player()[24] = 1;
		player()[25] = 2;
		assertTrue(overlay(30).texts.contains("Qiqi:win"));
	}

	@Test
	public void theSplashsLastPieceDropsThenRests() {
		// From timer 41 to 48 the fourth clip, 118 px wide, drops its top from 56+133 to 56+25 and
		// rests there.
		int[] drop = { 133, 100, 73, 52, 37, 28, 25, 25 };
		for (int t = 41; t <= 48; t++) {
			Screen screen = new Screen();
			game.graphics = screen;
			game.stateTimer = (short) t;
			game.drawSplash();
			int[] piece = screen.clips.get(3);
			assertEquals("at " + t, 118, piece[2]);
			assertEquals("at " + t, 56 + drop[t - 41], piece[1]);
		}
	}

	@Test
	public void theAisSuperReturnsItToWhereItStarted() {
		// With fixed(1), low health, a full gauge and the player in anim 8, the AI chooses its
		// super.
		game.random = fixed(1);
		opponent()[11] = 30;
		opponent()[12] = 30;
		player()[2] = 8;
		int start = opponent()[0];
		game.chooseAiMove(game.opponentIndex);
		assertEquals(1, opponent()[7]);
		game.graphics = new Screen();
		// Steps both fighters for up to 200 frames until index 7 clears, after which the opponent
		// must stand at its starting x.
		for (int frame = 0; frame < 200 && opponent()[7] == 1; frame++) {
			game.updateFighter(game.opponentIndex);
			game.updateFighter(game.playerIndex);
		}
		assertEquals(0, opponent()[7]);
		assertEquals(start, opponent()[0]);
	}
}
