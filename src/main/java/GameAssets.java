/*
 * Holds shared drawing resources: a small proportional font, three images loaded once in the
 * static initializer, and an unlock flag. If one image fails to load, the stack trace is printed,
 * and that image and any after it stay null.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameAssets {
	public static final Font font = Font.getFont(
			Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public static Image bgImage;
	public static Image buttonImage;
	public static Image wordImage;

	static {
		// result is discarded
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		try {
			bgImage = Image.createImage("/icons/bg.png");
			buttonImage = Image.createImage("/icons/button.png");
			wordImage = Image.createImage("/icons/word.png");
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
	}

	public static boolean unlocked = false;
	
}
