package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainCanvas extends Canvas {
	/**
	 * Static, so every instance shares the last recorded size.
	 */
	private static int screenWidth;
	private static int screenHeight;
	private Image backBuffer;
	private Graphics backGraphics;
	public MainApp game;

	public int getScreenWidth() {
		return screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public void keyReleased(int i) {
	}

	public void paint(Graphics graphics) {
		// Full-screen mode is requested on each paint, not only at construction.
		setFullScreenMode(true);
		if (game != null) {
			// Without platform double buffering, the frame is drawn off-screen and copied in one
			// drawImage. Anchor 20 is TOP|LEFT.
			if (!isDoubleBuffered()) {
				game.paint(backGraphics);
				graphics.drawImage(backBuffer, 0, 0, 20);
			} else {
				game.paint(graphics);
			}
		}
	}

	public MainCanvas(MainApp game) {
		setFullScreenMode(true);
		this.game = game;
		screenWidth = getWidth();
		screenHeight = getHeight();
		if (!isDoubleBuffered()) {
			backBuffer = Image.createImage(screenWidth, screenHeight);
			backGraphics = backBuffer.getGraphics();
		}
	}

	public void sizeChanged(int width, int height) {
		// The size is taken when the width changes or the height does not shrink. A smaller height
		// at the same width is ignored.
		if (screenWidth != width || height >= screenHeight) {
			screenWidth = width;
			screenHeight = height;
			if (!isDoubleBuffered()) {
				backBuffer = Image.createImage(screenWidth, screenHeight);
				backGraphics = backBuffer.getGraphics();
			}
			repaint();
		}
	}

	public void keyPressed(int i) {
		if (game != null) {
			game.keyPressed(i);
		}
	}

	public void keyRepeated(int i) {
		// A held key repeats as a new press.
		if (game != null) {
			game.keyPressed(i);
		}
	}
}
