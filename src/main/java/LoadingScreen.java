import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Shown while initSettings loads. start sets GameMidlet.loading and repaints until initSettings
 * sets threadReady, then clears loading.
 */
public final class LoadingScreen extends Canvas implements Runnable {

	private int frame = 0;

	public final void start() {
		GameMidlet.loading = true;
		new Thread(this).start();
	}

	public final void run() {
		while (!GameMidlet.threadReady) {
			frame++;
			repaint();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		GameMidlet.loading = false;
	}

	protected final void paint(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0xFFFFFF);
		int w = getWidth() - 20;
		g.drawRect(10, getHeight() / 2, w, 6);
		g.fillRect(10, getHeight() / 2, frame % 10 * w / 9, 6);
	}
}
