import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point. The constructor builds the canvas, the screen and the worker thread, and
 * startApp links them to each other once.
 */
public class Oxford_Dict extends MIDlet {
    public ScrollMenuCanvas controller;
    public static Oxford_Dict instance;
    public Display display;
    public DictionaryScreen mainScreen;
    public GameLoopThread worker;
    public Displayable currentDisplayable;
    public Alert invalidAlert;
    public Alert checkingAlert;
    private boolean firstStart;

    public Oxford_Dict() {
        this.controller = null;
        this.mainScreen = null;
        this.worker = null;
        this.currentDisplayable = null;
        this.display = null;
        this.invalidAlert = null;
        this.checkingAlert = null;
        this.firstStart = true;
        this.controller = new ScrollMenuCanvas();
        this.mainScreen = new DictionaryScreen();
        this.worker = new GameLoopThread();
        this.currentDisplayable = null;
        this.display = Display.getDisplay(this);
        this.invalidAlert = new Alert("Invalid Application", "Unauthorized Access", (Image)null, AlertType.ERROR);
        this.checkingAlert = new Alert("Please Wait", "Checking Phone", (Image)null, AlertType.INFO);
        // This static handle is what exitApp uses. It is set on every construction and cleared on
        // exit.
        Oxford_Dict.instance = this;
    }
    
    @Override
    public void startApp() {
        // The platform can call startApp again after pauseApp. This flag limits the wiring, the
        // thread start and the device check to the first call.
        if (this.firstStart) {
            this.mainScreen.displayCanvas = this.controller;
            this.mainScreen.loopThread = this.worker;
            this.controller.state = this.mainScreen;
            this.controller.keyHandler = this.worker;
            this.worker.state = this.mainScreen;
            this.worker.canvas = this.controller;
            this.worker.start();
            this.currentDisplayable = this.controller;
            this.firstStart = false;
            // A timeout of -2 is Alert.FOREVER, so both alerts stay up until dismissed. The
            // invalid alert can then only be left through its Exit command.
            this.checkingAlert.setTimeout(-2);
            this.invalidAlert.setTimeout(-2);
            this.invalidAlert.addCommand(new Command("Exit", 7, 1));
            this.invalidAlert.setCommandListener(new CommandListener() {
                @Override
                public void commandAction(final Command c, final Displayable d) {
                    if (c.getLabel().equals("Exit")) {
                        Oxford_Dict.this.exitApp();
                    }
                }
            });
            // the application only runs on the expected phone model and locale
            boolean passed = true;
            boolean passedA = true;
            boolean passedB = true;
            try {
                final String phoneModel = System.getProperty("microedition.platform");
                final String phoneModelRef = new String("SonyEricssonZ710i");
                // Only a prefix as long as the reference string is compared, so a platform name
                // with extra trailing text still passes. A shorter or null platform string throws,
                // and the catch marks the check failed.
                final String phoneModelToCheck = phoneModel.substring(0, phoneModelRef.length());
                if (phoneModelToCheck.compareTo(phoneModelRef) == 0) {
                    passedA = true;
                }
                else {
                    passedA = false;
                    // Each failed check appends its own detail line to the alert text, so both
                    // failures can show at once.
                    this.invalidAlert.setString(String.valueOf(this.invalidAlert.getString()) + ":" + "model-" + phoneModelToCheck + "\n");
                }
            }
            catch (Exception e) {
                passedA = false;
                e.printStackTrace();
            }
            if (!passedA) {
                passed = false;
            }
            try {
                final String phoneLocale = System.getProperty("microedition.locale");
                // The locale must equal one of the two values exactly. A null locale throws and
                // fails the check.
                if (phoneLocale.compareTo("zh-HK") != 0 && phoneLocale.compareTo("en") != 0) {
                    passedB = false;
                    this.invalidAlert.setString(String.valueOf(this.invalidAlert.getString()) + ":" + "locale-" + phoneLocale + "\n");
                }
                else {
                    passedB = true;
                }
            }
            catch (Exception e) {
                passedB = false;
                e.printStackTrace();
            }
            if (!passedB) {
                passed = false;
            }
            if (passed) {
                DictionaryScreen.flagCK = true;
                // The background image and the screen mode depend on whether this is the first
                // run. A missing image is ignored and leaves backgroundImage unchanged.
                if (this.mainScreen.isFirstRun()) {
                    try {
                        DictionaryScreen.backgroundImage = Image.createImage("/oxford/images/" + DictionaryScreen.sizeFolder + "/" + "info_common.png");
                    }
                    catch (Exception ex) {}
                    this.mainScreen.setScreenMode(99);
                }
                else {
                    try {
                        DictionaryScreen.backgroundImage = Image.createImage("/oxford/images/" + DictionaryScreen.sizeFolder + "/" + "oxford.png");
                    }
                    catch (Exception ex2) {}
                    this.mainScreen.setScreenMode(9);
                }
                // The canvas is made current before data loading starts.
                this.display.setCurrent(this.currentDisplayable);
                this.mainScreen.initializeData();
                this.mainScreen.onReaderEvent();
            }
            else {
                this.display.setCurrent(this.invalidAlert);
            }
        }
    }
    
    @Override
    public void pauseApp() {
        // Records what was on screen at pause time. startApp does not read it again after the
        // first call.
        this.currentDisplayable = Display.getDisplay(this).getCurrent();
    }
    
    public void destroyApp(final boolean unconditional) {
        DictionaryScreen.destroyed = true;
    }
    
    /**
     * Clears the static instance and the component references after notifyDestroyed so they can be
     * collected.
     */
    public void exitApp() {
        Oxford_Dict.instance.destroyApp(true);
        Oxford_Dict.instance.notifyDestroyed();
        Oxford_Dict.instance = null;
        this.mainScreen = null;
        this.worker = null;
        this.controller = null;
        System.gc();
    }
}
