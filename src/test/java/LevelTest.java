/*
 * Plays a level through the shared emulator, pressing keys on GameCanvas and reading its fields to
 * check cursor and pan moves, hits and misses, the clock, results, the pause menu and SMS
 * purchases. Time is made to pass by moving startTime or pauseTime back rather than by waiting,
 * and Phone.settle then gives the game's threads a few turns to act on it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** Jobs 6 to 10 and 12, a level of the free category from start to result, and the rules of play. */
public class LevelTest {
	GameCanvas game;

	/**
	 * Runs before each test, because the JVM and its static state are shared: each test begins on
	 * a fresh level with sound on, hints locked and every SMS refused with an IOException until
	 * the test calls deliver(true).
	 */
	@Before
	public void startLevel() throws Exception {
		Phone.start();
		Connection.deliver(false);
		MainCanvas.soundMuted = false;
		GameAssets.unlocked = false;
		game = Phone.level();
	}

	@Test
	public void playMovesAndPansAndFindsAndMisses() throws Exception {
		// A fresh level is index 0 of 3, with 6 targets and about 70 seconds; 69 allows one second
		// to pass during the settle in Phone.level.
		assertEquals(0, game.currentLevel);
		assertEquals(3, game.totalLevels);
		assertEquals(6, game.remainingTargets);
		assertTrue(game.secondsLeft >= 69);
		game.keyPressed(-5);
		game.keyPressed(-5);
		game.keyPressed(-6);
		game.keyPressed(-6);
		assertEquals(88 + 16, game.cursorX);
		assertEquals(37 + 16, game.cursorY);
		assertEquals(41, game.panX);
		assertEquals(15, game.panY);

		Phone.aim(game, 0);
		game.keyPressed(-20);
		// The third entry of a target is its found mark, 0 before and 1 after, and the hit starts
		// a sound, so player is set.
		assertEquals(1, game.targets[0][0][2]);
		assertEquals(5, game.remainingTargets);
		assertNotNull(game.player);
		Phone.settle();

		// The hit sound has ended; the miss plays a sound of its own.
		long start = game.startTime;
		game.cursorX = 0;
		game.cursorY = 0;
		game.keyPressed(-20);
		assertEquals(Player.STARTED, game.player.getState());
		Phone.settle();
		// A miss costs 2 seconds, taken by moving startTime 2000 ms back, and finds nothing.
		assertEquals(start - 2000, game.startTime);
		assertEquals(5, game.remainingTargets);

		// The red bar is 2 pixels a second left.
		Image screen = Image.createImage(176, 220);
		game.paint(screen.getGraphics());
		int[] pixel = new int[2];
		// Reads two pixels on row 183 from x = secondsLeft * 2: with 66 seconds left, pixel 132
		// must be red and pixel 133 white, so the bar ends exactly there.
		screen.getRGB(pixel, 0, 2, game.secondsLeft * 2, 183, 2, 1);
		assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
		assertEquals(0xFFFFFF, pixel[1] & 0xFFFFFF);
	}

	@Test
	public void passingEachLevelScoresItsSecondsLeftAndTheLastEndsTheGame() throws Exception {
		int total = 0;
		for (int level = 0; level < 3; level++) {
			assertEquals(level, game.currentLevel);
			for (int i = 0; i < 6; i++) {
				Phone.aim(game, i);
				game.keyPressed(-20);
			}
			Phone.settle();
			// screen 1 is the result view and done 1 a passed level; the score is the seconds left
			// times ten, so 55 left scores 550.
			assertEquals(1, game.screen);
			assertEquals(1, game.done);
			assertEquals(game.secondsLeft * 10, game.currentScore);
			total += game.currentScore;
			game.keyPressed(-20);
		}
		assertEquals(1, game.screen);
		assertEquals(3, game.done);
		assertEquals(total, GameCanvas.totalScore);
	}

