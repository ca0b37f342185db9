/*
 * Splash screen shown first: a centred logo with a prompt line, stepped by a timer task once a
 * second, starting one second after the canvas is shown. Stages 0 and 1 draw the logo; the paint
 * at stage 2 or later, or a key press while the timer runs, calls exitSplash, which cancels the
 * timer and switches to the main menu canvas.
 */
import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas {
	private Timer timer = null;

	private Image[] logoImages = null;
	private int stage = 0;
	
	private String promptText = "按任意键进入";
	/**
	 * Stops showNotify from scheduling a second timer and makes key presses after leaving do
	 * nothing.
	 */
	private boolean timerRunning = false;
	
	public SplashCanvas() {
		setFullScreenMode(true);
		try {
			this.logoImages = new Image[1];
			logoImages[0] = Image.createImage("/icons/logwe.png");
		} catch (IOException ex) {
			// No action is taken.
		}
	}
	
	public final void showNotify() {
		if (!timerRunning) {
			timer = new Timer();
			timer.schedule(new SplashTimerTask(this), 1000, 1000);
			timerRunning = true;
		}
	}
	
	public final void paint(Graphics g) {
	    g.setColor(0xFFFFFF);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		
		switch (stage) {
		case 0:
			g.drawImage(logoImages[0], getWidth() / 2, getHeight() / 2 - logoImages[0].getHeight() / 2,
					Graphics.HCENTER|Graphics.TOP);
			break;
		case 1:
			g.drawImage(logoImages[0], getWidth() / 2, getHeight() / 2 - logoImages[0].getHeight() / 2,
					Graphics.HCENTER|Graphics.TOP);
			break;
		default:
			// Reached on the paint after the second tick, about two seconds in; the prompt is
			// still drawn on this frame.
			exitSplash();
			timerRunning = false;
			break;
		}

		g.setColor(0x000000);
		g.drawString(promptText, getWidth() / 2, getHeight() - 15, Graphics.BOTTOM | Graphics.HCENTER);
	}

	private void exitSplash() {
		// A key press and the stage 2 paint can both reach here. Only the first one leaves.
		if (this.timer == null) {
			return;
		}
		this.timer.cancel();
		this.timer = null;
		

		for (int i = 0; i < logoImages.length - 1; ++i) {
			logoImages[i] = null;
		}

		System.gc();
		GameMidlet.instance.showScreen(GameMidlet.instance.mainCanvas);
	}
	
	public final void keyPressed(int keyCode) {
		if (timerRunning) {
			exitSplash();
			timerRunning = false;
		}
	}
	
	public final void advance() {
		this.stage = this.stage + 1;
		
		repaint();
		// serviceRepaints runs the paint before advance returns, so the stage 2 paint that leaves
		// the splash runs during the timer task.
		this.serviceRepaints();
	}
}
