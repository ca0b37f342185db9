import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 4, in a JVM of its own since the MIDlet ends. */
public class ExitTest {
	@Test
	public void selectOnExitEndsTheMidlet() throws Exception {
		MainCanvas menu = Phone.menu();
		menu.keyPressed(-6);
		menu.keyPressed(-6);
		menu.keyPressed(-20);
		assertNull(MIDletBridge.getMIDletContext(GameMidlet.instance));
	}
}
