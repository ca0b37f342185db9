/*
 * Works the main menu, its category list, help and the unlock purchase through the shared
 * emulator, pressing keys on MainCanvas and checking its indexes, the screen shown, the music
 * player and the stored progress. Each test starts from the menu as Phone.menu leaves it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** Jobs 2, 3, 5, 11 and 13: the menus, help, the unlock by SMS, and the device's pause. */
public class MenuTest {
	MainCanvas menu;

	/**
	 * Resets what tests in this JVM share: SMS delivery off, the progress store back to level 0
	 * and the in-memory unlock cleared.
	 */
	@Before
	public void showMenu() throws Exception {
		menu = Phone.menu();
		Connection.deliver(false);
		new ProgressStore("chaojijiucuo_lanmu").setLevel(0);
		MainCanvas.unlocked = false;
	}

	@Test
	public void mainMenuMovesAndWrapsWhileTheIconDriftsAndTheMusicPlays() throws Exception {
		// The menu has three entries and wraps: from 2, -1 goes to 0 and then to 1, and two -6
		// presses go back to 2.
		assertEquals(2, menu.menuIndex);
		menu.keyPressed(-1);
		assertEquals(0, menu.menuIndex);
		menu.keyPressed(-1);
		assertEquals(1, menu.menuIndex);
		menu.keyPressed(-6);
		menu.keyPressed(-6);
		assertEquals(2, menu.menuIndex);
		assertTrue(Phone.drifts(menu));
		assertEquals(Player.STARTED, menu.player.getState());
	}

	@Test
	public void helpShowsItsTextAndBackReturnsToStart() throws Exception {
		menu.keyPressed(-6);
		menu.keyPressed(-20);
		Form help = (Form) Phone.waitFor(Form.class);
		assertEquals("帮助", help.getTitle());
		assertTrue(Phone.text(help).startsWith("应用简介"));
		Phone.command("返回");
		assertSame(menu, Phone.waitFor(MainCanvas.class));
		// Coming back from help resets the highlight to 2, not the help entry.
		assertEquals(2, menu.menuIndex);
	}

	@Test
	public void categoryMenuGoesBackAndRereadsTheUnlockOnEachEntry() throws Exception {
		menu.keyPressed(-20);
		assertTrue(menu.inSubMenu);
		// The category list has six entries and opens on 5; selecting entry 0 leaves it.
		assertEquals(5, menu.subMenuIndex);
		menu.keyPressed(-1);
		assertEquals(0, menu.subMenuIndex);
		menu.keyPressed(-20);
		assertFalse(menu.inSubMenu);

		// Entering the list reads the unlock from the store each time, so level 1 stored there
		// unlocks without an SMS.
		new ProgressStore("chaojijiucuo_lanmu").setLevel(1);
		menu.keyPressed(-20);
		assertTrue(MainCanvas.unlocked);
		menu.keyPressed(-6);
		menu.keyPressed(-6);
		assertEquals(4, menu.subMenuIndex);
		menu.keyPressed(-20);
		assertEquals(1, ((GameCanvas) Phone.waitFor(GameCanvas.class)).category);
	}

	@Test
	public void lockedCategorySendsTheUnlockSmsAndOnlyAPaidOneUnlocks() throws Exception {
		menu.keyPressed(-20);
		menu.keyPressed(-6);
		menu.keyPressed(-20);
		SmsConfirmForm form = (SmsConfirmForm) Phone.waitFor(SmsConfirmForm.class);
		assertEquals("超级纠错-是否发送短信", form.getTitle());
		// An unpaid send still prints the message but leaves the category locked, both in memory
		// and in the store.
		String printed = Phone.send(form);
		assertTrue(printed, printed.contains("sms://1066900000: TJ-000-1001-5-2002-2"));
		assertTrue(Phone.text(form).endsWith("发送中,请稍等...发送失败,请重试!"));
		assertFalse(MainCanvas.unlocked);
		assertFalse(new ProgressStore("chaojijiucuo_lanmu").isUnlocked());

		Connection.deliver(true);
		Phone.send(form);
		assertTrue(Phone.text(form).endsWith("发送成功"));
		// A delivered send removes the Send command and saves the unlock.
		assertNull(Phone.find("发送"));
		assertTrue(MainCanvas.unlocked);
		assertTrue(new ProgressStore("chaojijiucuo_lanmu").isUnlocked());
		Phone.command("返回");
		assertSame(menu, Phone.waitFor(MainCanvas.class));
		assertTrue(menu.inSubMenu);
	}

	@Test
	public void pauseReleasesTheMusicAndShowingTheMenuAgainRestartsIt() throws Exception {
		GameMidlet.instance.pauseApp();
		// pauseApp releases the menu's player, and startApp returns to the menu.
		assertNull(menu.player);
		GameMidlet.instance.startApp();
		Phone.settle();
		assertSame(menu, Phone.current());

		menu.keyPressed(-6);
		menu.keyPressed(-20);
		Phone.waitFor(Form.class);
		Phone.command("返回");
		Phone.waitFor(MainCanvas.class);
		Phone.settle();
		assertEquals(Player.STARTED, menu.player.getState());
		assertTrue(Phone.drifts(menu));
	}
}
