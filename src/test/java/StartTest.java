import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1, in a JVM of its own since only a fresh start shows the splash. */
public class StartTest {
	@Test
	public void startShowsTheSplashThenTheMenu() throws Exception {
		Phone.start();
		assertEquals("1001", GameMidlet.dictate1);
		assertEquals("2002", GameMidlet.dictate2);
		assertTrue(Phone.current() instanceof SplashCanvas);
		Thread.sleep(1000);
		assertTrue(Phone.current() instanceof SplashCanvas);
		assertSame(GameMidlet.instance.mainCanvas, Phone.waitFor(MainCanvas.class));

		// A key press leaves the splash before its two seconds are up.
		long shown = System.currentTimeMillis();
		SplashCanvas splash = new SplashCanvas();
		GameMidlet.instance.showScreen(splash);
		Phone.settle();
		splash.keyPressed(49);
		assertSame(GameMidlet.instance.mainCanvas, Phone.waitFor(MainCanvas.class));
		assertTrue(System.currentTimeMillis() - shown < 1500);
	}
}
