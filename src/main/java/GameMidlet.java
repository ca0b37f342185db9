/*
 * Application entry point. The constructor publishes the instance for other screens, builds the
 * main menu canvas and reads two trimmed application properties that the SMS payload later embeds.
 * startApp shows the splash screen on first start only, pauseApp releases the menu music player,
 * and showScreen is the path most screen changes go through.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.MediaException;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
	/**
	 * Set by the constructor; other classes reach the MIDlet through it to switch screens or exit.
	 */
	static GameMidlet instance;

	public MainCanvas mainCanvas;

	Displayable currentScreen = new SplashCanvas();
	boolean started = false;

	public static String dictate1 = null;
	public static String dictate2 = null;
	static boolean paused;

	public GameMidlet() {
		instance = this;
		mainCanvas = new MainCanvas();
		dictate1 = readAppProperty("Dictate-1");
		dictate2 = readAppProperty("Dictate-2");
	}

	public void startApp() {
		paused = false;
		// startApp runs again after each resume, and this flag keeps a resume from going back to
		// the splash screen.
		if (!started) {
			showScreen(currentScreen);
			started = true;
		}
	}

	public void pauseApp() {
		paused = true;

		// Closing and nulling the menu player lets MainCanvas.showNotify build a fresh one when
		// the menu is shown again.
		if (!MainCanvas.soundMuted && mainCanvas.player != null) {
			try {
				mainCanvas.player.stop();
				mainCanvas.player.setMediaTime(0);
				mainCanvas.player.deallocate();
				mainCanvas.player.close();
				mainCanvas.player = null;
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
	}

	public void destroyApp(boolean unconditional) {
		Display.getDisplay(this).setCurrent(null);
	}

	protected final void showScreen(Displayable screen) {
		// Dropping the old reference before System.gc lets the previous screen be collected before
		// the new one is shown.
		currentScreen = null;
		System.gc();
		currentScreen = screen;
		Display.getDisplay(this).setCurrent(currentScreen);
	}

	public final void showHelp(Displayable returnScreen) {
		showMessage("帮助", "应用简介:张大你的眼睛，试试你的眼力，找出每组图片中不同的地方.\n操作方法: " +
				"在主菜单中，选择开始进入分类栏目；选择相应栏目后进入游戏，游戏中要在限定的时间内，" +
				"用方向键移动图片中的手形图标找出两个图片的不同之处点击\'ok\'健,找出所有不同处即可过关，" +
				"在游戏中点击“暂停”可以暂停正在进行的游戏并弹出操作菜单，在该菜单可以开（关）声音和提示操作" +
				"也可返回到栏目选择页面，提示功能最多可以使用3次,3次提示后提示按钮自动消失,每提示一次时间减少10秒.每组图有6处不同；" +
				"本应用由某公司提供。\n电子邮箱:\nservice@mail.example\n客服电话:\n010-00000000", returnScreen);
	}

	public final void showMessage(String title, String text, final Displayable returnScreen) {
		Form messageForm = new Form(title);
		messageForm.append(text);
		messageForm.addCommand(new Command("返回", Command.BACK, 1));
		messageForm.setCommandListener(new CommandListener() {
			public final void commandAction(Command c, Displayable d) {
				System.gc();
				showScreen(returnScreen);
			}
		});
		showScreen(messageForm);
	}
	
	public final String readAppProperty(String key) {
		// getAppProperty returns null for a key missing from the descriptor, so trim then throws a
		// NullPointerException.
		return getAppProperty(key).trim();
	}
}
