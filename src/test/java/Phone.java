import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts the game in MicroEmulator without a window, once for each test JVM, with the build's
 * device descriptor and JAD and record stores in memory, and works its screens as the device does.
 */
final class Phone {
	static void start() throws Exception {
		if (GameMidlet.instance != null) {
			return;
		}
		final String[] args = (System.getProperty("emulator.args") + " --rms memory GameMidlet").split(" ");
		Thread emulator = new Thread() {
			public void run() {
				Headless.main(args);
			}
		};
		emulator.setDaemon(true);
		emulator.start();
		// The display is asked for only once the MIDlet has made it, as two first calls race.
		for (int i = 0; i < 400 && (GameMidlet.instance == null || !GameMidlet.instance.started); i++) {
			Thread.sleep(50);
		}
		waitFor(SplashCanvas.class);
	}

	/** The main menu, shown afresh with its highlight on start. */
	static MainCanvas menu() throws Exception {
		start();
		if (current() instanceof SplashCanvas) {
			waitFor(MainCanvas.class);
		}
		MainCanvas menu = GameMidlet.instance.mainCanvas;
		menu.inSubMenu = false;
		menu.menuIndex = 2;
		menu.subMenuIndex = 5;
		GameMidlet.instance.showScreen(menu);
		waitFor(MainCanvas.class);
		return menu;
	}

	/** Level 1 of the free category, chosen from the menus. */
	static GameCanvas level() throws Exception {
		MainCanvas menu = menu();
		menu.keyPressed(-20);
		menu.keyPressed(-20);
		GameCanvas game = (GameCanvas) waitFor(GameCanvas.class);
		settle();
		return game;
	}

	/** Puts the hand where a press finds this target of the level shown. */
	static void aim(GameCanvas game, int target) {
		int[] spot = game.targets[game.currentLevel][target];
		int y = (spot[1] > 105 ? spot[1] - 105 : spot[1]) - game.panY;
		game.cursorX = spot[0] - game.panX - GameCanvas.HIT_RANGE;
		game.cursorY = y - GameCanvas.HIT_RANGE + (y > 0 ? game.topHeight : 0);
	}

	static Displayable current() {
		return Display.getDisplay(GameMidlet.instance).getCurrent();
	}

	/** Waits up to 10 seconds for a screen of this class and returns the one shown. */
	static Displayable waitFor(Class screen) throws InterruptedException {
		for (int i = 0; i < 200 && !screen.isInstance(current()); i++) {
			Thread.sleep(50);
		}
		return current();
	}

	/** Lets the game's threads run a few turns of their loops. */
	static void settle() throws InterruptedException {
		Thread.sleep(350);
	}

	/** Whether the menu's floating icon moves within a second. */
	static boolean drifts(MainCanvas menu) throws InterruptedException {
		int x = menu.iconX;
		for (int i = 0; i < 20 && menu.iconX == x; i++) {
			Thread.sleep(50);
		}
		return menu.iconX != x;
	}

	/** The command of this label on the screen shown, or null. */
	static Command find(String label) {
		Vector commands = display().getCurrentUI().getCommandsUI();
		for (int i = 0; i < commands.size(); i++) {
			Command command = ((CommandUI) commands.elementAt(i)).getCommand();
			if (command.getLabel().equals(label)) {
				return command;
			}
		}
		return null;
	}

	/** Chooses the command of this label on the screen shown, as its soft key does. */
	static void command(String label) {
		display().commandAction(find(label), current());
	}

	/** Chooses Send on the SMS form, waits for its outcome, and returns what was printed. */
	static String send(Form form) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			command("发送");
			for (int i = 0; i < 200 && !text(form).endsWith("发送成功") && !text(form).endsWith("发送失败,请重试!"); i++) {
				Thread.sleep(50);
			}
			// The form shows the outcome before it acts on it.
			settle();
		} finally {
			System.setOut(out);
		}
		return printed.toString("UTF-8");
	}

	/** The text of a form's items, one after another. */
	static String text(Form form) {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < form.size(); i++) {
			text.append(((StringItem) form.get(i)).getText());
		}
		return text.toString();
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(GameMidlet.instance).getDisplayAccess();
	}
}
