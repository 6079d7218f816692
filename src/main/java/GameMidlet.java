/*
 * Boots the game from a MIDlet: startApp fills two trial forms with the price from the BPIPA_PRICE
 * property, lets the license manager initialise, then either shows the start form when
 * licenseState is 0 or calls initSettings directly. Form commands start a thread whose run method
 * performs the pending start or purchase step. initSettings reads JAD properties into fields,
 * loads strings, record stores and MIDI files while a loading screen runs, then waits on the
 * static loading flag before showing the game screen. The static helpers for sound, random
 * numbers, time text, images, gradients and word wrapping share the static state filled during
 * that setup.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements Constants, CommandListener, Runnable {

	/**
	 * Commands are attached only when licenseState is 0 at construction; startForm gets this
	 * listener here, while purchaseForm gets it only in showPurchaseScreen.
	 */
	public GameMidlet() {
		this.game = new LicenseManager();
		if (this.game.licenseState == 0) {
			Command createCommand = new Command("購買", Command.SCREEN, 1);
			Command startCommand = new Command("開始", Command.SCREEN, 1);
			this.startForm.addCommand(createCommand);
			this.startForm.addCommand(startCommand);

			Command ok = new Command("購買", Command.SCREEN, 1);
			Command cancel = new Command("離開", Command.EXIT, 1);
			this.purchaseForm.addCommand(ok);
			this.purchaseForm.addCommand(cancel);
			this.startForm.setCommandListener(this);
		}
	}

	public final void startApp() {
		// substring(2) drops the first two characters of BPIPA_PRICE, so the property must be
		// present and at least two characters long or this throws.
		this.startForm.append("此遊戲為AstroPop之試玩版,你可以在4分鐘內試玩遊戲的頭3關,或以港幣$"
				+ this.getAppProperty("BPIPA_PRICE").substring(2) + "購買此遊戲.\n請選擇:");
		this.purchaseForm.append("你已經在4分鐘內試玩了遊戲的頭3關.\n請以港幣$"
				+ this.getAppProperty("BPIPA_PRICE").substring(2) + "購買此遊戲,或選擇離開.\n請選擇:");
		
		this.display = Display.getDisplay(this);
		// An empty form stays on screen while the license manager initialises, which must happen
		// before licenseState is checked below.
		this.display.setCurrent(new Form(""));
		
		this.game.init(this);
		
		if (this.game.licenseState == 0) {
			this.display.setCurrent(this.startForm);
		} else {
			initSettings();
		}
	}

	/**
	 * Start and purchase are handed to a new thread through the two pending flags, so the command
	 * callback returns at once.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command.getLabel() == "離開") {
			this.destroyApp(true);
		} else if (command.getLabel() == "購買") {
			this.purchasePending = true;
			Thread th = new Thread(this);
			th.start();
		} else if (command.getLabel() == "開始") {
			this.startPending = true;
			Thread th = new Thread(this);
			th.start();
		}
	}

	private void initSettings() {
		String s = this.getAppProperty("JAD_SECURITY");
		// Each property replaces the field default only when present; a non-numeric carrier or
		// device id makes the parse throw.
		this.securityFlag = s != null ? s.trim() : this.securityFlag;

		s = this.getAppProperty("SWP-Carrier-Id");
		this.carrierId = s != null ? Byte.parseByte(s.trim()) : this.carrierId;

		s = this.getAppProperty("SWP-Device-Id");
		this.deviceId = s != null ? Integer
				.parseInt(s.trim()) : this.deviceId;

		s = this.getAppProperty("SWP-Server");
		this.serverUrl = s != null ? s.trim() : this.serverUrl;

		s = this.getAppProperty("MIDlet-Version");
		this.appVersion = s != null ? s.trim() : this.appVersion;

		s = this.getAppProperty("SWP-All-Time-Best");

		s = this.getAppProperty("JAD_SK_PLACEMENT");
		skPlacement = s != null ? Integer
				.parseInt(s.trim()) : skPlacement;

		s = this.getAppProperty("DISABLE_GAME_SOUND");
		// Sound is disabled by "true" in any letter case after trimming, while cheats need exactly
		// "true".
		soundDisabled = s != null ? (s
				.trim().toLowerCase().equals("true")) : false;

		cheatsEnabled = false;
		s = this.getAppProperty("ENABLE-CHEATS");
		if (s != null && s.equals("true")) {
			cheatsEnabled = true;
		}

		instance = this;
		
		// The null check keeps a second call from repeating the setup; instance is already
		// assigned before GameScreen is constructed.
		if (gameScreen == null) {
			// Runs after appVersion is read, since loadLanguage inserts that version into string
			// 57.
			loadLanguage();
			
			LoadingScreen loadingScreen = new LoadingScreen();
			currentDisplay = Display.getDisplay(this);
			loadingScreen.setFullScreenMode(true);
			
			currentDisplay.setCurrent(loadingScreen);
			loadingScreen.start();

			// Record stores must exist before loadMidiTable, which reads the music and effect
			// flags from store 0.
			initRecordStores();
			loadMidiTable();
			
			gameDisplay = Display.getDisplay(instance);
            SoundPlayer.init(gameDisplay);
			gameScreen = new GameScreen(instance);
			// wait until loading has finished
			while (loading) {
				try {
					threadReady = true;
					Thread.yield();
				} catch (Exception ex) {
				}
			}
			// Reached only once the static loading flag is false; the loop above yields and sets
			// threadReady on each pass until then.
			gameDisplay.setCurrent(gameScreen);
			gameScreen.start();
		}
	}

	/**
	 * The start step runs before the purchase step, and each flag is cleared before its work so a
	 * later thread does not repeat it.
	 */
	public final void run() {
		if (this.startPending) {
			this.startPending = false;
			this.initSettings();
		}
		if (this.purchasePending) {
			this.purchasePending = false;
			this.showPurchaseScreen();
		}
	}

	public final void showPurchaseScreen() {
		this.purchaseForm.setCommandListener(this);
		this.display.setCurrent(this.purchaseForm);
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean bl) {
		// The license manager is released before the MIDlet reports itself destroyed.
		this.game.release();
		this.notifyDestroyed();
	}

	private void initRecordStores() {
		// isFirstRun becomes true only when createRecordStores found the game's stores missing
		// before the call.
		boolean isFirstRun = false;
		// stores not created yet
		if (RecordStorage.createRecordStores()) {
			isFirstRun = true;
		}
		if (isFirstRun) {
			// On first run fields 0 and 1 of record 0 in store 0 are set to 1, which loadMidiTable
			// reads as music and effects on.
			RecordStorage.writeInt(0, 0, 0, 1);
			RecordStorage.writeInt(0, 0, 1, 1);
		}
	}

	private void loadLanguage() {
		try {
			DataInputStream fileStream = new DataInputStream(
					this.getClass().getResourceAsStream(
							"/lang.dat"));
			RecordStorage.loadStrings(fileStream);
			fileStream.close();
			// String 57 gets its first %U replaced by appVersion; any failure, including a missing
			// /lang.dat, is swallowed silently.
			RecordStorage.strings[57] = RecordStorage.getFormattedString(57,
					appVersion)
					+ "";
		} catch (Exception ex) {
		}
	}

	public final void loadMidiTable() {
		InputStream s = this.getClass().getResourceAsStream(
				"/midiDat.dat");

		try {
			// The resource holds 33 byte pairs, track id then variant; casting through byte turns
			// 255, or end of stream, into -1, which marks a song with no file.
			for (int i = 0; i < 33; i++) {
				midiIds[i] = (byte) s.read();
				midiVariants[i] = (byte) s.read();
			}
			s.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A stored 1 means on; any other value means off.
		musicEnabled = RecordStorage.readInt(0, 0, 0) == 1;
		sfxEnabled = RecordStorage.readInt(0, 0, 1) == 1;

		for (int i = 0; i < 33; i++) {
			int id = midiIds[i];
			// Every valid id is preloaded as "/<id>.mid", the same name playMusic later passes to
			// SoundPlayer.play.
			if (id != -1) {
				SoundPlayer.load("/" + id + ".mid");
			}
		}
	}

	public static final void playMusic(int song) {
		// With game sound disabled only song 0 may play; every song also needs a file id and music
		// turned on.
		if (soundDisabled)
			if (song != 0)
				return;
		int id = midiIds[song];
		if (id != -1 && musicEnabled) {
			SoundPlayer.play("/" + id + ".mid");
		}
	}

	public static final void stopMusic() {
		SoundPlayer.stop();
	}

	public static final void playEffect(int sound) {
		if (sfxEnabled)
			SoundPlayer.playEffect(sound);
	}

	public static final int randomInt(int num) {
		// Takes the absolute random value modulo num, e.g. -17 with num 5 gives 2; num must be
		// non-zero.
		return Math.abs(random.nextInt()) % num;
	}

	public static final void setMusicEnabled(boolean _musicEnabled) {
		musicEnabled = _musicEnabled;
	}

	public static final void setSfxEnabled(boolean _sfxEnabled) {
		sfxEnabled = _sfxEnabled;
	}

	/**
	 * Minutes are not padded but seconds are: 125 gives "2:05", 600 gives "10:00".
	 */
	public static final String formatTime(int time) {
		String min = Integer.toString(time / 60);
		int secs;
		String sec;
		if ((secs = time % 60) < 10)
			sec = new StringBuffer().append("0").append(
					Integer.toString(secs)).toString();
		else
			sec = Integer.toString(secs);
		return new StringBuffer().append(min).append(":").append(sec).toString();
	}

	/**
	 * Builds "/<num>.png" and returns null if the image cannot be read.
	 */
	public static final Image loadImage(int num) {
		Image img = null;
		String fileName = new StringBuffer().append("/").append(
				Integer.toString(num)).append(".png").toString();
		try {
			img = Image.createImage(fileName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return img;
	}

	public static final void fillGradient(Graphics g, boolean horizontal, int x,
			int y, int w, int h, int gradientStart, int gradientEnd,
			int increment, int shift, int direction) {
		// Shifting left then unsigned right by 24 isolates one 8-bit channel: << 8 keeps bits 16
		// to 23 (red), << 16 bits 8 to 15 (green), << 24 bits 0 to 7 (blue).
		int startR = gradientStart << 8 >>> 24;
		int startG = gradientStart << 16 >>> 24;
		int startB = gradientStart << 24 >>> 24;
		int endR = gradientEnd << 8 >>> 24;
		int endG = gradientEnd << 16 >>> 24;
		int endB = gradientEnd << 24 >>> 24;
		// With horizontal set the gradient is drawn as h one-pixel rows up to w long, otherwise as
		// w one-pixel columns up to h long.
		int i_w = horizontal ? h : w;
		int i_h = horizontal ? w : h;
		if (i_w <= 0) {
			return;
		}
		for (int i = 0; i < i_w; i++) {
			int r = startR;
			int green = startG;
			int b = startB;

			if (i_w != 1) {
				// Linear interpolation gives the start colour on the first line and the end colour
				// on the last: a channel going 0 to 255 over 4 lines yields 0, 85, 170, 255. A
				// single line keeps the start colour and skips the division by zero.
				r += i * (endR - startR) / (i_w - 1);
				green += i * (endG - startG) / (i_w - 1);
				b += i * (endB - startB) / (i_w - 1);
			}
			g.setColor((r << 16) | (green << 8) | b);

			// Each line starts increment*i further in and steps shift*i across; direction 0 also
			// shortens it by that offset at both ends, e.g. i_h 100, increment 2, i 3 gives offset
			// 6 and length 88, while direction 1 keeps the full length.
			int offset = increment * i;
			int length = i_h - (1 - direction) * 2 * offset;
			if (horizontal)
				g.fillRect(x + offset, y + shift * i, length, 1);
			else
				g.fillRect(x + shift * i, y + offset, 1, length);
		}
	}

	public static final short drawLines(Graphics g, String[] lines, int x, int y,
			Font f) {
		int height = f.getHeight();
		Font origFont = g.getFont();
		int textY = y;
		g.setFont(f);
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		
		// Lines advance by the font height; a line is drawn only if it starts at or below the clip
		// top, and the loop stops at the first line whose bottom would pass the clip bottom.
		for (int i = 0; i < lines.length && y + height <= clipY + clipH; y += height, i++) {
		    if (y >= clipY) {
		        g.drawString(lines[i].trim(), x, y, 0);
		    }
		}
		g.setFont(origFont);
		// The returned y counts every line even when clipping skipped some: y 10, height 12 and
		// three lines give 46.
		return (short) (textY + height * lines.length);
	}

	public static final short drawWrappedText(Graphics g, String s, int x, int y,
			int width, Font f) {
		// Margin 0 wraps to the full width.
		String[] lines = wrapText(f, s, width, 0);
		return drawLines(g, lines, x, y, f);
	}

	public static final String[] wrapText(Font f, String s, int maxWidth,
			int margin) {
		maxWidth -= margin;
		int rowWidth = 0;
		String[] words = splitWords(s);
		Vector wrappedWords = new Vector();
		StringBuffer row = new StringBuffer();
		String word = null;
		// A newline token ends the current row and adds an empty line, so "a\nb" wraps to "a", ""
		// and "b".
		for (int i = 0; i < words.length; i++) {
			word = words[i];
			if (word.equals("\n")) {
				if (row.length() > 0) {
					wrappedWords.addElement(row.toString());
					row.delete(0, row.length());
				}
				wrappedWords.addElement("");
				rowWidth = 0;
			} else {
				int wordWidth = f.stringWidth(word);
				// rowWidth already includes one space width after each word added to the row, so
				// the fit test counts the separating space.
				if (rowWidth + wordWidth <= maxWidth) {
					if (row.length() > 0)
						row.append(' ');
					row.append(word);
					rowWidth = rowWidth + wordWidth + f.charWidth(' ');
				} else {
					// A word that does not fit closes the row and starts the next one with its own
					// width.
					wrappedWords.addElement(row.toString());
					row.delete(0, row.length());
					row.append(word);
					rowWidth = wordWidth;
				}
			}
		}
		if (row.length() > 0) {
			wrappedWords.addElement(row.toString());
		}
		String[] wrappedLines = new String[wrappedWords.size()];
		for (int i = 0; i < wrappedWords.size(); i++)
			wrappedLines[i] = (String) wrappedWords.elementAt(i);
		return wrappedLines;
	}

	/**
	 * Spaces separate words and are dropped, so runs of spaces give no empty words; each '\n'
	 * becomes a token of its own, and the last character flushes the final word.
	 */
	public static final String[] splitWords(String s) {
		Vector wordArr = new Vector();
		StringBuffer s2 = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != ' ') {
				if (c == '\n' && s2.length() > 0) {
					wordArr.addElement(s2.toString());
					s2.delete(0, s2.length());
				}
				s2.append(c);
				if (c == '\n') {
					wordArr.addElement(s2.toString());
					s2.delete(0, s2.length());
					continue;
				}
			}
			if (c == ' ' || i == s.length() - 1) {
				if (s2.length() > 0) {
					wordArr.addElement(s2.toString());
					s2.delete(0, s2.length());
				}
			}
		}
		String[] words = new String[wordArr.size()];
		for (int i = 0; i < wordArr.size(); i++)
			words[i] = (String) wordArr.elementAt(i);
		return words;
	}

	/**
	 * Returns a multiple of the font height: the loop finds the least line count whose height
	 * reaches num, then steps back one line when above 1. With height 12, num 50 gives 48, num 24
	 * gives 12, and num 10 stays at one line and gives 12.
	 */
	public static final short roundToLine(Font f, short num) {
		short v;
		for (v = 0; v * f.getHeight() < num; v++);
		if (v > 1)
			v--;
		return (short) (num - (short) (num - v * f.getHeight()));
	}

	public Form startForm = new Form(
			"AstroPop");

	public Form purchaseForm = new Form(
			"AstroPop");

	public Display display, gameDisplay;

	public boolean startPending = false, purchasePending = false;

	public LicenseManager game;

	public static GameScreen gameScreen;

	/**
	 * Track id per song, -1 where the song has no file; filled by loadMidiTable.
	 */
	public static int[] midiIds = new int[33];

	/**
	 * Read alongside midiIds from the same resource, one byte per song.
	 */
	public static int[] midiVariants = new int[33];

	/**
	 * These defaults stay when the matching JAD property is absent.
	 */
	public String serverUrl = "live";

	public int deviceId = 69;

	public byte carrierId = 16;

	public String appVersion = "1.0";

	public static int skPlacement = 0;

	private static boolean soundDisabled = false;

	private String securityFlag = "false";

	/**
	 * Also sizes RecordStorage.menuStrings and bounds how many menu strings loadStrings copies.
	 */
	public static byte menuCount = 8;

	public static GameMidlet instance;

	public static Display currentDisplay;

	public static boolean cheatsEnabled = false;

	public static boolean musicEnabled;

	public static boolean sfxEnabled;

	/**
	 * initSettings spins until this is false before showing the game screen.
	 */
	public static boolean loading = false;

	public static boolean threadReady = false;

	/**
	 * Seeded with the current time, so sequences differ between runs.
	 */
	private static Random random = new Random(System.currentTimeMillis());
}
