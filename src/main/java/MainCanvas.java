/*
 * Main menu screen. It draws a three-row main menu or, after its top row is chosen, a six-row
 * category menu, both cut from sprite sheets of buttons and labels. A background thread drifts a
 * floating icon while the canvas is visible and waits on the canvas monitor otherwise; showNotify
 * wakes it and starts looping MIDI music. Choosing a category stops the music and opens
 * GameCanvas, and four of the categories also need the unlock flag read from the record store.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MainCanvas extends Canvas implements Runnable {

	Random random = new Random();

	int width, height;

	/**
	 * Indexes count rows up from the bottom of the screen: the main menu uses 0 to 2, where 2 is
	 * the top row and opens the sub menu; the sub menu uses 0 to 5, where 0 goes back.
	 */
	int menuIndex = 2, subMenuIndex = 5;
	boolean finished = false;
	boolean visible = false;

	/**
	 * Direction and last random roll for the icon animation in run.
	 */
	boolean movingForward;
	int randomOffset;

	int iconX = 13;
	int iconY = 30;
	Thread thread;

	Image floatIcon;

	boolean inSubMenu = false;

	public static boolean soundMuted = false;

	Player player = null;

	public static boolean trialMode = false;
	public static boolean unlocked = false;
	public static boolean loadFromNetwork = false;


	public MainCanvas() {
		setFullScreenMode(true);
		// The clip uses this fixed 240x320 size, while the menu rows are placed with getWidth and
		// getHeight.
		width = 240;
		height = 320;
		try {
			floatIcon = Image.createImage("/icons/float.png");
		} catch (Exception e) {
		}
		// visible is false until showNotify, so the new thread first blocks in wait.
		thread = new Thread(this);
		thread.start();
		repaint();
		serviceRepaints();
	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, width, height);


		g.setColor(0xFFFFFF);
		g.drawImage(GameAssets.bgImage, 0, 0, 0);
		g.drawImage(floatIcon, iconX, iconY, Graphics.TOP | Graphics.LEFT);

		if (!inSubMenu) {
			for (int i = 0; i < 3; ++i) {
				// The button sheet is cut into 21-pixel strips: y 0 and 21 for sub menu normal and
				// highlighted, 42 and 63 for the main menu; a quarter of the sheet height is the
				// row pitch, e.g. a sheet 84 high gives 21.
				g.drawRegion(GameAssets.buttonImage, 0, 42, 92, 21, Sprite.TRANS_NONE,
						getWidth() / 2 + 7, getHeight() - i * (GameAssets.buttonImage.getHeight() / 4),
						Graphics.BOTTOM | Graphics.HCENTER);
			}
			// The highlight strip is drawn over the normal one at menuIndex, e.g. index 2 sits two
			// pitches above the bottom.
			g.drawRegion(GameAssets.buttonImage, 0, 63, 92, 21, Sprite.TRANS_NONE,
					getWidth() / 2 + 7, getHeight() - menuIndex * (GameAssets.buttonImage.getHeight() / 4),
					Graphics.BOTTOM | Graphics.HCENTER);

			for (int i = 0; i < 3; ++i) {
				// Main menu labels are 14-pixel strips 6 to 8 of the word sheet, and label i sits
				// on row 2 - i, so strip 6 labels the top row.
				g.drawRegion(GameAssets.wordImage, 0, 14 * (6 + i), 58, 14, Sprite.TRANS_NONE,
						getWidth() / 2, getHeight() - (2 - i) * 21 - 3,
						Graphics.BOTTOM | Graphics.HCENTER);
			}
		} else {
			for (int i = 0; i < 6; ++i) {
				g.drawRegion(GameAssets.buttonImage, 0, 0, 92, 21, Sprite.TRANS_NONE,
						getWidth() / 2, getHeight() - i * (GameAssets.buttonImage.getHeight() / 4),
						Graphics.BOTTOM | Graphics.HCENTER);
			}
			g.drawRegion(GameAssets.buttonImage, 0, 21, 92, 21, Sprite.TRANS_NONE,
					getWidth() / 2, getHeight() - subMenuIndex * (GameAssets.buttonImage.getHeight() / 4),
					Graphics.BOTTOM | Graphics.HCENTER);

			for (int i = 0; i < 6; ++i) {
				// Sub menu label i is strip i on row 5 - i, so strip 0 labels the top row, index
				// 5.
				g.drawRegion(GameAssets.wordImage, 0, 14 * i, 58, 14, Sprite.TRANS_NONE,
						getWidth() / 2, getHeight() - (5 - i) * 21 - 3,
						Graphics.BOTTOM | Graphics.HCENTER);
			}
		}
	}

	protected final void pointerDragged(int x, int y) {
	}

	protected final void keyPressed(final int keyCode) {
		// -21, -20 and -10 are treated as select, -1 raises the highlight and -6 lowers it.
		switch (keyCode) {
		case -21:
		case -20:
		case -10:
			handleSelect();
			return;
		case -1:
			if (!inSubMenu) {
				// Wraps from the top row 2 to the bottom row 0.
				menuIndex += menuIndex == 2 ? -2 : 1;
			} else {
				subMenuIndex += subMenuIndex == 5 ? -5 : 1;
			}
			repaint();
			return;
		case -6:
			if (!inSubMenu) {
				// Wraps from the bottom row 0 to the top row 2.
				menuIndex += menuIndex == 0 ? 2 : -1;
			} else {
				subMenuIndex += subMenuIndex == 0 ? 5 : -1;
			}
			repaint();
			return;
		default:
			break;
		}//end of switch
	}

	private void handleSelect() {
		if (!inSubMenu) {
			switch (menuIndex) {
			case 0:
				GameMidlet.instance.showScreen(null);
				GameMidlet.instance.notifyDestroyed();
				break;
			case 1:
				// Reset so the highlight is on the top row when help returns to this canvas.
				menuIndex = 2;
				GameMidlet.instance.showHelp(this);
				return;
			case 2:
				inSubMenu = true;
				// The unlock state is reread from the record store each time the sub menu opens.
				ProgressStore ps = new ProgressStore(
						"chaojijiucuo_lanmu");
				unlocked = ps.isUnlocked();
				repaint();
				serviceRepaints();
				return;
			default:
				break;
			}
			return;
		} else {
			switch (subMenuIndex) {
			case 0:
				subMenuIndex = 0;
				inSubMenu = false;
				repaint();
				serviceRepaints();
				return;
			case 5:
				// The player is stopped and nulled so that showNotify, on return to the menu,
				// starts a new one.
				if (player != null) {
					if (player.getState() != Player.CLOSED) {
						try {
							player.stop();
							player.deallocate();
						} catch (MediaException e1) {
							e1.printStackTrace();
						}
						player.close();
					}
					player = null;
				}
				trialMode = false;
				visible = false;
				// The category is 5 - subMenuIndex, so row 5 gives 0 and rows 4 to 1 give 1 to 4.
				GameMidlet.instance.showScreen(new GameCanvas(5 - subMenuIndex));
				return;
			case 1:
			case 2:
			case 3:
			case 4:
				if (unlocked) {
					if (player != null) {
						if (player.getState() != Player.CLOSED) {
							try {
								player.stop();
								player.deallocate();
							} catch (MediaException e1) {
								e1.printStackTrace();
							}
							player.close();
						}
						player = null;
					}
					trialMode = false;
					visible = false;
					GameMidlet.instance.showScreen(new GameCanvas(5 - subMenuIndex));
				} else {
					// Locked categories lead to the kind 2 SMS form, whose Back returns to this
					// canvas.
					GameMidlet.instance.showScreen(new SmsConfirmForm(this, 2, "发短信激活更多精彩(1元/条)"));
				}
				return;
			default:
				break;
			}
		}
	}

	protected final void hideNotify() {
		// On its next pass run falls into wait.
		visible = false;
	}

	protected final void showNotify() {
		visible = true;
		if (thread != null) {
			// notify needs the monitor; it wakes run if it is waiting.
			synchronized (this) {
				this.notify();
			}
		}
		// A player is created only when none exists or the last one was closed, e.g. after
		// pauseApp or a category choice.
		if (!soundMuted && (player == null || player.getState() == Player.CLOSED)) {
			startMusic();
		}
	}

	public final void run() {
		while (!finished) {
			if (visible) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				iconX = movingForward ? iconX + 1 : iconX - 1;
				// iconX bounces between 13 and 160: one step past a bound flips the direction,
				// e.g. 12 turns it forward and the next step gives 13.
				if (iconX < 13) {
					movingForward = !movingForward;
				} else if (iconX > 160) {
					movingForward = !movingForward;
				}
				// nextInt can be negative, so the remainder lies in -4 to 4; only 1 moves the icon
				// down, so it mostly rests near the top limit of 30.
				randomOffset = random.nextInt() % 5;
				if (randomOffset == 1) {
					iconY++;
					if (iconY > 100) {
						iconY = 100;
					}
				} else {
					iconY--;
					if (iconY < 30) {
						iconY = 30;
					}
				}
				repaint();
				// After pauseApp the loop stops animating and waits until showNotify sets visible
				// again.
				if (GameMidlet.paused) {
					visible = false;
				}
			} else {
				synchronized (this) {
					try {
						// Rechecked under the monitor that showNotify also takes before notify.
						if (!visible) {
							this.wait();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private void startMusic() {
		if (!soundMuted) {
			try {
				player = Manager.createPlayer(getClass()
						.getResourceAsStream("/wav/0.mid"), "audio/midi");
				player.realize();
			} catch (Exception e) {
				// Without a player the menu stays silent.
				e.printStackTrace();
				player = null;
				return;
			}
			VolumeControl control =
					(VolumeControl) player.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(60);
			}
			System.gc();
			try {
				// A count of -1 loops the music until it is stopped.
				player.setLoopCount(-1);
				player.start();
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
	}

}
