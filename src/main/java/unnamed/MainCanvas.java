/*
 * Full-screen canvas that passes painting and key presses to the MainApp. When the device does not
 * double-buffer, the app paints into an off-screen image of screen size, which is then copied to
 * the screen.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainCanvas extends Canvas {
	/**
	 * Static, so every instance shares the size last set by the constructor or sizeChanged.
	 */
	private static int screenWidth;
	private static int screenHeight;
	private Image backBuffer;
	private Graphics backGraphics;
	public MainApp app;

	public int getScreenWidth() {
		return screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public void keyReleased(int keyCode) {
	}

	public void paint(Graphics graphics) {
		setFullScreenMode(true);
		if (app != null) {
			if (!isDoubleBuffered()) {
				app.paint(backGraphics);
				// Anchor 20 is TOP|LEFT, so the buffer covers the screen from its corner.
				graphics.drawImage(backBuffer, 0, 0, 20);
			} else {
				app.paint(graphics);
			}
		}
	}

	public MainCanvas(MainApp app) {
		setFullScreenMode(true);
		this.app = app;
		screenWidth = getWidth();
		screenHeight = getHeight();
		if (!isDoubleBuffered()) {
			backBuffer = Image.createImage(screenWidth, screenHeight);
			backGraphics = backBuffer.getGraphics();
		}
	}

	public void sizeChanged(int width, int height) {
		// Rebuilds only when the width changes or the height does not shrink; a smaller height at
		// the same width keeps the old size and buffer.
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

	public void keyPressed(int keyCode) {
		if (app != null) {
			app.keyPressed(keyCode);
		}
	}

	public void keyRepeated(int keyCode) {
		// A held key repeats as a new press.
		if (app != null) {
			app.keyPressed(keyCode);
		}
	}
}