	@Test
	public void failedLevelRestartsOrIsPassedByAPaidSms() throws Exception {
		Phone.aim(game, 0);
		game.keyPressed(-20);
		// Moving the start 70 seconds back runs the clock out, which gives the failed result, done
		// 2.
		game.startTime -= 70000;
		Phone.settle();
		assertEquals(1, game.screen);
		assertEquals(2, game.done);
		// Selecting on a failed result restarts the same level with a full clock and every target
		// unfound.
		game.keyPressed(-20);
		Phone.settle();
		assertEquals(0, game.screen);
		assertEquals(0, game.done);
		assertTrue(game.secondsLeft >= 69);
		assertEquals(6, game.remainingTargets);
		assertEquals(0, game.targets[0][0][2]);

		game.startTime -= 70000;
		Phone.settle();
		// Key 49 on a failed result offers the paid SMS; once it is delivered, the game comes back
		// on level 1, past the failed one.
		game.keyPressed(49);
		SmsConfirmForm form = (SmsConfirmForm) Phone.waitFor(SmsConfirmForm.class);
		Connection.deliver(true);
		String printed = Phone.send(form);
		// The SMS text ends in 1 for passing a level, 2 for unlocking a category and 3 for a hint.
		assertTrue(printed, printed.contains("sms://1066900000: TJ-000-1001-5-2002-1"));
		assertSame(game, Phone.waitFor(GameCanvas.class));
		assertEquals(1, game.currentLevel);
		assertEquals(0, game.screen);
	}

	@Test
	public void pauseMenuStopsTheClockMovesTogglesSoundAndGoesBack() throws Exception {
		game.cursorX = 0;
		game.cursorY = 0;
		game.keyPressed(-20);
		assertNotNull(game.player);
		Phone.settle();
		game.keyPressed(-21);
		assertTrue(game.gamePaused);
		int left = game.secondsLeft;
		// Five seconds spent paused are left out of the clock.
		game.pauseTime -= 5000;
		game.startTime -= 5000;
		game.keyPressed(-22);
		assertFalse(game.gamePaused);
		Phone.settle();
		assertTrue(game.secondsLeft >= left - 1);

		game.keyPressed(-21);
		game.keyPressed(-1);
		// The pause menu has four items and wraps: -1 from item 0 reaches 3, and -6 from 3 returns
		// to 0.
		assertEquals(3, game.selectedMenuItem);
		game.keyPressed(-6);
		assertEquals(0, game.selectedMenuItem);
		game.keyPressed(-6);
		game.keyPressed(-6);
		game.keyPressed(-20);
		assertTrue(MainCanvas.soundMuted);
		assertTrue(game.player == null || game.player.getState() == Player.CLOSED);
		game.keyPressed(-6);
		game.keyPressed(-6);
		game.keyPressed(-21);
		assertFalse(MainCanvas.soundMuted);
		assertNull(GameMidlet.instance.mainCanvas.player);

		game.keyPressed(-6);
		game.keyPressed(-20);
		assertFalse(game.threadRunning);
		assertSame(GameMidlet.instance.mainCanvas, Phone.waitFor(MainCanvas.class));
	}

	@Test
	public void timeHiddenByAnotherScreenIsNotCountedAndAPausedOrEndedLevelStaysStill() throws Exception {
		int left = game.secondsLeft;
		hide(2200);
		assertTrue(left + " then " + game.secondsLeft, game.secondsLeft >= left - 1);

		game.keyPressed(-21);
		left = game.secondsLeft;
		hide(2200);
		// While paused the clock is frozen, so the seconds match exactly even after 2.2 s hidden.
		assertEquals(left, game.secondsLeft);
		game.keyPressed(-22);

		for (int i = 0; i < 6; i++) {
			Phone.aim(game, i);
			game.keyPressed(-20);
		}
		Phone.settle();
		int total = GameCanvas.totalScore;
		// Showing an ended level again must not add its score to totalScore a second time.
		hide(0);
		assertEquals(total, GameCanvas.totalScore);
	}

