import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/** Starts the dictionary in MicroEmulator and drives it from behind its device check. */
public final class Dict {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8, MENU = -11;

    public final MIDlet midlet;
    public final Object screen;
    public final Object canvas;
    public final Class screenClass;

    private Dict(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        this.screen = Emu.get(midlet, "mainScreen");
        this.canvas = Emu.get(midlet, "controller");
        this.screenClass = screen.getClass();
    }

    /** Starts the MIDlet; its device check refuses this host and shows the alert. */
    public static Dict start(java.io.File... classPath) throws Exception {
        return new Dict(classPath.length == 0 ? Emu.start("Oxford_Dict") : Emu.start("Oxford_Dict", classPath));
    }

    /** Does what startApp does once the device check has passed. */
    public static Dict behindCheck(java.io.File... classPath) throws Exception {
        Dict d = start(classPath);
        Emu.set(d.screenClass, "flagCK", true);
        boolean first = (Boolean) Emu.call(d.screen, "isFirstRun");
        try {
            Emu.set(d.screenClass, "backgroundImage", Image.createImage("/oxford/images/" + Emu.get(d.screenClass, "sizeFolder") + "/"
                    + (first ? "info_common.png" : "oxford.png")));
        } catch (Exception e) {
        }
        Emu.call(d.screen, "setScreenMode", first ? 99 : 9);
        Display.getDisplay(d.midlet).setCurrent((Displayable) d.canvas);
        Emu.call(d.screen, "initializeData");
        Emu.call(d.screen, "onReaderEvent");
        return d;
    }

    /** Presses each key on the canvas and waits until the loop has handled it. */
    public void press(int... keys) throws Exception {
        for (int key : keys) {
            Emu.call(canvas, "keyPressed", key);
            for (int i = 0; i < 200 && ((Integer) get("pendingKey") != -66666 || (Boolean) Emu.get(Emu.suiteClass("GameLoopThread"), "busy")); i++) {
                Thread.sleep(10);
            }
        }
    }

    public Object get(String name) throws Exception {
        return Emu.get(screen, name);
    }

    public int mode() throws Exception {
        return (Integer) get("screenMode");
    }

    /** Waits up to ms for the screen mode. */
    public void waitMode(int mode, long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; mode() != mode && System.currentTimeMillis() < end;) {
            Thread.sleep(20);
        }
        if (mode() != mode) {
            throw new AssertionError("screen " + mode() + ", not " + mode);
        }
    }

    /** Paints the canvas once into an image of its size, as the display does. */
    public void paint() throws Exception {
        Image img = Image.createImage(176, 176);
        Emu.call(canvas, "paint", img.getGraphics());
    }

    /** Goes on from the first run's attention text to screen 0, as a user does when no voice file is on the card. */
    public Dict toScreen0() throws Exception {
        press(SOFT_LEFT);
        waitMode(4, 5000);
        press(SOFT_LEFT);
        return this;
    }

    /** Types the word on screen 0 by multi-tap, committing each letter with the right key, and waits for its candidates. */
    public String[] type(String word) throws Exception {
        String[] keys = { "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz" };
        for (char c : word.toCharArray()) {
            for (int k = 0; k < keys.length; k++) {
                for (int n = 0; n <= keys[k].indexOf(c); n++) {
                    press('2' + k);
                }
            }
            press(RIGHT);
        }
        return candidates();
    }

    /** Opens the candidate in row row of the list. */
    public String[] open(int row) throws Exception {
        while ((Integer) get("selectedRow") < row) {
            press(DOWN);
        }
        paint();
        Object before = get("entryLines");
        press(FIRE);
        for (int i = 0; i < 250 && (get("entryLines") == before || (Boolean) Emu.get(screenClass, "entryLoading")); i++) {
            Thread.sleep(20);
        }
        return entry();
    }

    /** Opens the menu, moves down to its item at position index and runs it. */
    public void menu(int index) throws Exception {
        press(SOFT_RIGHT);
        paint();
        int group = (Integer) Emu.get(canvas, "currentGroup");
        while (((int[]) Emu.get(canvas, "selectedItems"))[group] != index) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** The headwords (column 5) of the records listed now. */
    public String[] listed() throws Exception {
        StringBuffer[][] records = (StringBuffer[][]) Emu.get(screenClass, "records");
        String[] words = new String[records == null ? 0 : records.length];
        for (int i = 0; i < words.length; i++) {
            words[i] = records[i][5].toString();
        }
        return words;
    }

    /** Waits until the candidate list has been searched; returns the candidates. */
    public String[] candidates() throws Exception {
        Thread.sleep(1300);
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            StringBuffer[] lines = (StringBuffer[]) get("entryLines");
            if (!(Boolean) Emu.get(screenClass, "searching") && lines != null && lines.length > 0 && lines[0] != null) {
                StringBuffer[] items = (StringBuffer[]) get("resultItems");
                java.util.List<String> words = new java.util.ArrayList<String>();
                for (int i = 0; "SELECT".equals(lines[0].toString()) && i < items.length && items[i] != null; i++) {
                    words.add(items[i].toString());
                }
                return words.toArray(new String[0]);
            }
        }
        throw new AssertionError("no search result");
    }

    /** Waits until the opened entry is laid out; returns its lines. */
    public String[] entry() throws Exception {
        for (int i = 0; i < 250 && !(Boolean) get("resultsReady"); i++) {
            Thread.sleep(20);
        }
        assertTrueState((Boolean) get("resultsReady"), "entry not opened");
        StringBuffer[] lines = (StringBuffer[]) get("entryLines");
        java.util.List<String> out = new java.util.ArrayList<String>();
        for (int i = 0; i < lines.length && lines[i] != null; i++) {
            out.add(lines[i].toString());
        }
        return out.toArray(new String[0]);
    }

    private static void assertTrueState(boolean ok, String message) {
        if (!ok) {
            throw new AssertionError(message);
        }
    }

    public boolean exited() {
        return Emu.exited(midlet);
    }
}
