/*
 * Stand-in for the game screen: the game itself is not in the sources and is not rebuilt. It plays
 * song 0, shows the texts that GameMidlet loaded, and keeps the trial: while unpaid, the purchase
 * form comes after 4 minutes of play.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Canvas implements Runnable {

	public static final long TRIAL_MILLIS = 4 * 60 * 1000;

	private final GameMidlet midlet;

	/** When play began. */
	public long startTime;

	public GameScreen(GameMidlet midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
	}

	public final void start() {
		startTime = System.currentTimeMillis();
		GameMidlet.playMusic(0);
		new Thread(this).start();
	}

	public final void run() {
		while (midlet.game.licenseState != 0
				|| System.currentTimeMillis() - startTime < TRIAL_MILLIS) {
			repaint();
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
		}
		GameMidlet.stopMusic();
		midlet.showPurchaseScreen();
	}

	protected final void paint(Graphics g) {
		Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		GameMidlet.fillGradient(g, true, 0, 0, getWidth(), getHeight(), 0x000033, 0x3366CC, 0, 1, 1);
		g.setColor(0xFFFFFF);
		int y = GameMidlet.drawLines(g, RecordStorage.menuStrings, 4, 4, f);
		int seconds = (int) ((System.currentTimeMillis() - startTime) / 1000);
		y = GameMidlet.drawWrappedText(g, GameMidlet.formatTime(seconds), 4, y + 4, getWidth() - 8, f);
		GameMidlet.drawWrappedText(g, RecordStorage.getString(57), 4, y + 4, getWidth() - 8, f);
	}
}
