/*
 * Timer task that moves the splash canvas on one stage per run by calling advance.
 */
import java.util.TimerTask;

final class SplashTimerTask extends TimerTask {
	private SplashCanvas canvas = null;
	
	public SplashTimerTask(SplashCanvas canvas) {
		this.canvas = canvas;
	}
	
	public final void run() {
		canvas.advance();
	}
}