	/** Shows another screen over the level for a while, as an incoming call does. */
	private void hide(long millis) throws Exception {
		GameMidlet.instance.showScreen(new Form(""));
		Phone.waitFor(Form.class);
		Thread.sleep(millis);
		GameMidlet.instance.showScreen(game);
		Phone.waitFor(GameCanvas.class);
		Phone.settle();
	}

	@Test
	public void hintIsBoughtBySmsThenMarksATargetForTenSecondsThreeTimes() throws Exception {
		game.keyPressed(-21);
		game.keyPressed(-1);
		game.keyPressed(-20);
		SmsConfirmForm form = (SmsConfirmForm) Phone.waitFor(SmsConfirmForm.class);
		Connection.deliver(true);
		String printed = Phone.send(form);
		assertTrue(printed, printed.contains("sms://1066900000: TJ-000-1001-5-2002-3"));
		assertTrue(GameAssets.unlocked);
		assertSame(game, Phone.waitFor(GameCanvas.class));
		Phone.settle();

		for (int hint = 1; hint <= 3; hint++) {
			long start = game.startTime;
			game.keyPressed(-21);
			game.keyPressed(-1);
			// With hints bought, item 3 gives a hint: it marks the next unfound target in order,
			// costs 10 seconds and lowers remainingTargets by one.
			assertEquals(3, game.selectedMenuItem);
			game.keyPressed(-20);
			Phone.settle();
			assertEquals(1, game.targets[0][hint - 1][2]);
			assertEquals(6 - hint, game.remainingTargets);
			assertEquals(start - 10000, game.startTime);
		}
		// After three hints the pause menu loses its hint item, so wrapping from item 0 stops at
		// 2.
		assertTrue(game.hintsExhausted);
		game.keyPressed(-21);
		game.keyPressed(-1);
		assertEquals(2, game.selectedMenuItem);
	}

	@Test
	public void hintIsRefusedWithTenSecondsOrLessLeft() throws Exception {
		GameAssets.unlocked = true;
		// Started 60 seconds ago, the level has 10 seconds left, where a hint is refused: no
		// target is found and hintCount stays 0.
		game.startTime = System.currentTimeMillis() - 60000;
		Phone.settle();
		assertEquals(10, game.secondsLeft);
		game.keyPressed(-21);
		game.keyPressed(-1);
		game.keyPressed(-20);
		assertEquals(6, game.remainingTargets);
		assertEquals(0, game.hintCount);
	}

	@Test
	public void leftSoftOnAResultLeavesTheLevelAndTheMenuMusicPlaysAgain() throws Exception {
		game.startTime -= 70000;
		Phone.settle();
		assertEquals(1, game.screen);
		game.keyPressed(-21);
		MainCanvas menu = (MainCanvas) Phone.waitFor(MainCanvas.class);
		assertFalse(game.threadRunning);
		Phone.settle();
		assertEquals(Player.STARTED, menu.player.getState());
	}

	@Test
	public void hitNeedsAnUnfoundTargetWithinEightPixelsInEitherViewOneAPress() throws Exception {
		Phone.aim(game, 1);
		// aim puts the cursor at the target minus HIT_RANGE; an offset of 8 on either axis misses,
		// while 7 on both hits, as the next presses show.
		game.cursorX += 8;
		game.keyPressed(-20);
		game.cursorX -= 1;
		game.cursorY -= 8;
		game.keyPressed(-20);
		assertEquals(6, game.remainingTargets);
		game.cursorY += 1;
		game.keyPressed(-20);
		assertEquals(5, game.remainingTargets);
		game.keyPressed(-20);
		assertEquals(5, game.remainingTargets);

		// The lower view maps onto the upper one.
		Phone.aim(game, 2);
		game.cursorY -= game.topHeight;
		game.keyPressed(-20);
		assertEquals(4, game.remainingTargets);

		// Two targets on one spot take two presses.
		game.targets[0][4][0] = game.targets[0][3][0];
		game.targets[0][4][1] = game.targets[0][3][1];
		Phone.aim(game, 3);
		game.keyPressed(-20);
		assertEquals(3, game.remainingTargets);
	}
}
