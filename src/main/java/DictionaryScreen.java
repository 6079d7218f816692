/*
 * Implements the dictionary screen's data and logic: it finds headwords by two-letter prefix in
 * bundled index resources, loads and lays out the selected entry, keeps history, bookmarks and
 * settings in record stores, and locates the voice data file. The constructor picks a size class
 * and loads images and settings; initializeData then fills the prefix offset table, key images and
 * audio player, and must finish before beginSearch, whose thread calls audioPlayer. beginSearch
 * runs loadIndex on a worker thread to fill wordIndexes and resultItems; openSelectedEntry or
 * restoreBookmark then read the entry bytes, pass them through layoutEntry into entryLines and
 * record history. Threads coordinate only through static flags such as searching, searchCancelled,
 * entryLoading, busy and progress, and repaint requests go to displayCanvas. locateDataFile must
 * fill hashIndex and voiceFilePath before loadVoiceBlock can return voice bytes.
 */
import com.mg.AudioPlayer;
import com.mg.RmsStore;
import com.mg.TextCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DictionaryScreen
{
    public static boolean flagCK = false;
    /**
     * Copied into inputText and searched at once, without debounce, each time setScreenMode(0)
     * runs.
     */
    public static String initialWord = "";
    public static int startIndex = 0;
    /**
     * Image subfolder for the size class; the constructor sets "s", "m" or "l" from screenSize,
     * and every per-size image path is built from it.
     */
    public static String sizeFolder = "m";
    /**
     * Size class 0, 1 or 2 chosen in the constructor from ScrollMenuCanvas.screenWidth: below 176
     * gives 0, below 240 gives 1, anything wider gives 2.
     */
    public static int screenSize = 1;
    public static int highlightColor = 65280;
    public static int errorColor = 16711680;
    /**
     * When true, locateDataFile tries no path and sets voiceFileFound to false.
     */
    public static boolean voiceDisabled = false;
    public static boolean voiceFileFound = false;
    /**
     * Chooses which candidate list locateDataFile builds: two paths when true, three when false.
     */
    public static boolean useRootFolder = false;
    public static int quitChoice = 0;
    /**
     * Stored with soundOn, fontSizeLevel and the two sort flags as one five-letter record by
     * saveSettings and restored by loadSettings; when true, setVoiceAvailable asks loopThread to
     * speak each entry that loads with a voice.
     */
    public static boolean autoSpeak = false;
    public static boolean soundOn = true;
    public static int fontSizeLevel = 1;
    public static boolean historySortByTime = true;
    public static boolean bookmarkSortByTime = true;
    public static boolean menuOpen = false;
    public static String noResultsText = "no results";
    /**
     * The first slot takes the value noResultsText had at class initialisation; assigning
     * noResultsText later does not change this array.
     */
    public static String[] resultLines = {noResultsText, "", ""};
    public static String[] emptyLines = {"", "", ""};
    /**
     * Help lines for the small size class; the medium variant below has eleven lines because one
     * of these lines is split in two.
     */
    public static String[] controlHelpSmall = {"按 左鍵 ", " 發聲/找尋結果", "按 右鍵 彈出選單", "按 c 刪除", "長按 c 刪除全部", "按 上/下 選字或看結果", "按 左/右 移動游標", "按 0 彈出鍵盤", "按 1 轉換視窗", "按 <- 退出"};
    public static String[] controlHelpMedium = {"按 左鍵 ", " 發聲/找尋結果", "按 右鍵 彈出選單", "按 c 刪除", "長按 c 刪除全部", "按 上/下 選字或看", " 結果", "按 左/右 移動游標", "按 0 彈出鍵盤", "按 1 轉換視窗", "按 <- 退出"};
    public static String[] controlHelpLarge = {"按 左鍵 ", " 發聲/找尋結果", "按 右鍵 彈出選單", "按 c 刪除", "長按 c 刪除全部", "按 上/下 選字或看結果", "按 左/右 移動游標", "按 0 彈出鍵盤", "按 1 轉換視窗", "按 <- 退出"};
    public static String[] aboutLines = {"牛津發聲英漢詞典", "v2.1.4"};
    public static String[] licenseSmall = {"本牛津真人發聲英漢字", "典軟件之開發乃建基於", "牛津英漢字典第八版，", "並已被牛津大學出版社", "(中國)有限公司正式授", "權。", "", "版權所有 不得轉載", "", "未經授權不可複製、儲", "存或傳送全部或部份軟", "件。", "", "Pocket OXFORD English-", "Chinese Dictionary ", "with True Voice ", "Pronunciation is ", "implemented by ", "referencing original ", "Pocket Oxford English", "-Chinese Dictionary, the ", "revised 8th edition, with ", "official permission ", "granted by Oxford ", "University Press (China) ", "Ltd.", "", "All rights reserved. ", "", "No part of this dictionary ", "may be reproduced, ", "stored or transmitted ", "without prior permission."};
    public static String[] licenseMedium = {"本牛津真人發聲英漢字", "典軟件之開發乃建基於", "牛津英漢字典第八版，", "並已被牛津大學出版社", "(中國)有限公司正式授", "權。", "", "版權所有 不得轉載", "", "未經授權不可複製、儲", "存或傳送全部或部份軟", "件。", "", "Pocket OXFORD English-", "Chinese Dictionary ", "with True Voice ", "Pronunciation is ", "implemented by ", "referencing original ", "Pocket Oxford English", "-Chinese Dictionary, the ", "revised 8th edition, with ", "official permission ", "granted by Oxford ", "University Press (China) ", "Ltd.", "", "All rights reserved. ", "", "No part of this dictionary ", "may be reproduced, ", "stored or transmitted ", "without prior permission."};
    public static String[] licenseLarge = {"本牛津真人發聲英漢字", "典軟件之開發乃建基於", "牛津英漢字典第八版，", "並已被牛津大學出版社", "(中國)有限公司正式授", "權。", "", "版權所有 不得轉載", "", "未經授權不可複製、儲", "存或傳送全部或部份軟", "件。", "", "Pocket OXFORD English-", "Chinese Dictionary ", "with True Voice ", "Pronunciation is ", "implemented by ", "referencing original ", "Pocket Oxford English", "-Chinese Dictionary, the ", "revised 8th edition, with ", "official permission ", "granted by Oxford ", "University Press (China) ", "Ltd.", "", "All rights reserved. ", "", "No part of this dictionary ", "may be reproduced, ", "stored or transmitted ", "without prior permission."};
    public static String[] attentionSmall = {"如開啟本軟件時出現", "“允許應用程式讀取用", "戶數據?”請先關閉本", "軟件並進行以下設定:", "", "選擇軟件後按“更多”", "，選擇“權限設定”。", "", "選擇“讀取用戶數據”", ">“從不詢問”。", "", "選擇“編寫用戶數據”", ">“從不詢問”。", "", "詳情可查閱安裝指引。", "", "If there is a prompt ", "“Allow application to ", "read user data?” ", "when you open the ", "application, please ", "close the application ", "and follow below ", "settings: ", "", "Select the application ", "and press “More”, ", "select ", "“Permissions”. ", "", "Select ", "“Read user data” ", "> “Never ask” ", "", "Select ", "“Write user data” ", "> “Never ask” ", "", "For details, please ", "refer to the ", "installation guide. "};
    public static String[] attentionMedium = {"如開啟本軟件時出現", "“允許應用程式讀取用", "戶數據?”請先關閉本", "軟件並進行以下設定:", "", "選擇軟件後按“更多”", "，選擇“權限設定”。", "", "選擇“讀取用戶數據”", ">“從不詢問”。", "", "選擇“編寫用戶數據”", ">“從不詢問”。", "", "詳情可查閱安裝指引。", "", "If there is a prompt ", "“Allow application to ", "read user data?” ", "when you open the ", "application, please ", "close the application ", "and follow below ", "settings: ", "", "Select the application ", "and press “More”, ", "select ", "“Permissions”. ", "", "Select ", "“Read user data” ", "> “Never ask” ", "", "Select ", "“Write user data” ", "> “Never ask” ", "", "For details, please ", "refer to the ", "installation guide. "};
    public static String[] attentionLarge = {"如開啟本軟件時出現", "“允許應用程式讀取用", "戶數據?”請先關閉本", "軟件並進行以下設定:", "", "選擇軟件後按“更多”", "，選擇“權限設定”。", "", "選擇“讀取用戶數據”", ">“從不詢問”。", "", "選擇“編寫用戶數據”", ">“從不詢問”。", "", "詳情可查閱安裝指引。", "", "If there is a prompt ", "“Allow application to ", "read user data?” ", "when you open the ", "application, please ", "close the application ", "and follow below ", "settings: ", "", "Select the application ", "and press “More”, ", "select ", "“Permissions”. ", "", "Select ", "“Read user data” ", "> “Never ask” ", "", "Select ", "“Write user data” ", "> “Never ask” ", "", "For details, please ", "refer to the ", "installation guide. "};
    public static String[] missingVoiceSmall = {"系統找不到真人發聲檔", "案。請把data.cmb拷貝", "至記憶卡的'其他'目錄", "或手機的'其他'目錄上", "並重新啟動字典以使用", "真人發聲功能。", "現在字典的真人發聲功", "能將會被關閉。", "", "示例電訊商客戶服務熱", "線: 5550 0123", "", "http://www.", "support.example"};
    public static String[] missingVoiceMedium = {"系統找不到真人發聲檔", "案。請把data.cmb拷貝", "至記憶卡的'其他'目錄", "或手機的'其他'目錄上", "並重新啟動字典以使用", "真人發聲功能。", "現在字典的真人發聲功", "能將會被關閉。", "", "示例電訊商客戶服務熱", "線: 5550 0123", "", "http://www.", "support.example"};
    /**
     * Large-class variant with different line breaks: 15 lines, against 14 in the small and medium
     * variants.
     */
    public static String[] missingVoiceLarge = {"系統找不到真人發聲檔案", "。", "請把data.cmb拷貝至記", "憶卡的'其他'目錄或手機", "的'其他'目錄上並重新啟", "動字典以使用真人發聲功", "能。", "現在字典的真人發聲功能", "將會被關閉。", "", "示例電訊商客戶服務熱線:", "5550 0123", "", "http://www.", "support.example"};
    public static boolean entryViewOn = false;
    public static boolean historyEntryViewOn = false;
    public static boolean bookmarkEntryViewOn = false;
    static boolean destroyed = false;
    /**
     * Maps a three-letter prefix to a start position in its index file; filled in initializeData
     * for the co, un, re, pr and in prefixes and read through prefixOffset. A prefix not listed
     * maps to 0, so the scan starts at the top of the file.
     */
    static Hashtable prefixOffsets = new Hashtable();
    public static int transitionStep = 0;
    public static String quitPrompt = "確定退出 ?";
    public static String yesText = "是";
    public static String noText = "否";
    /**
     * One slot per name in imgNames, in the same order; initializeData loads slot j from the
     * resource named by imgNames[j], so both arrays must keep 54 entries.
     */
    public static Image keyImages[] = new Image[54];
    /**
     * Each entry is also the token layoutEntry replaces in entry text with "//" and its two-digit
     * index, so entry 0 becomes "//00" and entry 53 "//53". Reordering these entries changes which
     * marker each token gets.
     */
    public static String imgNames[] =
    {
        "NFDB1", "NFDB7", "NFDB4", "NFDAF",
        "NFDB0", "NFDA9", "NFDA8", "NFDA2",
        "NFDAA", "NFDB2", "NFDB8", "NFDX1",
        "NFDX2", "NFDX3", "NFDX4", "NFDX5",
        "NFDX6", "NFDX7", "NFDX8", "NFDX9",
        "NFDXA", "NFDXB", "NFDXC", "NFDE6",
        "NFDE4", "NFDE5", "NFDE1", "NFDE2",
        "NFDE3", "NFDEL", "NFDEM", "NFDEI",
        "NFDEJ", "NFDEK", "N93A6", "NFDEG",
        "NFDEH", "NFDED", "NFDEE", "NFDEA",
        "NFDEB", "NFDEC", "NFDE8", "NFDE9",
        "NFDBB", "NFDE7", "NFDXD", "NFDXF",
        "NFDEN", "NFDBF", "NFDBE", "NFDBD",
        "NFDBC", "NFDEO"
    };

    /**
     * Key origins for the medium class as {x, y} pairs, one row per keyboardLayout row with the
     * same lengths: ten, eleven and ten keys.
     */
    static int keyPositionsMedium[][][] =
    {
        {
            { 13, 7 }, { 28, 7 }, { 43, 7 }, { 58, 7 }, { 73, 7 },
            { 88, 7 }, { 104, 7 }, { 119, 7 }, { 135, 7 },
            { 150, 7 }
        },
        {
            { 5, 26 }, { 20, 26 }, { 35, 26 }, { 50, 26 }, { 65, 26 },
            { 80, 26 }, { 96, 26 }, { 111, 26 }, { 126, 26 },
            { 142, 26 }, { 158, 26 }
        },
        {
            { 5, 46 }, { 20, 46 }, { 35, 46 }, { 51, 46 }, { 66, 46 },
            { 81, 46 }, { 96, 46 }, { 111, 46 }, { 141, 46 }, { 158, 46 }
        }
    };

    static int keyPositionsLarge[][][] =
    {
        {
            { 20, 11 }, { 40, 11 }, { 60, 11 }, { 80, 11 }, { 100, 11 },
            { 120, 11 }, { 140, 11 }, { 160, 11 }, { 180, 11 },
            { 200, 11 }
        },
        {
            { 10, 38 }, { 30, 38 }, { 50, 38 }, { 70, 38 }, { 90, 38 },
            { 110, 38 }, { 130, 38 }, { 150, 38 }, { 170, 38 }, { 190, 38 }, { 210, 38 }
        },
        {
            { 10, 65 }, { 30, 65 }, { 50, 65 }, { 70, 65 }, { 90, 65 },
            { 110, 65 }, { 130, 65 }, { 150, 65 }, { 190, 65 }, { 210, 65 }
        }
    };

    /**
     * Small-class counterpart of keyPositionsMedium with the same row lengths; keys sit 11 pixels
     * apart on rows at y 5, 19 and 33.
     */
    static int keyPositionsSmall[][][] =
    {
        {
            { 10, 5 }, { 21, 5 }, { 32, 5 }, { 43, 5 }, { 54, 5 },
            { 65, 5 }, { 76, 5 }, { 87, 5 }, { 98, 5 }, { 109, 5 }
        },
        {
            { 4, 19 }, { 15, 19 }, { 26, 19 }, { 37, 19 }, { 48, 19 },
            { 59, 19 }, { 70, 19 }, { 81, 19 }, { 92, 19 }, { 103, 19 },
            { 114, 19 }
        },
        {
            { 4, 33 }, { 15, 33 }, { 26, 33 }, { 37, 33 }, { 48, 33 },
            { 59, 33 }, { 70, 33 }, { 81, 33 }, { 103, 33 }, { 114, 33 }
        }
    };

    /**
     * Characters of the on-screen keyboard in rows of 10, 11 and 10, which must stay in step with
     * the row lengths of every keyPositions table.
     */
    static char keyboardLayout[][] =
    {
        {'Q', 'W', 'E', 'R', 'T', 'Y', 'U', 'I', 'O', 'P'},
        {'A', 'S', 'D', 'F', 'G', 'H', 'J', 'K', 'L', '-', '\''},
        {'Z', 'X', 'C', 'V', 'B', 'N', 'M', ' ', '&', '.'}
    };
    /**
     * Key sizes in pixels per size class: medium keys are 13 square, small 9 and large 18.
     */
    static int keyWidthMedium = 13;
    static int keyHeightMedium = 13;
    static int keyWidthSmall = 9;
    static int keyHeightSmall = 9;
    static int keyWidthLarge = 18;
    static int keyHeightLarge = 18;
    static int keyRow = 0;
    static int keyColumn = 0;
    /**
     * Set once in the constructor from the license text wrapped at a fixed width of 145, whatever
     * the size class.
     */
    public static String[] wrappedLicense = null;
    public static String[] keyHelpLines =
    {
        "按 左鍵 發聲", "按 右鍵/FIRE 找尋結果", "按 c 清除", "按 上/下 選字或看結果",
        "按 左/右 移動游標", "按 0 彈出鍵盤"
    };

    /**
     * Menu labels indexed by position; menuItemsEnglish holds the counterpart at the same index,
     * so both arrays must keep their 20 entries in step. Slots 13 to 16 are English in both
     * arrays.
     */
    public static String[] menuItemsChinese =
    {
        "更多...", "退出", "說明", "說明", "歷史",
        "書籤", "返回", "加入書籤", "刪除書籤",
        "刪除歷史", "顯示鍵盤(0)", "隱藏鍵盤(0)", "刪除所有書籤",
        "Sort by input time", "Sort by alphabet",
        "Sort by input time", "Sort by alphabet", "刪除所有歷史",
        "轉換視窗(1)", "設定"
    };
    public static String[] menuItemsEnglish =
    {
        "More...", "Quit", "Info", "Info", "History",
        "Bookmark", "Back", "Add Bookmark",
        "Delete Bookmark", "Delete History", "Show KB",
        "Hide KB", "Del All BM", "Sort by input time",
        "Sort by alphabet", "Sort by input time",
        "Sort by alphabet", "Del All HISTORY", "Switch(1)", "Setting"
    };
    /**
     * Thirteen rows of indices into the 20-entry label arrays; every index lies between 1 and 19,
     * and the last row is empty. Row 0, for example, lists labels 1, 2, 19, 10, 4, 5 and 18.
     */
    public static int[][] menuItemsByScreen = new int[][]
    {
        { 1, 2, 19, 10, 4, 5, 18 },
        { 2, 4, 12, 8, 6, 18 }, { 2, 5, 7, 17, 9, 6, 18 }, { 2, 4, 5 }, { 2, 4, 5 }, { 4, 5 },
        { 2, 4, 5 }, { 2, 4, 5, 11 }, { 1 }, { 1 }, { 12, 2, 4, 8, 6, 18 }, { 17, 2, 9, 5, 6, 18 }, new int[0]
    };

    /**
     * Record store wrapper behind writeSetting and readSetting; callers here always read and
     * update record 1 of each named store.
     */
    static RmsStore store = new RmsStore();
    /**
     * Rows of six fields (typed text, data file, offset, length, voice id, headword) for the
     * history or bookmark list; one array serves both lists and is reloaded each time
     * setScreenMode enters a list screen.
     */
    static StringBuffer records[][] = null;
    /**
     * Column 5 of each row of records, so it lists the headwords in the same order as records.
     */
    static StringBuffer recordWords[] = null;
    /**
     * Passed as keepLimit by openSelectedEntry.
     */
    static int historyLimit = 99;
    static int bookmarkSlot = 49;
    static boolean outOfMemory = false;
    static boolean indexLoaded = false;
    /**
     * Percentage written by the loaders and the layout; layoutEntry maps its own work onto the
     * range from 20 upward.
     */
    static int progress = 0;
    static long lastDuration = 0L;
    /**
     * Set while initializeData or an entry load runs, cleared when it ends or fails.
     */
    static boolean busy = false;
    static String lastError = "No Error";
    static int animationDelay = 150;
    static boolean screenReady = false;
    static boolean indexReady = false;
    /**
     * One slot per two-letter prefix: 26 × 26 = 676. The slot for a key is (first letter − 'a') ×
     * 26 + (second letter − 'a'), so "co" lands in 2 × 26 + 14 = 66. loadIndex clears every slot
     * before filling one.
     */
    static WordIndex[] wordIndexes = new WordIndex[676];
    public static int pendingKey = -66666;
    public static int lineOffset = 0;
    public static boolean playing = false;
    public static int lineCount = 0;
    public static int topLine = 0;
    /**
     * Evaluated once at class initialisation; a later change to TextCanvas.canvasWidth does not
     * update it.
     */
    public static int textWidth = TextCanvas.canvasWidth - 10;
    /**
     * Reset to 77 before each entry load and on entering screen 0; entering screen 3 sets 82.
     */
    public static int contentTop = 77;
    public static int infoPage = 0;
    public static boolean pageChanged = false;
    /**
     * Holds up to 100 candidate headwords; beginSearch reallocates it to the smaller of the slot
     * size and 100 and copies the slot's translations into it.
     */
    public static StringBuffer[] resultItems = new StringBuffer[100];
    int candidateOffset = 0;
    public static Image buttonMoreImage = null;
    public static Image buttonSpeakImage = null;
    public static Image buttonBackImage = null;
    public static Image titleHistoryImage = null;
    public static Image titleBookmarkImage = null;
    public static Image buttonOkImage = null;
    public static Image buttonExitImage = null;
    public static Image buttonSearchImage = null;
    public static Image buttonSelectImage = null;
    public static Image buttonOnImage = null;
    public static Image infoControlImage = null;
    public static Image infoAboutImage = null;
    public static Image infoLicenseImage = null;
    public static Image inputImage = null;
    public static Image infoAttentionImage = null;
    public static Image backgroundImage = null;
    public static Image mainBackgroundImage = null;
    public static Image keyboardImage = null;
    public static Image quitImage = null;
    public static boolean voiceAvailable = false;
    public static int[] pixelBuffer = new int[828];
    public static short defaultMode = 0;
    public static short itemSpacing = 7;
    public static String voiceName = null;
    /**
     * Bytes of every block in the voice file section last read by loadVoiceBlock; replaced on each
     * successful read.
     */
    public static byte[] blockData = null;
    public static int blockCount = 0;
    /**
     * blockCount rows; only column 1 is written, holding the running end offset of each block, so
     * block i spans blockEnds[i-1][1] to blockEnds[i][1].
     */
    public static int[][] blockEnds = null;
    /**
     * Prefix for class-path resource names; loadIndex sets it back to its initial root before each
     * index read.
     */
    public static String resourceRoot = "/oxford/";
    public int lastKeyCode = 1;
    public int mode = defaultMode;
    public static int voiceId = -1;
    public static String dataFileName = "";
    public String textAfterCursor = "";
    public String textBeforeCursor = "";
    public String typedDigit = "";
    public final String inputLabel = "輸入";
    /**
     * One slot per keypad letter group; keySymbols has nine groups.
     */
    public int[] keyPressCounts = new int[9];
    /**
     * Nine slots, one per keySymbols group, like keyPressCounts.
     */
    public short[] keyPressStates = new short[9];
    public String inputText = "";
    public int cursorPos = 0;
    public String trailingText = "";
    public String selectedCandidate = "";
    public String composingText = "";
    /**
     * Keypad groups: group 0 holds punctuation, the space and '1', and groups 1 to 8 hold the
     * letters in alphabetical runs of three or four, 26 letters in all.
     */
    public String[][] keySymbols =
    {
        {" ", "-", "'", ",", ".", "/", "&", "1"}, {"a", "b", "c"},
        {"d", "e", "f"}, {"g", "h", "i"},
        {"j", "k", "l"}, {"m", "n", "o"},
        {"p", "q", "r", "s"}, {"t", "u", "v"}, {"w", "x", "y", "z"}
    };
    public final String speakLabel = "發聲";
    public final String searchLabel = "找尋結果";
    public final String clearLabel = "清除";
    public short selectedKey = 0;
    /**
     * Either a one-line status ("SELECT" or "no results") written by the search thread, or the
     * laid-out entry lines from layoutEntry, which replaces the whole array.
     */
    public StringBuffer entryLines[] = new StringBuffer[1];
    public StringBuffer extraLines[] = new StringBuffer[1];
    /**
     * Emptied at the start of each search and replaced by resetIndex.
     */
    public Vector results = new Vector();
    public static boolean resultsReady = false;
    public boolean firstPaint = true;
    public long lastDrawTime = 0L;
    public long screenTime = System.currentTimeMillis();
    public int selectedRow = 0;
    public int scrollOffset = 0;
    public int visibleRows = 5;
    public int settingsRow = 0;
    /**
     * Created by initDataReader; beginSearch and playVoice call it, so initializeData must have
     * run first.
     */
    AudioPlayer audioPlayer = null;
    /**
     * No method here assigns it; it must be set before setVoiceAvailable can speak an entry.
     */
    GameLoopThread loopThread = null;
    /**
     * No method here assigns it; openSelectedEntry, restoreBookmark and setScreenMode call it, so
     * it must be set before any of them runs.
     */
    ScrollMenuCanvas displayCanvas = null;
    boolean loading = true;
    public static String voiceFilePath = "";
    /**
     * Candidate voice file paths, filled by locateDataFile in the order they are tried.
     */
    public static String voiceFilePaths[];
    public static int voiceFileCount = 0;
    public static short phoneticHeight = 0;
    /**
     * Width of the bar pixel arrays: 97 by default, raised to 120 for the large class before the
     * constructor reallocates barPixels and shadowPixels.
     */
    static int barWidth = 97;
    static int barHeight = 20;
    static int barPixels[] = new int[barWidth * barHeight];
    static int shadowPixels[] = new int[barWidth * barHeight];
    static int keyPixelsSmall[] = new int[828];
    static int keyPixelsMedium[] = new int[1224];
    static int keyPixelsLarge[] = new int[1476];
    /**
     * Incremented by each search thread that passes the debounce; a waiting thread whose id is no
     * longer the newest gives up.
     */
    public static int searchCounter = 0;
    /**
     * True while a search thread is inside its search; a newer thread waits for it to clear.
     */
    public static boolean searching = false;
    /**
     * Set by a newer search thread or by openSelectedEntry so a running loadIndex scan stops and
     * its thread skips writing results.
     */
    public static boolean searchCancelled = false;
    public static int retryCount = 0;
    public long searchStartTime = 0L;
    public boolean delayedSearch = false;
    /**
     * Two-letter key naming the current index resource, such as "co" for index_co.dat.
     */
    public static String indexKey = "";
    int indexSlot = 0;
    String searchText = "";
    public String lastKey = "";
    /**
     * Line number in the index file where the loaded page starts; firstLine holds the line of the
     * first match, and paging moves indexLine in steps of half a page without going back past
     * firstLine.
     */
    public int indexLine = 0;
    public int pageLength = 0;
    public boolean keyChanged = false;
    public int firstLine = 0;
    /**
     * Copy of the highlighted headword taken just before a page shift moves the selection to the
     * middle row.
     */
    public StringBuffer selectedWord = new StringBuffer("");
    public static String lastResultText = "";
    public static boolean entryLoading = false;
    public static int tick = 0;
    public static String entryFile = "";
    /**
     * Coordinates of the last entry requested through restoreBookmark.
     */
    public static int entryOffset = 0;
    public static int entryLength = 0;
    public static int entryVoiceId = 0;
    static int lineCounter = 0;
    /**
     * Screen shown before the current one; not updated when leaving screens 6, 8 or 9.
     */
    public static int previousScreenMode = 0;
    public static int screenMode = 0;
    /**
     * Wrapped lines of the plain-text entry built when screen 3 is entered; null when the cleaned
     * text is empty.
     */
    static String entryTextLines[] = null;
    // Start offsets of each phonetic symbol inside phonetic.png
    static final short[] phoneticPos = {0, 3, 7, 10, 17, 24, 30, 36, 42, 50, 57, 63, 67, 72, 79, 87, 92, 99, 106, 112, 119, 123,
            130, 136, 143, 149, 154, 160, 166, 170, 176, 182, 186, 194, 200, 206, 212, 216, 221, 227, 234, 240, 248,
            254, 260, 266, 272, 278, 280, 284, 288, 294, 301};
    /**
     * Voice id and headword of the last entry that loaded with a voice id of 0 or more.
     */
    public static int lastVoiceId;
    public static String lastWord;
    public static String statusMessage = "XXX";
    /**
     * Built by loadHashIndex from the voice file header; loadVoiceBlock looks up the byte offset
     * of each section in it.
     */
    public static Hashtable hashIndex;

    /**
     * Returns 0 for text of three characters or fewer and for unknown prefixes; otherwise the
     * stored position for the first three characters, so "cond" gives 16050 from the "con" entry
     * while "con" itself gives 0.
     */
    public static int prefixOffset(String text)
    {
        if (text.length() > 3)
        {
            if (prefixOffsets.get(text.substring(0, 3)) == null)
                return 0;
            return ((Integer) prefixOffsets.get(text.substring(0, 3))).intValue();
        }
        return 0;
    }

    /**
     * Lowercases, then replaces each listed accented a, e, i, o, u or c code with its plain letter
     * and copies every other character; the loop emits one character per character of the
     * lowercased text, so positions carry over. "Café" becomes "cafe".
     */
    public static String normalize(String text)
    {
        String temp = "";
        String temp2 = text.toLowerCase();
        for (int j = 0; j < temp2.length(); j++)
            if (((temp2.charAt(j) >= 224) && (temp2.charAt(j) <= 230)) || (temp2.charAt(j) == 197) || (temp2.charAt(j) == 462) || (temp2.charAt(j) == 257) || (temp2.charAt(j) == 259))
                temp += "a";
            else if ((temp2.charAt(j) >= 249) && (temp2.charAt(j) <= 252))
                temp += "u";
            else if (((temp2.charAt(j) >= 232) && (temp2.charAt(j) <= 235)) || (temp2.charAt(j) == 275) || (temp2.charAt(j) == 283) || (temp2.charAt(j) == 279))
                temp += "e";
            else if (((temp2.charAt(j) >= 242) && (temp2.charAt(j) <= 246)) || (temp2.charAt(j) == 333))
                temp += "o";
            else if ((temp2.charAt(j) == 231) || (temp2.charAt(j) == 269) || (temp2.charAt(j) == 263) || (temp2.charAt(j) == 265))
                temp += "c";
            else if (((temp2.charAt(j) >= 236) && (temp2.charAt(j) <= 239)) || (temp2.charAt(j) == 299) || (temp2.charAt(j) == 301) || (temp2.charAt(j) == 297))
                temp += "i";
            else
                temp += temp2.charAt(j);
        return temp;
    }

    /**
     * Scans backwards from index len and returns the position just after the nearest character
     * outside 'a' to 'z'; for "ab cd" with len 4 the space at 2 gives 3. Returns -1 when
     * everything from len down to 0 is a lowercase letter; len must be a valid index.
     */
    public static int wordStart(String tempstr, int len)
    {
        for (int j = len; j >= 0; j--)
            if ((tempstr.charAt(j) < 'a') || (tempstr.charAt(j) > 'z'))
                return j + 1;
        return -1;
    }

    /**
     * Walks from the end: a space returns -2 at once, otherwise the first character whose code
     * needs exactly four hex digits (0x1000 to 0xFFFF, which covers CJK) returns its index. "ab中c"
     * gives 2, "中 ab" gives -2 because the space is met first, and "abc" gives -1.
     */
    public static int lastWideChar(String tempstr)
    {
        int j = tempstr.length() - 1;
        for (; j >= 0; j--)
            if (tempstr.charAt(j) == ' ')
                return -2;
            else if (Integer.toHexString(tempstr.charAt(j)).length() == 4)
                return j;
        return -1;
    }

    public void collectGarbage()
    {
        System.gc();
    }

    /**
     * Reads three bytes, low byte first, since Java evaluates the reads left to right: 0x10, 0x27,
     * 0x00 give 0x002710 = 10000. Any exception is swallowed and the result is 0.
     */
    public static int readTriple(InputStream in)
    {
        int readint = 0;
        try
        {
            readint = in.read() | in.read() << 8 | in.read() << 16;
        }
        catch (Exception e)
        {
        }
        return readint;
    }

    /**
     * Reads the whole class-path resource under resourceRoot, with the name lowercased, in one
     * read sized by available(). Returns null after printing the stack trace when the resource is
     * absent or reading fails.
     */
    public byte[] loadResource(String fname)
    {
        String tmpname = fname.toLowerCase();
        System.currentTimeMillis();
        try
        {
            Object obj = new Object();
            InputStream in = obj.getClass().getResourceAsStream(resourceRoot + tmpname);
            byte[] Data = new byte[in.available()];
            in.read(Data);
            in.close();

            obj = null;
            return Data;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the whole resource, then copies len bytes starting at off; the full file stays in
     * memory until the copy is done. An off and len reaching past the end make arraycopy throw,
     * and the method returns null.
     */
    public byte[] loadResourcePart(String fname, int off, int len)
    {
        byte Data[];
        String tmpname = fname.toLowerCase();
        try
        {
            Object obj = new Object();
            InputStream in = obj.getClass().getResourceAsStream(resourceRoot + tmpname);
            byte ALLData[] = new byte[in.available()];
            in.read(ALLData);
            in.close();

            obj = null;
            Data = new byte[len];
            System.arraycopy(ALLData, off, Data, 0, len);
            ALLData = null;
            return Data;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the bytes of one voice block for a word. The file section is chosen by the word's
     * first two letters plus the file number: "Cat" with blockid 310 gives file 2, block 10 and
     * key "ct2", which hashIndex maps to a byte offset. A section starts with a block count and
     * one three-byte length per block, followed by all block bytes. Returns null when the file
     * cannot be read, the key is missing or any read fails.
     */
    public byte[] loadVoiceBlock(int blockid, String words) throws Exception
    {
        String tmpstr = normalize(words);
        // Starts at 1, so blockid 0 to 299 use file 1, and 650 gives file 3 with index 50.
        int fileindex = 1;
        try
        {
            // Every voice file holds 300 blocks; blockid becomes the index inside the file
            for (; blockid >= 300; blockid -= 300)
            {
                fileindex++;
            }

            // Keeps only the letters a to z of the normalized word, so "o'clock" becomes "oclock";
            // a word with no letters makes the charAt(1) below throw, and the outer catch returns
            // null.
            String searchStr = "";
            for (int j = 0; j < tmpstr.length(); j++)
            {
                if (tmpstr.toLowerCase().charAt(j) >= 'a' && tmpstr.toLowerCase().charAt(j) <= 'z')
                    searchStr += tmpstr.toLowerCase().charAt(j);
            }
            int interval;
            // A one-letter word uses 'a' as its second key letter, so "I" is looked up under "ia".
            if (searchStr.length() == 1)
            {
                interval = 0;
            }
            else
            {
                if ((searchStr.charAt(1) >= 'A' && searchStr.charAt(1) <= 'Z')
                        || (searchStr.charAt(1) >= 'a' && searchStr.charAt(1) <= 'z'))
                    interval = searchStr.toLowerCase().charAt(1) - 'a';
                else
                    interval = 0;
            }

            // statusMessage is overwritten at each step, so after a failure it shows the last step
            // reached.
            String path = voiceFilePath;
            statusMessage = path;
            FileConnection conn = null;
            InputStream in = null;
            try
            {
                conn = (FileConnection) Connector.open(path);
                // Only an existing, readable plain file is read; otherwise statusMessage reports
                // the failure and null is returned.
                if (!conn.isDirectory() && conn.canRead() && conn.exists())
                {
                    in = conn.openInputStream();

                    String _key = searchStr.toLowerCase().charAt(0) + "" + (char) (interval + 'a') + "" + fileindex;
                    // A key missing from hashIndex makes this cast-and-unbox throw; the inner
                    // catch swallows it, finally closes the file, and null is returned.
                    int iSkipAmount = ((Integer) hashIndex.get(_key)).intValue();

                    statusMessage = _key;

                    statusMessage = "iSkipAmount=" + iSkipAmount;
                    in.skip(iSkipAmount);

                    int len = 0;
                    // The count and each length are three-byte little-endian values; lengths are
                    // summed so blockEnds holds running ends: lengths 100, 150 and 150 give 100,
                    // 250 and 400.
                    blockCount = readTriple(in);
                    blockEnds = new int[blockCount][2];
                    for (int tempr = 0; tempr < blockCount; tempr++)
                    {
                        len += readTriple(in);
                        blockEnds[tempr][1] = len;
                    }

                    blockData = null;
                    blockData = new byte[len];
                    // readFully blocks until all len bytes arrive or throws at end of stream, so
                    // blockData is never returned partly filled.
                    new DataInputStream(in).readFully(blockData);
                    in.close();

                    statusMessage = "iSkipAmount=Buffer Read : " + blockData.length;
                    int offset;
                    // With ends 100, 250 and 400, block 1 starts at 100 and is 250 − 100 = 150
                    // bytes long; block 0 starts at 0 and runs to its own end.
                    if (blockid == 0)
                        offset = 0;
                    else
                        offset = blockEnds[blockid - 1][1];
                    statusMessage = "Offset = " + offset;
                    int length;
                    if (blockid == 0)
                        length = blockEnds[blockid][1];
                    else
                        length = blockEnds[blockid][1] - blockEnds[blockid - 1][1];

                    statusMessage = "Length = " + length;

                    byte byts[] = new byte[length];

                    System.arraycopy(blockData, offset, byts, 0, byts.length);

                    // The finally closes again through closeFile, which ignores the second close.
                    conn.close();
                    return byts;
                }
                statusMessage = "load file error";
                return null;
            }
            catch (Exception e)
            {
            }
            finally
            {
                // Runs on every exit from the inner try, including its returns, so the stream and
                // connection are released.
                closeFile(in, conn);
            }
            return null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns width × height ints, each set to bgcolor; 97 × 20 gives 1940 entries.
     */
    public int[] createPixels(int width, int height, int bgcolor, int padding)
    {
        int listpixels[] = new int[width * height];

        for (int j = 0; j < listpixels.length; j++)
            listpixels[j] = bgcolor;

        return listpixels;
    }

    /**
     * Sets the size class and phonetic row height from the screen width and icon image, sizes the
     * pixel buffers, picks the image folder, loads settings and the wrapped license, then loads 16
     * per-size images. ScrollMenuCanvas.iconImage must already exist, since its height is read
     * here.
     */
    public DictionaryScreen()
    {
        // A screen exactly 176 pixels wide is not below 176, so it takes class 1 and folder "m";
        // 240 and wider take class 2.
        if (ScrollMenuCanvas.screenWidth < 176)
        {
            screenSize = 0;
            phoneticHeight = (short) (ScrollMenuCanvas.iconImage.getHeight() - 3);
        }
        else if (ScrollMenuCanvas.screenWidth < 240)
        {
            screenSize = 1;
            phoneticHeight = (short) ScrollMenuCanvas.iconImage.getHeight();
        }
        else
        {
            screenSize = 2;
            phoneticHeight = (short) ScrollMenuCanvas.iconImage.getHeight();

            barWidth = 120;
        }
        // Allocated after barWidth is settled for this size class, so the large class gets 120 ×
        // 20 = 2400 ints.
        barPixels = new int[barWidth * barHeight];
        shadowPixels = new int[barWidth * barHeight];

        keyPixelsSmall = new int[828];
        keyPixelsMedium = new int[1224];
        keyPixelsLarge = new int[1476];

        if (screenSize == 2)
            sizeFolder = "l";
        else if (screenSize == 1)
            sizeFolder = "m";
        else
            sizeFolder = "s";

        // Runs before any image loads, so the stored flags are in place even when an image fails.
        loadSettings();
        wrappedLicense = TextCanvas.wrapText("本牛津真人發聲英漢字典軟件之開發乃建基於"
                + "袋裝牛津英漢字典第八版，並已被牛津大學出版社"
                + "(中國)有限公司正式授權。\n"
                + "版權所有 不得轉載\n"
                + "未經授權不可複製、儲存或傳送全部或部份軟件。\n\n"
                + "Oxford True Voice Mobile English-Chinese Dictionary is implemented "
                + "by referencing original Pocket Oxford English-Chinese Dictionary, the "
                + "revised 8th edition, with official permission granted by Oxford "
                + "University Press (China) Ltd.\n"
                + "All rights reserved. No part of this dictionary may be reproduced, "
                + "stored or transmitted without prior permission.", 145);

        // A single try covers all 16 loads, so the first missing image leaves that field and every
        // later one at its previous value.
        try
        {
            backgroundImage = Image.createImage("/oxford/images/" + sizeFolder + "/" + "oxford.png");
            titleHistoryImage = Image.createImage("/oxford/images/" + sizeFolder + "/" + "title_history.png");
            titleBookmarkImage = Image.createImage("/oxford/images/" + sizeFolder + "/" + "title_bm.png");
            buttonMoreImage = Image.createImage("/oxford/images/" + sizeFolder + "/" + "button_more.png");
            buttonSpeakImage = Image.createImage("/oxford/images/" + sizeFolder + "/" + "button_speak.png");
            buttonBackImage = Image.createImage("/oxford/images/" + sizeFolder + "/" + "button_back.png");
            buttonOkImage = Image.createImage("/oxford/images/" + sizeFolder + "/" + "button_ok.png");
            buttonExitImage = Image.createImage("/oxford/images/" + sizeFolder + "/" + "button_exit.png");
            buttonSearchImage = Image.createImage("/oxford/images/" + sizeFolder + "/" + "button_search.png");
            buttonOnImage = Image.createImage("/oxford/images/" + sizeFolder + "/" + "button_on.png");
            buttonSelectImage = Image.createImage("/oxford/images/" + sizeFolder + "/" + "button_select.png");
            inputImage = Image.createImage("/oxford/images/" + sizeFolder + "/" + "input.png");
            infoControlImage = Image.createImage("/oxford/images/" + sizeFolder + "/" + "info_title_control.png");
            infoAboutImage = Image.createImage("/oxford/images/" + sizeFolder + "/" + "info_title_about.png");
            infoLicenseImage = Image.createImage("/oxford/images/" + sizeFolder + "/" + "info_title_license.png");
            infoAttentionImage = Image.createImage("/oxford/images/" + sizeFolder + "/" + "info_title_attention.png");
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Prepares shared data in order: bar pixel arrays, the quit image, the prefix offset table,
     * the 54 key images, then the audio player, stepping progress through 12, 24, 36, 47, 60, 90
     * and 100. loading and busy stay true until the last step.
     */
    public void initializeData()
    {
        loading = true;
        busy = true;

        // Both arrays take the barWidth × barHeight size the constructor settled on.
        barPixels = createPixels(barWidth, barHeight, 1996494709, 6037);
        shadowPixels = createPixels(barWidth, barHeight, -1157627904, 0);

        try
        {
            quitImage = Image.createImage("/oxford/images/quit.png");
        }
        catch (Exception exception3)
        {
        }

        // Line offsets into the index files for prefixes with many entries
        progress = 12;
        // Several prefixes share one start, since loadIndex walks forward from it to the first
        // line matching the typed key: "coc" to "coh" all start at 1265.
        prefixOffsets.put("coa", new Integer(119));
        prefixOffsets.put("cob", new Integer(1051));
        prefixOffsets.put("coc", new Integer(1265));
        prefixOffsets.put("cod", new Integer(1265));
        prefixOffsets.put("coe", new Integer(1265));
        prefixOffsets.put("cof", new Integer(1265));
        prefixOffsets.put("cog", new Integer(1265));
        prefixOffsets.put("coh", new Integer(1265));
        prefixOffsets.put("coi", new Integer(4195));
        prefixOffsets.put("coj", new Integer(4195));
        prefixOffsets.put("cok", new Integer(4195));
        prefixOffsets.put("col", new Integer(4195));
        prefixOffsets.put("com", new Integer(8213));
        prefixOffsets.put("con", new Integer(16050));
        prefixOffsets.put("coo", new Integer(29265));
        prefixOffsets.put("cop", new Integer(29265));
        prefixOffsets.put("coq", new Integer(29265));
        prefixOffsets.put("cor", new Integer(29265));
        prefixOffsets.put("cos", new Integer(29265));
        prefixOffsets.put("cot", new Integer(29265));
        prefixOffsets.put("cou", new Integer(29265));
        prefixOffsets.put("cov", new Integer(29265));
        prefixOffsets.put("cow", new Integer(29265));
        prefixOffsets.put("cox", new Integer(29265));
        prefixOffsets.put("coy", new Integer(29265));
        prefixOffsets.put("coz", new Integer(29265));

        progress = 24;
        prefixOffsets.put("una", new Integer(97));
        prefixOffsets.put("unb", new Integer(97));
        prefixOffsets.put("unc", new Integer(97));
        prefixOffsets.put("und", new Integer(97));
        prefixOffsets.put("une", new Integer(97));
        prefixOffsets.put("unf", new Integer(12154));
        prefixOffsets.put("ung", new Integer(12154));
        prefixOffsets.put("unh", new Integer(12154));
        prefixOffsets.put("uni", new Integer(12154));
        prefixOffsets.put("unj", new Integer(12154));
        prefixOffsets.put("unk", new Integer(12154));
        prefixOffsets.put("unl", new Integer(12154));
        prefixOffsets.put("unm", new Integer(12154));
        prefixOffsets.put("unn", new Integer(12154));
        prefixOffsets.put("uno", new Integer(19316));
        prefixOffsets.put("unp", new Integer(19316));
        prefixOffsets.put("unq", new Integer(19316));
        prefixOffsets.put("unr", new Integer(19316));
        prefixOffsets.put("uns", new Integer(19316));
        prefixOffsets.put("unt", new Integer(19316));
        prefixOffsets.put("unu", new Integer(19316));
        prefixOffsets.put("unv", new Integer(19316));
        prefixOffsets.put("unw", new Integer(28769));
        prefixOffsets.put("unx", new Integer(28769));
        prefixOffsets.put("uny", new Integer(28769));
        prefixOffsets.put("unz", new Integer(28769));

        progress = 36;
        // A start of 0 scans from the top of the file, the same as leaving the prefix out.
        prefixOffsets.put("rea", new Integer(0));
        prefixOffsets.put("reb", new Integer(0));
        prefixOffsets.put("rec", new Integer(0));
        prefixOffsets.put("red", new Integer(6191));
        prefixOffsets.put("ree", new Integer(6191));
        prefixOffsets.put("ref", new Integer(6191));
        prefixOffsets.put("reg", new Integer(6191));
        prefixOffsets.put("reh", new Integer(6191));
        prefixOffsets.put("rei", new Integer(6191));
        prefixOffsets.put("rej", new Integer(6191));
        prefixOffsets.put("rek", new Integer(6191));
        prefixOffsets.put("rel", new Integer(6191));
        prefixOffsets.put("rem", new Integer(15775));
        prefixOffsets.put("ren", new Integer(15775));
        prefixOffsets.put("reo", new Integer(15775));
        prefixOffsets.put("rep", new Integer(15775));
        prefixOffsets.put("req", new Integer(15775));
        prefixOffsets.put("rer", new Integer(15775));
        prefixOffsets.put("res", new Integer(15775));
        prefixOffsets.put("ret", new Integer(24712));
        prefixOffsets.put("reu", new Integer(24712));
        prefixOffsets.put("rev", new Integer(24712));
        prefixOffsets.put("rew", new Integer(24712));
        prefixOffsets.put("rex", new Integer(24712));
        prefixOffsets.put("rey", new Integer(24712));
        prefixOffsets.put("rez", new Integer(24712));

        progress = 47;
        prefixOffsets.put("pra", new Integer(0));
        prefixOffsets.put("prb", new Integer(0));
        prefixOffsets.put("prc", new Integer(0));
        prefixOffsets.put("prd", new Integer(0));
        prefixOffsets.put("pre", new Integer(0));
        prefixOffsets.put("prf", new Integer(0));
        prefixOffsets.put("prg", new Integer(0));
        prefixOffsets.put("prh", new Integer(0));
        prefixOffsets.put("pri", new Integer(7916));
        prefixOffsets.put("prj", new Integer(7916));
        prefixOffsets.put("prk", new Integer(7916));
        prefixOffsets.put("prl", new Integer(7916));
        prefixOffsets.put("prm", new Integer(7916));
        prefixOffsets.put("prn", new Integer(7916));
        prefixOffsets.put("pro", new Integer(11144));
        prefixOffsets.put("prp", new Integer(11144));
        prefixOffsets.put("prq", new Integer(11144));
        prefixOffsets.put("prr", new Integer(11144));
        prefixOffsets.put("prs", new Integer(11144));
        prefixOffsets.put("prt", new Integer(11144));
        prefixOffsets.put("pru", new Integer(11144));
        prefixOffsets.put("prv", new Integer(11144));
        prefixOffsets.put("prw", new Integer(11144));
        prefixOffsets.put("prx", new Integer(11144));
        prefixOffsets.put("pry", new Integer(11144));
        prefixOffsets.put("prz", new Integer(11144));

        progress = 60;
        prefixOffsets.put("ina", new Integer(0));
        prefixOffsets.put("inb", new Integer(0));
        prefixOffsets.put("inc", new Integer(0));
        prefixOffsets.put("ind", new Integer(4545));
        prefixOffsets.put("ine", new Integer(4545));
        prefixOffsets.put("inf", new Integer(4545));
        prefixOffsets.put("ing", new Integer(4545));
        prefixOffsets.put("inh", new Integer(4545));
        prefixOffsets.put("ini", new Integer(4545));
        prefixOffsets.put("inj", new Integer(4545));
        prefixOffsets.put("ink", new Integer(4545));
        prefixOffsets.put("inl", new Integer(4545));
        prefixOffsets.put("inm", new Integer(4545));
        prefixOffsets.put("inn", new Integer(4545));
        prefixOffsets.put("ino", new Integer(4545));
        prefixOffsets.put("inp", new Integer(4545));
        prefixOffsets.put("inq", new Integer(4545));
        prefixOffsets.put("inr", new Integer(4545));
        prefixOffsets.put("ins", new Integer(4545));
        prefixOffsets.put("int", new Integer(19037));
        prefixOffsets.put("inu", new Integer(19037));
        prefixOffsets.put("inv", new Integer(19037));
        prefixOffsets.put("inw", new Integer(19037));
        prefixOffsets.put("inx", new Integer(19037));
        prefixOffsets.put("iny", new Integer(19037));
        prefixOffsets.put("inz", new Integer(19037));

        // Each load has its own try, so a missing image leaves only its slot null and the loop
        // continues.
        for (int j = 0; j < keyImages.length; j++)
            try
            {
                keyImages[j] = Image.createImage("/oxford/images/" + imgNames[j] + ".png");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        progress = 90;

        // Creates the audio player last; beginSearch must not run before this, because its thread
        // calls audioPlayer.release().
        initDataReader();

        progress = 100;
        loading = false;
        busy = false;
    }

    /**
     * Starts the prefix search on a new thread and returns 0 at once. resultsReady is cleared
     * before that thread does anything.
     */
    public int beginSearch(boolean delayed)
    {
        // Read by the thread as soon as it starts.
        this.delayedSearch = delayed;
        new Thread()
        {
            public void run()
            {
                // Debounce: each delayed thread stamps searchStartTime, a field shared by all of
                // them, then sleeps 800 ms; if a newer delayed call stamped it meanwhile, this
                // thread quits. Calls at 0 and 500 ms: the first thread wakes at 800, sees 300 ms
                // and returns; the second wakes at 1300, sees 800 and searches.
                if (delayedSearch)
                {
                    searchStartTime = System.currentTimeMillis();
                    try
                    {
                        sleep(800L);
                    }
                    catch (Exception exception)
                    {
                    }

                    if (System.currentTimeMillis() - searchStartTime < 800L)
                        return;
                }
                // Ids come from a counter shared by all search threads; the newest thread holds
                // searchCounter − 1.
                int currentid = searchCounter;
                searchCounter++;
                try
                {
                    // Releases the player before the search starts.
                    audioPlayer.release();
                    long s = System.currentTimeMillis();
                    // While an earlier search still runs, this thread keeps setting
                    // searchCancelled so the running loadIndex scan stops, and polls every 500 ms.
                    // If a newer thread arrived meanwhile, say ids 4 and 5 with searchCounter 6,
                    // thread 4 sees 4 ≠ 5 and returns, so only the newest waiter proceeds.
                    while (searching)
                    {
                        searchCancelled = true;
                        if (currentid != searchCounter - 1)
                            return;
                        try
                        {
                            sleep(500L);
                        }
                        catch (Exception exception1)
                        {
                        }
                    }

                    searching = true;
                    searchCancelled = false;
                    candidateOffset = 0;
                    // Joins inputText, composingText and trailingText, then normalizes and trims,
                    // so accented input matches plain index keys.
                    String filterStr2 = normalize(inputText + composingText + trailingText).trim();
                    entryLines = new StringBuffer[1];
                    results.removeAllElements();
                    // Empty text, or a first character below 'a', gives "no results" without
                    // touching the index.
                    if (filterStr2.length() > 0 && filterStr2.toLowerCase().charAt(0) - 'a' >= 0)
                    {
                        // Slot number as in wordIndexes: "cat" gives 2 × 26 + 0 = 52, and a
                        // one-letter query stays at its first-letter slot, "c" also giving 52.
                        int index = (filterStr2.toLowerCase().toLowerCase().charAt(0) - 'a') * 26;
                        if (filterStr2.length() > 1 && (filterStr2.charAt(1) >= 'A') && (filterStr2.charAt(1) <= 'z'))
                            index += filterStr2.toLowerCase().toLowerCase().charAt(1) - 'a';

                        // selectedRow is the offset loadIndex uses for paging, and 100 is the page
                        // length.
                        loadIndex(index, filterStr2, selectedRow, 100);

                        // A cancelled scan leaves results empty and entryLines with one empty
                        // slot, and clears both flags so the next thread can start.
                        if (searchCancelled)
                        {
                            searchCancelled = false;
                            searching = false;
                            return;
                        }
                        if (index > wordIndexes.length)
                        {
                            voiceId = -1;
                            entryLines[0] = new StringBuffer("no results");
                        }
                        else if (index >= 0 && wordIndexes[index] != null)
                        {
                            // isValid is asked about the normalized query; on success up to the
                            // first 100 translations are copied and entryLines[0] carries the
                            // marker "SELECT".
                            if ((wordIndexes[index].size() > 0) && (wordIndexes[index].isValid(filterStr2)))
                            {
                                candidateOffset = 0;

                                // A slot with 250 entries yields 100 items; one with 30 yields 30.
                                if (wordIndexes[index].size() > 100)
                                    resultItems = new StringBuffer[100];
                                else
                                    resultItems = new StringBuffer[wordIndexes[index].size()];
                                entryLines[0] = new StringBuffer("SELECT");
                                System.arraycopy(wordIndexes[index].getTranslations(), 0, resultItems, 0, resultItems.length);
                            }
                            else
                            {
                                voiceId = -1;
                                entryLines[0] = new StringBuffer("no results");
                            }
                        }
                        else
                        {
                            voiceId = -1;
                            entryLines[0] = new StringBuffer("no results");
                        }
                    }
                    else
                    {
                        voiceId = -1;
                        entryLines[0] = new StringBuffer("no results");
                    }

                    // Search time in milliseconds, measured from just before waiting for an
                    // earlier search.
                    lastDuration = System.currentTimeMillis() - s;
                    searching = false;
                    return;
                }
                catch (Exception ex2)
                {
                    searching = false;
                    lastError = ex2.getMessage();
                }
                catch (Error err)
                {
                    searching = false;
                    lastError = err.getMessage();
                }
            }
        }.start();

        resultsReady = false;
        return 0;
    }

    /**
     * Returns its argument unchanged; both entry loaders pass their raw text through it before
     * layout.
     */
    public StringBuffer processEntry(StringBuffer tempstr) throws Exception
    {
        return tempstr;
    }

    /**
     * Loads one page of up to len entries from index_<key>.dat into wordIndexes[index]. A new key
     * starts at the first line matching the key; the same key reloads only when offset, the
     * selected row, nears an edge of the page, shifting the page by half. Every slot is cleared
     * first, so only one slot is filled at a time. Success sets indexLoaded, indexReady and
     * screenReady; a failure records lastError, and an Error also sets outOfMemory.
     */
    public void loadIndex(int index, String key, int offset, int len)
    {
        // Kept so the scan below stops after this many entries.
        this.pageLength = len;
        // A new key resets the index and the selection, and makes the scan below locate the key's
        // first line.
        if (!this.lastKey.equals(key))
        {
            resetIndex();
            this.lastKey = key;
            keyChanged = true;
            selectedRow = 0;
        }
        else
        {
            if (!indexLoaded)
                return;
            // Paging forward with len 100: a selected row above 75 moves indexLine on by 50 and
            // puts the selection on row 50, and only while progress is below 99.
            if ((offset > len * 3 / 4) && (progress < 99))
            {
                indexLine += len / 2;
                selectedWord = new StringBuffer(resultItems[selectedRow].toString());
                selectedRow = len / 2;
                resetIndex();
            }
            else
            {
                // Paging back: a row below 25 moves the page back by 50 unless it already starts
                // at firstLine; rows 25 to 75 keep the loaded page.
                if ((offset >= len * 1 / 4) || (indexLine == firstLine))
                    return;
                indexLine -= len / 2;
                selectedWord = new StringBuffer(resultItems[selectedRow].toString());
                selectedRow = len / 2;
                resetIndex();
            }
        }

        // Only the slot filled below holds data afterwards.
        for (int k = 0; k < wordIndexes.length; k++)
            wordIndexes[k] = null;

        indexSlot = index;
        // Unlike the query in beginSearch, this is the raw text, used for the file key and the
        // first letter.
        searchText = inputText + composingText + trailingText;
        // Two letters from the text name the file, and a single letter is padded with 'a': "Co-op"
        // gives "co" and "c" gives "ca", read as index_co.dat and index_ca.dat.
        if (extractLetters(searchText.toString(), 0, 2).length() > 1)
            indexKey = extractLetters(searchText.toString(), 0, 2).toLowerCase();
        else
            indexKey = extractLetters(searchText.toString(), 0, 1).toLowerCase() + 'a';
        try
        {
            indexLoaded = false;
            resourceRoot = "/oxford/";
            // A missing resource makes loadResource return null and the String constructor throw;
            // the catch below records lastError.
            String listdata = new String(loadResource("index_" + indexKey + ".dat"), "UTF-8");
            int startSlot = indexSlot;
            char firstLetter = searchText.toLowerCase().charAt(0);
            if (wordIndexes[indexSlot] == null)
                wordIndexes[indexSlot] = new WordIndex(firstLetter);
            int field = 0;
            String line[] = {"", "", "", "", "", ""};
            int idx = 0;
            int pos1 = 0;
            if (keyChanged)
            {
                // prefixOffset gives a character position in listdata where the scan starts. Lines
                // are counted from the top of the file, as paging counts them.
                idx = prefixOffset(this.lastKey);
                // pos2 becomes the line number of the start position by counting the newlines
                // before it. The while loop then steps line by line until a line whose first
                // key-length characters normalize to the key, so firstLine and indexLine both name
                // the first match; if no newline remains, idx becomes 0 and the page is read from
                // the top of the file.
                int pos2 = 0;
                for (int n = listdata.indexOf("\n"); (n != -1) && (n < idx); n = listdata.indexOf("\n", n + 1))
                    pos2++;
                while ((idx < listdata.length()) && !normalize(listdata.substring(idx, idx + this.lastKey.length()).toLowerCase()).equals(this.lastKey))
                {
                    idx = listdata.indexOf("\n", idx);
                    if (idx == -1)
                    {
                        idx++;
                        break;
                    }
                    idx++;
                    pos2++;
                }
                firstLine = pos2;
                indexLine = pos2;
            }
            else
            {
                // Same key: skips indexLine lines from the top, counted the same way as when the
                // key first loaded.
                for (int jj = 0; jj < indexLine; jj++)
                {
                    idx = listdata.indexOf("\n", idx);
                    idx++;
                }
            }

            // Index lines are '|'-separated fields, one entry per line
            for (int pos3 = idx; pos3 < listdata.length() && (!searchCancelled || startSlot == indexSlot); pos3++)
            {
                // Characters build the current field until '|' advances the field or '\n' ends the
                // entry; a last line without a trailing newline is never added.
                if (listdata.charAt(pos3) != '\n')
                {
                    if (listdata.charAt(pos3) == '|')
                        field++;
                    else
                        line[field] += listdata.charAt(pos3);
                }
                else
                {
                    pos1++;
                    String tmpword = line[0];

                    // Fields 2, 3 and 4 must be integers; any other value throws and ends the
                    // whole load in the catch. Field 0, the headword, is passed both first and
                    // last.
                    wordIndexes[indexSlot].addEntry(tmpword, Integer.parseInt(line[2]), Integer.parseInt(line[3]), Integer.parseInt(line[4]), line[1], line[5], line[0]);

                    line[0] = "";
                    line[1] = "";
                    line[2] = "";
                    line[3] = "";
                    line[4] = "";
                    line[5] = "";
                    field = 0;
                }

                // Percentage of the file's characters passed: position 5000 of 20000 gives 25.
                progress = (pos3 * 100) / listdata.length();
                // Stops once pageLength entries are added, 100 when called from beginSearch.
                if (pos1 >= this.pageLength)
                    break;
            }

            // Reached only when the scan ends without an exception; after a failure indexLoaded
            // stays false, so the next call with the same key returns at once.
            busy = false;
            indexReady = true;
            screenReady = true;
            indexLoaded = true;
            keyChanged = false;
        }
        catch (Exception e)
        {
            busy = false;
            lastError = e.toString();
            e.printStackTrace();
        }
        catch (Error e)
        {
            // Any Error, not only one from running out of memory, sets outOfMemory.
            busy = false;
            lastError = e.toString();
            e.printStackTrace();
            outOfMemory = true;
        }
    }

    /**
     * Collects characters whose lowercase form lies in 'a' to 'z', keeping their original case,
     * until keylen − start of them are found or a '|' appears; ("Co-op", 0, 2) gives "Co" and
     * ("o'", 0, 2) gives "o".
     */
    public String extractLetters(String key, int start, int keylen)
    {
        String tempstr = "";
        int targetlen = keylen - start;

        for (int j = start; j < key.length(); j++)
        {
            char ch = key.toLowerCase().charAt(j);
            if (ch == '|')
                break;
            if ((ch >= 'a') && (ch <= 'z'))
                tempstr += key.charAt(j);

            if (tempstr.length() == targetlen)
                break;
        }

        return tempstr;
    }

    /**
     * Must run before any search, since the search thread calls release on this player.
     */
    public void initDataReader()
    {
        audioPlayer = new AudioPlayer();
    }

    /**
     * Starts playback on the existing player; if that throws, the player is released.
     */
    public void playVoice(int btn1, int btn2)
    {
        try
        {
            audioPlayer.startPlayback();
        }
        catch (Exception e)
        {
            audioPlayer.release();
        }
    }

    /**
     * Loads the highlighted entry on a new thread and returns true at once. It reads
     * positions[selectedRow] and sizes[selectedRow] of the loaded slot as a byte range in a data
     * file named by the first typed character and freqs[selectedRow], lays the text out, records
     * it in history and reports whether a voice exists.
     */
    public boolean openSelectedEntry()
    {
        // Set before the thread starts so any running index scan stops.
        searchCancelled = true;
        new Thread()
        {
            public void run()
            {
                // Another load in progress makes this thread return without loading.
                if (entryLoading)
                    return;

                busy = true;
                displayCanvas.repaint();

                lineOffset = 0;
                contentTop = 77;
                try
                {
                    sleep(1L);
                    entryLoading = true;
                    long s = System.currentTimeMillis();

                    animationDelay = 250;
                    // Needs a non-empty candidate list and a row of 0 or more; otherwise only the
                    // flags and timing are updated.
                    if (resultItems.length > 0 && selectedRow >= 0)
                    {
                        progress = 0;
                        displayCanvas.repaint();
                        progress = 8;
                        displayCanvas.repaint();

                        // freqs, ranks, positions and sizes are parallel arrays of the current
                        // slot, indexed by the selected row.
                        short fileNo = wordIndexes[indexSlot].freqs[selectedRow];

                        progress = 10;
                        displayCanvas.repaint();

                        // With typed text "cat" and file number 3 the name is "c3", read from
                        // "c/c3.dat"; loadResourcePart lowercases the whole path.
                        dataFileName = inputText.charAt(0) + "" + fileNo;

                        voiceId = wordIndexes[indexSlot].ranks[selectedRow];

                        progress = 12;
                        displayCanvas.repaint();

                        System.currentTimeMillis();

                        progress = 15;
                        displayCanvas.repaint();

                        animationDelay = 150;

                        // Only sizes[selectedRow] bytes from positions[selectedRow] are decoded,
                        // so the text covers exactly one entry.
                        String listdata = new String(loadResourcePart(inputText.toLowerCase().charAt(0) + "/" + dataFileName + ".dat", wordIndexes[indexSlot].positions[selectedRow], wordIndexes[indexSlot].sizes[selectedRow]), "UTF-8");

                        entryLines[0] = processEntry(new StringBuffer(listdata));

                        progress = 20;

                        // restoreBookmark adds one to this count; this path does not.
                        lineCount = layoutEntry(entryLines[0].toString(), textWidth);
                        displayCanvas.scrollTop = 0;

                        // Written before resultsReady turns true; the history row uses the typed
                        // text and the highlighted candidate.
                        saveHistory(dataFileName, wordIndexes[indexSlot].positions[selectedRow], wordIndexes[indexSlot].sizes[selectedRow], voiceId, historyLimit);
                    }

                    long e = System.currentTimeMillis();
                    busy = false;
                    entryLoading = false;
                    lastDuration = e - s;
                    // Set only after layout and history, so a reader that sees true finds
                    // entryLines complete.
                    resultsReady = true;
                    displayCanvas.repaint();
                    displayCanvas.serviceRepaints();

                    // A negative voice id marks an entry without sound.
                    if (voiceId >= 0)
                    {
                        lastVoiceId = voiceId;
                        lastWord = resultItems[selectedRow].toString().toLowerCase();
                        setVoiceAvailable(true);
                    }
                    else
                        setVoiceAvailable(false);
                }
                catch (Exception e1)
                {
                    e1.printStackTrace();

                    animationDelay = 150;
                    resultsReady = false;
                    entryLoading = false;
                    busy = false;
                }
            }
        }.start();

        return true;
    }

    /**
     * A record is typed text | data file | three integers in the given order | headword, ending in
     * a newline. The new record goes first. Older rows with the same typed text are dropped.
     * keepLimit −1 keeps all older rows; otherwise only rows with index below keepLimit survive.
     * historyLimit 99 therefore caps history at 100 rows.
     */
    public void saveHistory(String dataFile, int offset, int length, int voiceId, int keepLimit)
    {
        try
        {
            // The typed text identifies the row, so searching the same text again replaces the
            // older row instead of adding a second one.
            String line = inputText + composingText + trailingText;
            String newWord = resultItems[selectedRow].toString();
            String newline = (line + "|" + dataFile + "|" + offset + "|" + length + "|" + voiceId + "|" + newWord + "\n");

            // Older rows follow the new one in their stored order. With keepLimit 99 and the typed
            // text matching stored row 5 of 120, rows 0 to 98 except row 5 are kept: 98 rows plus
            // the new one.
            StringBuffer historydata[][] = loadHistory();
            if (historydata != null)
            {
                for (int j = 0; j < historydata.length; j++)
                    if (keepLimit == -1)
                    {
                        if (!historydata[j][0].toString().equals(inputText + composingText + trailingText))
                            newline += (historydata[j][0] + "|" + historydata[j][1] + "|" + historydata[j][2] + "|" + historydata[j][3] + "|" + historydata[j][4] + "|" + historydata[j][5] + "\n");
                    }
                    else if (!historydata[j][0].toString().equals(inputText + composingText + trailingText) && j < keepLimit)
                        newline += (historydata[j][0] + "|" + historydata[j][1] + "|" + historydata[j][2] + "|" + historydata[j][3] + "|" + historydata[j][4] + "|" + historydata[j][5] + "\n");
            }

            // The whole history is rewritten as one value in record 1 of the "dh" store.
            writeSetting("dh", 1, newline);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Splits record 1 of "dh" into rows on newlines and rows into fields on '|'. Every row ends
     * with a newline, so the split leaves one empty part after the last: "a|…\nb|…\n" gives three
     * parts and two rows. An empty record returns null.
     */
    public StringBuffer[][] loadHistory()
    {
        String getdata = readSetting("dh", 1);
        StringBuffer[][] historydata = null;
        if (getdata.length() > 0)
        {
            String l1[] = split(getdata, '\n');
            // A row with fewer than six fields leaves its remaining cells null.
            historydata = new StringBuffer[l1.length - 1][6];
            for (int j = 0; j < l1.length - 1; j++)
            {
                String l2[] = split(l1[j], '|');
                for (int jj = 0; jj < l2.length; jj++)
                {
                    historydata[j][jj] = new StringBuffer(l2[jj]);
                }
            }
        }
        return historydata;
    }

    /**
     * An empty value makes loadHistory return null afterwards.
     */
    public void clearHistory()
    {
        try
        {
            writeSetting("dh", 1, "");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the store from the in-memory records minus row deleteid, in their current order
     * (alphabetical if the list was sorted), then reloads from the store without sorting. A null
     * or empty records ends the method at once.
     */
    public void deleteHistoryItem(int deleteid)
    {
        try
        {
            if (records.length <= 0)
                return;
        }
        catch (Exception e)
        {
            return;
        }

        try
        {
            // A deleteid outside the list removes nothing but still rewrites the store.
            String str = "";
            for (int j = 0; j < records.length; j++)
                if (j != deleteid)
                    str += (records[j][0] + "|" + records[j][1] + "|" + records[j][2] + "|" + records[j][3] + "|" + records[j][4] + "|" + records[j][5] + "\n");

            writeSetting("dh", 1, str);

            recordWords = null;
            records = null;

            records = loadHistory();
            if (records != null)
            {
                recordWords = new StringBuffer[records.length];
                for (int j = 0; j < records.length; j++)
                    recordWords[j] = records[j][5];
            }

            // The modulo wraps the selection: with five rows and the last one deleted, 4 % 4 gives
            // 0. Removing the only row makes records null and leaves selectedRow unchanged.
            if (records != null)
                selectedRow %= records.length;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * An empty value makes loadBookmarks return null afterwards.
     */
    public void clearBookmarks()
    {
        try
        {
            writeSetting("dbm", 1, "");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same rules as deleteHistoryItem, applied to the "dbm" store.
     */
    public void deleteBookmarkItem(int deleteid)
    {
        try
        {
            if (records.length <= 0)
                return;
        }
        catch (Exception e)
        {
            return;
        }

        try
        {
            String str = "";
            for (int j = 0; j < records.length; j++)
                if (j != deleteid)
                    str += (records[j][0] + "|" + records[j][1] + "|" + records[j][2] + "|" + records[j][3] + "|" + records[j][4] + "|" + records[j][5] + "\n");

            // The rows are written in their displayed order, so deleting from an alphabetically
            // sorted list also stores that order.
            writeSetting("dbm", 1, str);

            recordWords = null;
            records = null;

            records = loadBookmarks();
            if (records != null)
            {
                recordWords = new StringBuffer[records.length];
                for (int j = 0; j < records.length; j++)
                    recordWords[j] = records[j][5];
            }

            if (records != null)
                selectedRow %= records.length;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Same rules as saveHistory, written to the "dbm" store; with keepLimit −1 every older row
     * except one with the same typed text is kept.
     */
    public void saveBookmark(String dataFile, int offset, int length, int voiceId, int keepLimit)
    {
        try
        {
            String current = inputText + composingText + trailingText;
            String newWord = resultItems[selectedRow].toString();
            String line = (current + "|" + dataFile + "|" + offset + "|" + length + "|" + voiceId + "|" + newWord + "\n");
            StringBuffer historydata[][] = loadBookmarks();
            if (historydata != null)
            {
                for (int j = 0; j < historydata.length; j++)
                {
                    if (keepLimit == -1)
                    {
                        if (!historydata[j][0].toString().equals(inputText + composingText + trailingText))
                            line += (historydata[j][0] + "|" + historydata[j][1] + "|" + historydata[j][2] + "|" + historydata[j][3] + "|" + historydata[j][4] + "|" + historydata[j][5] + "\n");
                    }
                    else if (!historydata[j][0].toString().equals(inputText + composingText + trailingText) && j < keepLimit)
                        line += (historydata[j][0] + "|" + historydata[j][1] + "|" + historydata[j][2] + "|" + historydata[j][3] + "|" + historydata[j][4] + "|" + historydata[j][5] + "\n");
                }
            }
            writeSetting("dbm", 1, line);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * typedText and word are written as columns 0 and 5 instead of the current input and
     * candidate.
     */
    public void addBookmarkEntry(String dataFile, int offset, int length, int voiceId, int keepLimit, String typedText, String word)
    {
        try
        {
            String line = (typedText + "|" + dataFile + "|" + offset + "|" + length + "|" + voiceId + "|" + word + "\n");
            StringBuffer historydata[][] = loadBookmarks();
            if (historydata != null)
            {
                for (int j = 0; j < historydata.length; j++)
                {
                    if (keepLimit == -1)
                    {
                        if (!historydata[j][0].toString().equals(typedText))
                            line += (historydata[j][0] + "|" + historydata[j][1] + "|" + historydata[j][2] + "|" + historydata[j][3] + "|" + historydata[j][4] + "|" + historydata[j][5] + "\n");
                    }
                    else if (!historydata[j][0].toString().equals(typedText) && j < keepLimit)
                        line += (historydata[j][0] + "|" + historydata[j][1] + "|" + historydata[j][2] + "|" + historydata[j][3] + "|" + historydata[j][4] + "|" + historydata[j][5] + "\n");
                }
            }
            writeSetting("dbm", 1, line);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same parsing as loadHistory, applied to record 1 of "dbm".
     */
    public StringBuffer[][] loadBookmarks()
    {
        String getdata = readSetting("dbm", 1);
        StringBuffer[][] historydata = null;
        if (getdata.length() > 0)
        {
            String l1[] = split(getdata, '\n');
            historydata = new StringBuffer[l1.length - 1][6];
            for (int j = 0; j < l1.length - 1; j++)
            {
                String l2[] = split(l1[j], '|');
                for (int jj = 0; jj < l2.length; jj++)
                {
                    historydata[j][jj] = new StringBuffer(l2[jj]);
                }
            }
        }
        return historydata;
    }

    /**
     * Returns null when delim is absent, not a one-element array; otherwise count + 1 parts, empty
     * ones included: split("a|b|", '|') gives "a", "b" and "".
     */
    public static String[] split(String text, char delim)
    {
        int count = 0;
        // Each match moves j onto the delimiter, and j++ steps past it before the next search.
        for (int j = 0; (j = text.indexOf(delim, j)) >= 0; j++)
            count++;
        if (count == 0)
            return null;
        int start = 0;
        String[] parts = new String[count + 1];
        int n = 0;
        int indexOf;
        for (; (indexOf = text.indexOf(delim, start)) >= 0; start = indexOf + 1)
        {
            parts[n] = text.substring(start, indexOf);
            n++;
        }
        parts[n] = text.substring(start);
        return parts;
    }

    /**
     * Synchronous load for a stored record: offset and length locate the entry in dataFile. It runs
     * on the caller's thread, and the data folder is the first letter of headword.
     */
    public void restoreBookmark(String headword, String listdata, String dataFile, int offset, int length, int storedVoiceId)
    {
        // Stored before the entryLoading check, so they change even when the load is then skipped.
        entryFile = dataFile;
        entryOffset = offset;
        entryLength = length;
        entryVoiceId = storedVoiceId;
        // The headword's first character picks the data folder below.
        this.inputText = headword;

        if (entryLoading)
            return;

        busy = true;
        displayCanvas.repaint();

        lineOffset = 0;
        contentTop = 77;
        try
        {
            entryLoading = true;
            long s = System.currentTimeMillis();

            animationDelay = 250;

            progress = 0;
            displayCanvas.repaint();
            progress = 8;
            displayCanvas.repaint();
            progress = 10;
            displayCanvas.repaint();

            dataFileName = dataFile;
            voiceId = storedVoiceId;

            progress = 12;
            displayCanvas.repaint();
            progress = 15;
            displayCanvas.repaint();

            animationDelay = 150;

            String text = new String(loadResourcePart(this.inputText.toLowerCase().charAt(0) + "/" + dataFileName + ".dat", offset, length), "UTF-8");

            entryLines[0] = processEntry(new StringBuffer(text));

            progress = 20;

            // One more than layoutEntry's count, unlike openSelectedEntry.
            lineCount = layoutEntry(entryLines[0].toString(), textWidth) + 1;
            displayCanvas.scrollTop = 0;

            long e = System.currentTimeMillis();
            busy = false;
            entryLoading = false;
            lastDuration = e - s;
            resultsReady = true;
            displayCanvas.repaint();
            displayCanvas.serviceRepaints();

            if (voiceId >= 0)
            {
                lastVoiceId = voiceId;
                lastWord = headword;
                setVoiceAvailable(true);
            }
            else
                setVoiceAvailable(false);
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
            animationDelay = 150;
            resultsReady = false;
            entryLoading = false;
            busy = false;
        }
    }

    /**
     * Updates record id of an existing store, or creates the store and adds its first record. A
     * false result from the update or the create throws, and so does a first write returning -1.
     */
    public static void writeSetting(String settingName, int id, String value) throws Exception
    {
        if (store.storeExists(settingName))
        {
            if (!store.updateRecord(settingName, value, id, 1))
                throw new Exception("Saving Setting Error");
        }
        else
        {
            if (!store.createStore(settingName))
                throw new Exception("Create Setting Error");

            int check;
            if ((check = store.writeRecord(settingName, value, 1)) == -1)
                throw new Exception("Adding Setting Error");
            // After a first write returning 0, writes repeat until one returns 1 or more.
            for (; check < 1; check = store.writeRecord(settingName, value, 1))
            {
            }
        }
    }

    public static String readSetting(String settingName, int id)
    {
        return store.readRecord(settingName, id, 1);
    }

    /**
     * Decides where to break a line that overflows when delim arrives, returning the part to keep
     * and the part carried to the next line. A letter after an apostrophe-ended word carries that
     * word; a letter after a Latin word carries the last word, dropping the space ("big cat" + 's'
     * gives "big" and "cat"); text without spaces splits after its last wide character or its
     * first hyphen. An incoming '-' ends the line with a hyphen and carries "@@@".
     */
    public static String[] breakLine(StringBuffer line, char delim)
    {
        // Tests run on a lowercased, trimmed, normalized copy, while the returned parts are cut
        // from the original line.
        String searchStr = normalize(line.toString().toLowerCase().trim());

        // The incoming character is normalized the same way, so an accented capital still counts
        // as a letter.
        char findChar = normalize(new StringBuffer().append("").append(delim).toString()).toLowerCase().charAt(0);
        char searchChar = searchStr.charAt(searchStr.length() - 1);
        char searchChar2 = ' ';
        if (searchStr.length() > 1)
            searchChar2 = searchStr.charAt(searchStr.length() - 2);
        // "see don'" followed by 't': wordStart from the character before the apostrophe stops at
        // the space, giving "see " and "don'"; a line that is one word throughout is kept whole
        // with nothing carried.
        if ((searchChar == '\'') && ((searchChar2 >= 'a') && (searchChar2 <= 'z')) && ((findChar >= 'a') && (findChar <= 'z')))
        {
            int searchCharIdx = wordStart(searchStr, searchStr.length() - 2);
            if (searchCharIdx == -1)
                return (new String[]
                        {
                            line.toString(), ""
                        });
            else
                return (new String[]
                        {
                            line.toString().substring(0, searchCharIdx), line.toString().substring(searchCharIdx)
                        });
        }
        else if (((searchChar >= 'a') && (searchChar <= 'z')) && ((findChar >= 'a') && (findChar <= 'z')) && (lastWideChar(line.toString()) == -2) && (line.toString().lastIndexOf(' ') >= 0))
            return (new String[]
                    {
                        line.toString().substring(0, line.toString().lastIndexOf(' ')), line.toString().substring(line.toString().lastIndexOf(' ') + 1)
                    });
        else if ((line.toString().lastIndexOf(' ') < 0) && ((findChar >= 'a') && (findChar <= 'z')))
        {
            // Without spaces: "中文ab" followed by 'c' gives "中文" and "ab".
            int searchCharIdx = lastWideChar(line.toString());
            if (searchCharIdx >= 0)
                return (new String[]
                        {
                            line.toString().substring(0, searchCharIdx + 1), line.toString().substring(searchCharIdx + 1)
                        });
            else if (line.toString().indexOf('-') > 0)
            {
                // "co-op" gives "co-" and "op"; a leading hyphen instead moves to the end, "-ab"
                // giving "ab-" and nothing carried.
                return (new String[]
                        {
                            line.toString().substring(0, line.toString().indexOf('-') + 1), line.toString().substring(line.toString().indexOf('-') + 1)
                        });
            }
            else if (line.toString().indexOf('-') == 0)
                return (new String[]
                        {
                            line.toString().substring(1) + "-", ""
                        });
            else
            {
                // All letters: "abcdef" gives "abcdef-" and nothing carried; otherwise the split
                // falls at the start of the last letter run, "ab.cd" giving "ab." and "cd".
                int searchCharIdx2 = wordStart(searchStr, searchStr.length() - 1);
                if (searchCharIdx2 == -1)
                    return (new String[]
                            {
                                line.toString() + "-", ""
                            });
                else
                    return (new String[]
                            {
                                line.toString().substring(0, searchCharIdx2), line.toString().substring(searchCharIdx2)
                            });
            }
        }
        else if ((lastWideChar(line.toString()) >= 0) && ((findChar >= 'a') && (findChar <= 'z')))
        {
            // Reached when a wide character follows the last space: "ab 中文c" followed by 'd' gives
            // "ab 中文" and "c".
            return (new String[]
                    {
                        line.toString().substring(0, lastWideChar(line.toString()) + 1), line.toString().substring(lastWideChar(line.toString()) + 1)
                    });
        }
        else if (findChar == '-')
        {
            // layoutEntry sees "@@@" and skips the incoming '-', so the hyphen is not printed
            // twice.
            if (line.toString().indexOf('-') == 0)
                return (new String[]
                        {
                            line.toString().substring(1) + "-", "@@@"
                        });
            else
                return (new String[]
                        {
                            line.toString() + "-", "@@@"
                        });
        }
        else
            return (new String[]
                    {
                        line.toString(), ""
                    });
    }

    /**
     * Turns one entry's markup into display lines narrower than f − 5 pixels in
     * TextCanvas.SMALL_FONT, stores them in entryLines and returns how many it filled. '#' and
     * "**" start a bold run and '$' an example run; newline or '%' flushes the line and ends those
     * runs; text between '<' and '>' is normally hidden; one pending backtick prints the next
     * character as " (x)"; '+', '\' and '~' become the prefix of a wrapped continuation.
     */
    public int layoutEntry(String entity, int f)
    {
        // With f 166 the limit is 161, so a line breaks once adding a character would make it 161
        // pixels or wider.
        int linewidth = f - 5;
        int c = 0;
        // Room for 500 lines per entry.
        String wordarray[] = new String[500];
        int inTag = 1;
        int tagOpened = 0;
        int backticks = 0;
        int bold = 0;
        int example = 0;
        int tagClosed = 0;
        int parenDepth = 0;
        int readytowrite = 1;
        char splitsign = '|';
        StringBuffer line = new StringBuffer("|");
        int inNote = 0;

        // Key image names become "//NN" markers
        for (int j = 0; j < imgNames.length; j++)
        {
            // Indices are written with two digits, so every marker is exactly four characters,
            // which the skip of four below relies on; replaceToken also removes one character on
            // each side of the name.
            if (j < 10)
                entity = replaceToken(entity, imgNames[j], "//0" + j);
            else
                entity = replaceToken(entity, imgNames[j], "//" + j);
        }
        // Everything before the first '<' is discarded; the tag state starts as inside a tag.
        String body = entity.substring(entity.indexOf("<"));
        int skip = 0;

        // Each pass either wraps the current line (first branch) or handles the character as text
        // or markup (second branch).
        for (int j = 0; j < body.length(); j++)
        {
            // Layout reports from 20 upward: halfway through the body gives 20 + 40 = 60.
            progress = (j * 80) / body.length() + 20;

            // Wrapping is off inside a marker (skip), a bold run or a note.
            if (skip <= 0 && TextCanvas.SMALL_FONT.stringWidth(line.toString() + body.charAt(j)) >= linewidth && bold == 0 && inNote == 0)
            {
                // Called with the character that did not fit, which decides where the break falls.
                String[] tempstrs = breakLine(line, body.charAt(j));
                wordarray[c] = tempstrs[0].toString().trim();

                // The incoming hyphen is consumed here, since breakLine already appended one.
                if (tempstrs[1].equals("@@@"))
                {
                    tempstrs[1] = "";
                    j++;
                }

                // The continuation starts with the pending split sign when readytowrite is set; it
                // starts at 1 with splitsign '|', and every line then begins without one until a
                // sign is set again.
                if ((j + 1) < body.length())
                {
                    if (readytowrite != 0)
                    {
                        line = new StringBuffer(splitsign + tempstrs[1]);
                        readytowrite = 0;
                    }
                    else
                    {
                        line = new StringBuffer(tempstrs[1]);
                        readytowrite = 0;
                    }
                }

                // After the wrap the incoming character is placed on the new line.
                if (body.charAt(j) != '\n' && body.charAt(j) != '%')
                {
                    switch (body.charAt(j))
                    {
                        case '#':
                        case '<':
                        case '>':
                        case '^':
                        case '`':
                            // Markup characters step j back so the next pass handles them through
                            // the markup branch on the new line.
                            j--;
                            break;
                        case '$':
                        case '%':
                        case '?':
                        case '\\':
                            // These are dropped on a wrap without their usual effect.
                            readytowrite = 0;
                            break;
                        case '(':
                            parenDepth++;
                            line.append(body.charAt(j));
                            break;
                        case ')':
                            parenDepth--;
                            line.append(body.charAt(j));
                            break;
                        default:
                            line.append(body.charAt(j));
                            break;
                    }
                }
                // c counts the stored lines, including the one just cut.
                c++;
            }
            else
            {
                if (skip > 0)
                    skip--;

                // The private-use character U+E00C is skipped entirely unless it is the last
                // character.
                if ((j + 1) >= body.length() || body.charAt(j) != '\uE00C')
                {
                    // Sets skip to 4, so the next four characters bypass the width test and the
                    // "//NN" marker starting here is not split after its first slash.
                    if ((j + 1) < body.length() && ("" + body.charAt(j) + body.charAt(j + 1)).equals("//"))
                        skip = 4;

                    // Bold disables wrapping until the next newline or '%'.
                    if ((j + 1) < body.length() && ("" + body.charAt(j) + body.charAt(j + 1)).equals("**"))
                        bold = 1;

                    // Inside parentheses, '%' before ')' flushes any pending text as a line; right
                    // after '@' it opens a note; otherwise it is skipped, or, with a note open,
                    // ends the line as a newline does.
                    if (parenDepth > 0 && body.charAt(j) == '%')
                    {
                        if ((j + 1) < body.length() && body.charAt(j + 1) == ')')
                        {
                            if (line.toString().trim().length() > 0)
                            {
                                wordarray[c] = line.toString().trim();
                                line = new StringBuffer("");
                                readytowrite = 0;
                                inNote = 0;
                                bold = 0;
                                c++;
                                lineCounter++;
                            }
                            continue;
                        }

                        if (body.charAt(j - 1) == '@')
                            inNote = 1;
                        else if (inNote == 0)
                            continue;
                    }
                    // Leaving all parentheses always ends a note.
                    if (parenDepth == 0)
                        inNote = 0;

                    if (body.charAt(j) != '\n' && body.charAt(j) != '%')
                    {
                        switch (body.charAt(j))
                        {
                            // Heading: flushes any pending text as its own line, then switches
                            // bold on.
                            case '#':
                                backticks = 0;
                                if (line.toString().length() > 0)
                                {
                                    wordarray[c] = line.toString().trim();
                                    line = new StringBuffer("");
                                    readytowrite = 0;
                                    c++;
                                    lineCounter++;
                                }
                                bold = 1;
                                continue;
                            case '$':
                                // A '$' escaped by a preceding backslash is handled as ordinary
                                // text.
                                if ((j - 1) >= 0 && body.charAt(j - 1) == '\\')
                                    break;
                                backticks = 0;
                                bold = 0;
                                if (line.toString().trim().length() > 0)
                                {
                                    wordarray[c] = line.toString().trim();
                                    line = new StringBuffer("");
                                    readytowrite = 0;
                                    c++;
                                    lineCounter++;
                                }
                                example = 1;
                                continue;
                            case '(':
                                parenDepth++;
                                break;
                            case ')':
                                parenDepth--;
                                break;
                            // Inside parentheses these signs are dropped. Elsewhere they are kept,
                            // and after some text they also become the prefix for the next wrapped
                            // line.
                            case '+':
                            case '\\':
                            case '~':
                                if (parenDepth > 0)
                                    continue;
                                if (line.toString().trim().length() > 0)
                                {
                                    readytowrite = 1;
                                    splitsign = body.charAt(j);
                                }
                                line.append(body.charAt(j));
                                continue;
                            // Text between '<' and '>' is shown only in backtick, example or bold
                            // mode.
                            case '<':
                                inTag = 1;
                                continue;
                            // The first '>' in the body only marks a tag as opened; every later
                            // '>' appends a space.
                            case '>':
                                inTag = 0;
                                if (tagOpened == 0 && tagClosed == 0)
                                {
                                    tagOpened = 1;
                                    continue;
                                }
                                tagOpened = 0;
                                tagClosed = 1;
                                line.append(" ");
                                continue;
                            // Never printed.
                            case '?':
                            case '@':
                                continue;
                            case '^':
                                line.append("  ");
                                continue;
                            // Counts backticks; exactly one pending makes the next ordinary
                            // character print as " (x)".
                            case '`':
                                backticks++;
                                continue;
                            default:
                                break;
                        }

                        // The first matching mode wins; an ordinary character outside any tag is
                        // appended even with no mode set.
                        if (backticks == 1)
                            line.append(" (" + body.charAt(j) + ")");
                        else if (example != 0)
                            line.append(body.charAt(j));
                        else if (bold != 0)
                            line.append(body.charAt(j));
                        else if (tagOpened != 0 && inTag == 0)
                            line.append(body.charAt(j));
                        else if (inTag == 0)
                            line.append(body.charAt(j));
                    }
                    else
                    {
                        // Newline or '%' flushes non-empty text and resets every run flag, so bold
                        // and example runs never cross a line end.
                        if (line.toString().trim().length() > 0)
                        {
                            wordarray[c] = line.toString().trim();
                            line = new StringBuffer("");
                            c++;
                        }
                        readytowrite = 0;
                        inNote = 0;
                        example = 0;
                        bold = 0;
                        backticks = 0;
                    }
                }
            }
        }

        // The final pending text becomes the last line unless it is exactly "+".
        if (!line.toString().equals("+"))
        {
            wordarray[c] = line.toString().trim();
            c++;
        }
        line.delete(0, line.length());

        int cnum2;
        // An empty first line is dropped, and lines that are exactly "@" are skipped below, so
        // entryLines may end in null slots and the return value counts only the filled ones. With
        // c 5, an empty first line and one "@" line, the array has 4 slots and 3 are filled.
        if (wordarray[0].length() == 0)
        {
            entryLines = new StringBuffer[c - 1];
            cnum2 = 1;
        }
        else
        {
            entryLines = new StringBuffer[c];
            cnum2 = 0;
        }

        int j2 = 0;
        for (int j = cnum2; j < c; j++)
            if (!wordarray[j].trim().equals("@"))
            {
                entryLines[j2] = new StringBuffer(wordarray[j].trim());
                j2++;
            }
        return j2;
    }

    /**
     * Forgets the loaded page: clears every index slot and the voice block table, and replaces
     * entryLines and results with fresh empty containers after a gc hint.
     */
    public void resetIndex()
    {
        indexLoaded = false;
        for (int j = 0; j < wordIndexes.length; j++)
            wordIndexes[j] = null;
        blockCount = 0;
        blockEnds = null;
        indexReady = false;

        entryLines = null;
        results = null;
        collectGarbage();
        entryLines = new StringBuffer[1];
        results = new Vector();
    }

    /**
     * Leaving screen 6, 8 or 9 does not overwrite previousScreenMode, so going back skips past them.
     */
    public void setScreenMode(int screenid)
    {
        // Any switch clears screenReady until the new screen's data is in place.
        screenReady = false;
        transitionStep = 0;
        if (screenMode != 6 && screenMode != 8 && screenMode != 9)
            previousScreenMode = screenMode;
        screenMode = screenid;
        this.displayCanvas.scrollTop = 0;
        screenTime = System.currentTimeMillis();
        try
        {
            // One try covers every case, so a missing image ends its case early, but screenReady
            // still becomes true.
            switch (screenMode)
            {
                // Main screen: reloads the background and immediately searches for initialWord
                // without debounce.
                case 0:
                    contentTop = 77;
                    lineOffset = 0;
                    backgroundImage = Image.createImage("/oxford/images/" + sizeFolder + "/" + "bg_common.png");
                    mainBackgroundImage = backgroundImage;
                    try
                    {
                        inputText = initialWord;
                        beginSearch(false);
                        entryViewOn = false;
                    }
                    catch (Exception ex5)
                    {
                    }
                    break;
                // Bookmark list in stored order, or alphabetical when bookmarkSortByTime is false;
                // the selection restarts at row 0.
                case 1:
                    bookmarkEntryViewOn = false;
                    selectedRow = 0;
                    recordWords = null;
                    records = null;
                    records = loadBookmarks();
                    if (!bookmarkSortByTime)
                        records = sortRecords(records);
                    if (records != null)
                    {
                        recordWords = new StringBuffer[records.length];
                        for (int j = 0; j < records.length; j++)
                            recordWords[j] = records[j][5];
                    }
                    backgroundImage = Image.createImage("/oxford/images/" + sizeFolder + "/" + "bg_common.png");
                    break;
                // History list, sorted alphabetically only when historySortByTime is false.
                case 2:
                    historyEntryViewOn = false;
                    selectedRow = 0;
                    recordWords = null;
                    records = null;
                    records = loadHistory();
                    if (!historySortByTime)
                        records = sortRecords(records);
                    if (records != null)
                    {
                        recordWords = new StringBuffer[records.length];
                        for (int j = 0; j < records.length; j++)
                            recordWords[j] = records[j][5];
                    }
                    backgroundImage = Image.createImage("/oxford/images/" + sizeFolder + "/" + "bg_common.png");
                    break;
                // Builds a plain-text form of the entry from entryLines and wraps it to textWidth.
                case 3:
                {
                    lineOffset = 0;
                    contentTop = 82;
                    String wordName = "";
                    if (entryLines != null)
                    {
                        // Stops at the first null slot, which layoutEntry leaves after skipped
                        // lines.
                        for (int j = 0; (j < entryLines.length) && (entryLines[j] != null); j++)
                        {
                            // Lines starting with "**" are skipped
                            if ((entryLines[j].toString().length() <= 1) || (entryLines[j].toString().charAt(0) != '*') || (entryLines[j].toString().charAt(1) != '*'))
                            {
                                // Lines starting with a digit begin on a new line. Traced with
                                // "cat", "1 n." and "+ kitten", the result is "cat\n1
                                // n.\nkitten\n": cleanText drops the '+', and lines starting with
                                // '+', '=', '\', '|' or '~' get a newline before and after them.
                                if ((j > 0) && (entryLines[j].toString().length() > 0) && (entryLines[j].toString().charAt(0) >= '0') && (entryLines[j].toString().charAt(0) <= '9'))
                                    wordName += "\n";

                                // The newline before is added only when the text so far does not
                                // already end in one.
                                if ((wordName.length() > 0) && (entryLines[j].toString().length() > 0) && (j > 0) && (wordName.charAt(wordName.length() - 1) != '\n'))
                                    switch (entryLines[j].toString().charAt(0))
                                    {
                                        case '+':
                                        case '=':
                                        case '\\':
                                        case '|':
                                        case '~':
                                            wordName += "\n";
                                            break;
                                        default:
                                            break;
                                    }

                                // cleanText keeps only Latin letters, digits and some punctuation,
                                // so wide characters never reach entryTextLines.
                                wordName += cleanText(entryLines[j].toString());

                                if (entryLines[j].toString().length() > 0)
                                    switch (entryLines[j].toString().charAt(0))
                                    {
                                        case '+':
                                        case '=':
                                        case '\\':
                                        case '|':
                                        case '~':
                                            wordName += "\n";
                                            break;
                                        default:
                                            break;
                                    }
                            }
                        }

                        // An entry whose text cleans down to nothing leaves entryTextLines null.
                        entryTextLines = null;
                        if (wordName.length() > 0)
                            entryTextLines = TextCanvas.wrapText(wordName, textWidth);
                    }
                    backgroundImage = Image.createImage("/oxford/images/" + sizeFolder + "/" + "bg_common.png");
                    break;
                }
                // Screens 4 and 5 share the info background.
                case 4:
                    backgroundImage = Image.createImage("/oxford/images/" + sizeFolder + "/" + "info_common.png");
                    break;
                case 5:
                    backgroundImage = Image.createImage("/oxford/images/" + sizeFolder + "/" + "info_common.png");
                    break;
                case 7:
                    keyboardImage = Image.createImage("/oxford/images/" + sizeFolder + "/" + "keyboard.png");
                    break;
                // Screens 10 and 11 list bookmarks and history always sorted alphabetically,
                // whatever the sort settings.
                case 10:
                    bookmarkEntryViewOn = false;
                    selectedRow = 0;
                    recordWords = null;
                    records = null;
                    records = loadBookmarks();
                    records = sortRecords(records);
                    if (records != null)
                    {
                        recordWords = new StringBuffer[records.length];
                        for (int j = 0; j < records.length; j++)
                            recordWords[j] = records[j][5];
                    }
                    backgroundImage = Image.createImage("/oxford/images/" + sizeFolder + "/" + "bg_common.png");
                    break;
                case 11:
                    historyEntryViewOn = false;
                    selectedRow = 0;
                    recordWords = null;
                    records = null;
                    records = loadHistory();
                    records = sortRecords(records);
                    if (records != null)
                    {
                        recordWords = new StringBuffer[records.length];
                        for (int j = 0; j < records.length; j++)
                            recordWords[j] = records[j][5];
                    }
                    backgroundImage = Image.createImage("/oxford/images/" + sizeFolder + "/" + "bg_common.png");
                    break;
                case 12:
                    backgroundImage = Image.createImage("/oxford/images/" + sizeFolder + "/" + "setting.png");
                    break;
                default:
                    break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Set even after a failure in the switch.
        screenReady = true;
    }

    public void onReaderEvent()
    {
    }

    /**
     * Draws a phonetic transcription given as two-digit codes into a new image phoneticHeight
     * pixels tall. A first pass sums the widths and the second draws: 92 alternates between the
     * brackets 【 and 】, 41 followed by 03 draws "ã", -1 draws nothing, and any other code n draws
     * the slice of phonetic.png from phoneticPos[n] to phoneticPos[n + 1]. Returns null if
     * anything throws before the image exists.
     */
    public Image renderPhonetics(String st)
    {
        Image image = null;
        // When the first code is 92, slices are drawn only between an opening and a closing
        // bracket; otherwise open is forced to 0 on every code, so every slice is drawn.
        int open = 1;
        try
        {
            Image i1 = Image.createImage("/oxford/images/phonetic.png");
            short height = phoneticHeight;
            short space = 0;
            // Vertical offset that centres an 11-pixel strip: height 15 gives 2.
            short shorttmp = (short) ((height - 11) / 2);
            // A trailing odd character is ignored; "920592" gives three codes.
            short count = (short) (st.length() / 2);
            short intArray[] = new short[count];
            short imageOffset[] = new short[count];
            for (short k2 = 0; k2 < count; k2++)
            {
                try
                {
                    // A pair that does not parse leaves 0, the first symbol.
                    intArray[k2] = Short.parseShort(st.substring(k2 * 2, k2 * 2 + 2));
                }
                catch (Exception e)
                {
                }

                if (intArray[0] != 92)
                    open = 0;
                switch (intArray[k2])
                {
                    case -1:
                        space += 0;
                        break;
                    // 41 followed by 03 is one text symbol and consumes the following code; 41
                    // followed by anything else takes no width and draws nothing.
                    case 41:
                        if ((k2 + 1) < count)
                        {
                            short k3 = 0;
                            try
                            {
                                k3 = Short.parseShort(st.substring((k2 + 1) * 2, (k2 + 1) * 2 + 2));
                            }
                            catch (Exception e)
                            {
                            }

                            if (k3 == 3)
                            {
                                k2++;
                                space += (short) TextCanvas.SMALL_FONT.stringWidth("ã");
                            }
                        }
                        break;
                    // Brackets are drawn as SMALL_FONT text and always take width, inside or
                    // outside a transcription.
                    case 92:
                        if (open != 0)
                        {
                            space += (short) TextCanvas.SMALL_FONT.stringWidth("【");
                            open = 0;
                            break;
                        }
                        space += (short) TextCanvas.SMALL_FONT.stringWidth("】");
                        open = 1;
                        break;
                    default:
                        if (open == 0)
                        {
                            // Code 5 spans phoneticPos 24 to 30, six pixels wide. phoneticPos has
                            // 53 entries, so only codes 0 to 51 have a width.
                            imageOffset[k2] = (short) (phoneticPos[intArray[k2] + 1] - phoneticPos[intArray[k2]]);
                            space += (short) (phoneticPos[intArray[k2] + 1] - phoneticPos[intArray[k2]]);
                        }
                        break;
                }
            }

            // open keeps its final state from the first pass: for "920592" the sizing pass ends
            // with open back at 1, so the drawing pass starts with 【 as the sizing pass did.
            image = Image.createImage(space, height);
            Graphics g = image.getGraphics();
            g.setColor(16118497);
            g.fillRect(0, 0, space, height);

            short x = 0;
            for (short data = 0; data < count; data++)
            {
                switch (intArray[data])
                {
                    case -1:
                        x += 0;
                        break;
                    case 41:
                        if ((data + 1) < count)
                        {
                            short k3 = 0;
                            try
                            {
                                k3 = Short.parseShort(st.substring((data + 1) * 2, (data + 1) * 2 + 2));
                            }
                            catch (Exception e)
                            {
                            }

                            // Text symbols are drawn at y −3 with a clip reaching 10 pixels above
                            // the image top.
                            if (k3 == 3)
                            {
                                data++;
                                String str = "ã";
                                g.setClip(x, -10, TextCanvas.SMALL_FONT.stringWidth(str), height + 10);
                                g.drawString(str, x, -3, 0);
                                x += (short) TextCanvas.SMALL_FONT.stringWidth(str);
                            }
                        }
                        break;
                    case 92:
                    {
                        String str;
                        if (open != 0)
                        {
                            str = "【";
                            open = 0;
                        }
                        else
                        {
                            str = "】";
                            open = 1;
                        }
                        g.setClip(x, -10, TextCanvas.SMALL_FONT.stringWidth(str), height + 10);
                        g.drawString(str, x, -3, 0);
                        x += (short) TextCanvas.SMALL_FONT.stringWidth(str);
                        break;
                    }
                    default:
                        if (open == 0)
                        {
                            // The clip limits drawing to this symbol's width, and shifting the
                            // strip left by phoneticPos[n] puts slice n at x.
                            g.setClip(x, 0, imageOffset[data], height);
                            g.drawImage(i1, -phoneticPos[intArray[data]] + x, shorttmp, 0);
                            x += imageOffset[data];
                        }
                        break;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Replaces every occurrence of findWord, together with the character just before and just
     * after it, by replace: "a NFDB1 b" with "//00" becomes "a//00b". Returns null for a null msg.
     */
    public static String replaceToken(String msg, String findWord, String replace)
    {
        if (msg == null)
            return null;
        int stri = msg.indexOf(findWord);
        String newMsg = msg;
        // The characters directly before and after the token are removed too
        while (stri >= 0)
        {
            // Each round searches the updated text again from its start.
            newMsg = newMsg.substring(0, stri - 1) + replace + newMsg.substring(stri + findWord.length() + 1);
            stri = newMsg.indexOf(findWord);
        }
        return newMsg;
    }

    /**
     * Keeps characters from 'A' to 'z' (which includes [, \, ], ^, _ and the backtick), digits and
     * a fixed set of punctuation, dropping everything else. An empty "[]" or "()" pair is removed
     * along with one following space, and one leading space is trimmed: "foo () bar" becomes "foo
     * bar".
     */
    public static String cleanText(String tempstr)
    {
        String newstr = "";
        for (int j = 0; j < tempstr.length(); j++)
            if (((tempstr.charAt(j) >= 'A') && (tempstr.charAt(j) <= 'z')) || ((tempstr.charAt(j) >= '0') && (tempstr.charAt(j) <= '9')) || (tempstr.charAt(j) == ',') || (tempstr.charAt(j) == '(') || (tempstr.charAt(j) == ')') || (tempstr.charAt(j) == '=') || (tempstr.charAt(j) == '\'') || (tempstr.charAt(j) == ':') || (tempstr.charAt(j) == ';') || (tempstr.charAt(j) == '!') || (tempstr.charAt(j) == '$') || (tempstr.charAt(j) == '@') || (tempstr.charAt(j) == '/') || (tempstr.charAt(j) == '"') || (tempstr.charAt(j) == '[') || (tempstr.charAt(j) == ']') || (tempstr.charAt(j) == ' ') || (tempstr.charAt(j) == '-') || (tempstr.charAt(j) == '.'))
            {
                // Only pairs adjacent in the output count, so "( )" with a space inside stays.
                if ((tempstr.charAt(j) == ']') && (newstr.length() > 0) && (newstr.charAt(newstr.length() - 1) == '['))
                {
                    newstr = newstr.substring(0, newstr.length() - 1);
                    if (((j + 1) < tempstr.length()) && (tempstr.charAt(j + 1) == ' '))
                        j++;
                }
                else if ((tempstr.charAt(j) == ')') && (newstr.length() > 0) && (newstr.charAt(newstr.length() - 1) == '('))
                {
                    newstr = newstr.substring(0, newstr.length() - 1);
                    if (((j + 1) < tempstr.length()) && (tempstr.charAt(j + 1) == ' '))
                        j++;
                }
                else
                    newstr = newstr + tempstr.charAt(j);
            }

        // Trims one leading space only when more text follows, so " " stays " ".
        if ((newstr.length() > 0) && (newstr.charAt(0) == ' ') && (newstr.length() > 1))
            newstr = newstr.substring(1);

        return newstr;
    }

    /**
     * Reads the voice file header into a fresh hashIndex, mapping each section key to its absolute
     * byte offset. Returns false when the path is not a readable file or any read fails; a failure
     * part way keeps the keys read so far.
     */
    public boolean loadHashIndex(String filename)
    {
        hashIndex = new Hashtable();
        FileConnection conn = null;
        DataInputStream in = null;
        try
        {
            conn = (FileConnection) Connector.open(filename);
            // hashIndex was replaced above, so a rejected path leaves it empty.
            if (conn.isDirectory() || !conn.canRead() || !conn.exists())
                return false;

            in = conn.openDataInputStream();
            // Base offset first, then (id, offset) pairs terminated by id -1
            int startsize = in.readInt();
            // Values are big-endian ints. With base 1000, the pair (122902, 500) stores key "ct2"
            // with offset 1500.
            for (int idSize = in.readInt(); idSize != -1; idSize = in.readInt())
            {
                int dataSize = in.readInt();
                hashIndex.put(indexKey(idSize), new Integer(dataSize + startsize));
            }
            in.close();
            conn.close();
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        finally
        {
            // On success the explicit closes above already ran; closeFile tolerates the second
            // close.
            closeFile(in, conn);
        }
    }

    /**
     * Closes the stream and then the connection, also after a failure left them open. A null or
     * already closed one is passed over.
     */
    static void closeFile(InputStream in, FileConnection conn)
    {
        try
        {
            in.close();
        }
        catch (Exception e)
        {
        }
        try
        {
            conn.close();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Maps 0 to 9 to '0' to '9' and 10 upward to 'a' onward, so 12 gives 'c' and 29 gives 't';
     * negative values give '@'.
     */
    public static char digitChar(int value)
    {
        char c = (char) value;
        char result;
        if (value >= 0 && value <= 9)
            result = (char) (c + 48);
        else if (value >= 10)
            result = (char) (c + 97 - 10);
        else
            result = '@';
        return result;
    }

    /**
     * Splits counts into groups from the top (millions, ten-thousands, hundreds, units) and turns
     * each with digitChar: 122902 is groups 12, 29 and 2, giving "ct2". Every zero group is left
     * out except the last.
     */
    public static String indexKey(int counts)
    {
        String key = "";
        int fdigit = counts / 1000000;
        int rest = counts - fdigit * 1000000;
        if (fdigit > 0)
            key += digitChar(fdigit);
        int sdigit = rest / 10000;
        rest -= sdigit * 10000;
        if (sdigit > 0)
            key += digitChar(sdigit);
        int tdigit = rest / 100;
        rest -= tdigit * 100;
        if (tdigit > 0)
            key += digitChar(tdigit);
        int ldigit = rest;
        if (ldigit >= 0)
            key += digitChar(ldigit);
        return key;
    }

    /**
     * Returns a new array of the rows up to the first null row, bubble-sorted by headword (column
     * 5) ignoring case; rows share their StringBuffers with the input. A null input gives an empty
     * array, not null. 100 rows need 4950 comparisons.
     */
    public StringBuffer[][] sortRecords(StringBuffer records[][])
    {
        int count = 0;
        try
        {
            // The count stops at the first null row, or at the end of the array, where the index
            // exception ends the loop.
            while (records[count] != null)
                count++;
        }
        catch (Exception e)
        {
        }

        StringBuffer newrecords[][] = new StringBuffer[count][6];
        for (int j = 0; j < count; j++)
            for (int jj = 0; jj < 6; jj++)
                newrecords[j][jj] = records[j][jj];
        StringBuffer temp[] = new StringBuffer[6];
        for (int i = 0; i < count - 1; i++)
        {
            for (int q = 0; q < count - 1 - i; q++)
            {
                String key1 = new String(newrecords[q + 1][5]);
                String key2 = new String(newrecords[q][5]);

                // Swaps only on a strict less-than, so equal headwords keep their order.
                if (key1.toLowerCase().compareTo(key2.toLowerCase()) < 0)
                {
                    temp[5] = newrecords[q + 1][5];
                    temp[4] = newrecords[q + 1][4];
                    temp[3] = newrecords[q + 1][3];
                    temp[2] = newrecords[q + 1][2];
                    temp[1] = newrecords[q + 1][1];
                    temp[0] = newrecords[q + 1][0];

                    newrecords[q + 1][5] = newrecords[q][5];
                    newrecords[q + 1][4] = newrecords[q][4];
                    newrecords[q + 1][3] = newrecords[q][3];
                    newrecords[q + 1][2] = newrecords[q][2];
                    newrecords[q + 1][1] = newrecords[q][1];
                    newrecords[q + 1][0] = newrecords[q][0];

                    newrecords[q][5] = temp[5];
                    newrecords[q][4] = temp[4];
                    newrecords[q][3] = temp[3];
                    newrecords[q][2] = temp[2];
                    newrecords[q][1] = temp[1];
                    newrecords[q][0] = temp[0];
                }
            }
        }

        return newrecords;
    }

    /**
     * When autoSpeak is on, a true value makes loopThread speak the entry at once.
     */
    public void setVoiceAvailable(boolean available)
    {
        voiceAvailable = available;
        if (voiceAvailable && autoSpeak)
            loopThread.speakEntry();
    }

    /**
     * Stores five letters in order: sound, font size, bookmark sort, history sort and auto-speak.
     * 'a' means on (or size 0), 'b' off (or size 1), 'c' size 2; the initial field values store
     * "abaab".
     */
    public void saveSettings()
    {
        int temp = soundOn ? 97 : 98;

        int temp1;
        if (fontSizeLevel == 0)
            temp1 = 97;
        else if (fontSizeLevel == 1)
            temp1 = 98;
        else
            temp1 = 99;
        int temp2 = bookmarkSortByTime ? 97 : 98;
        int temp3 = historySortByTime ? 97 : 98;
        int temp4 = autoSpeak ? 97 : 98;
        String temp5 = "";
        temp5 += (char) temp;
        temp5 += (char) temp1;
        temp5 += (char) temp2;
        temp5 += (char) temp3;
        temp5 += (char) temp4;
        try
        {
            writeSetting("SET", 1, temp5);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Reverses saveSettings: any letter other than 'a' reads as off, and a font letter other than
     * 'a' or 'b' reads as size 2. A null result or a failed read leaves the current values.
     */
    public void loadSettings()
    {
        String getdata;
        try
        {
            getdata = readSetting("SET", 1);
        }
        catch (Exception e)
        {
            getdata = "";
        }

        if (getdata == null)
            getdata = "";
        if (getdata != "")
        {
            if (getdata.charAt(0) == 'a')
                soundOn = true;
            else
                soundOn = false;

            if (getdata.charAt(1) == 'a')
                fontSizeLevel = 0;
            else if (getdata.charAt(1) == 'b')
                fontSizeLevel = 1;
            else
                fontSizeLevel = 2;

            if (getdata.charAt(2) == 'a')
                bookmarkSortByTime = true;
            else
                bookmarkSortByTime = false;

            if (getdata.charAt(3) == 'a')
                historySortByTime = true;
            else
                historySortByTime = false;

            if (getdata.charAt(4) == 'a')
                autoSpeak = true;
            else
                autoSpeak = false;
        }
    }

    /**
     * Only the first two calls ever return true: a missing record (null, or a failed read) is
     * written as "1", a stored "1" becomes "2", and any other stored value returns false.
     */
    public boolean isFirstRun()
    {
        String getdata;
        try
        {
            getdata = readSetting("FIRST", 1);
        }
        catch (Exception e)
        {
            getdata = "";
        }

        if (getdata == null)
            getdata = "";

        if (getdata == "")
        {
            try
            {
                writeSetting("FIRST", 1, "1");
            }
            catch (Exception e)
            {
            }

            return true;
        }

        System.out.println(new StringBuffer().append("SET=").append(getdata).toString());
        if (getdata.compareTo("1") == 0)
        {
            try
            {
                writeSetting("FIRST", 1, "2");
            }
            catch (Exception e)
            {
            }
            return true;
        }
        return false;
    }

    /**
     * Builds the candidate voice file paths and tries loadHashIndex on each in order until one
     * succeeds. voiceFilePath ends as the successful path, or the last one tried when none works;
     * with voiceDisabled no path is tried and voiceFilePath stays unchanged.
     */
    public void locateDataFile()
    {
        if (useRootFolder)
        {
            voiceFileCount = 2;
            voiceFilePaths = new String[voiceFileCount];
            voiceFilePaths[0] = "file:///root1/data.cmb";
            voiceFilePaths[1] = "file:///root1/data.cmt";
        }
        else
        {
            voiceFileCount = 3;
            voiceFilePaths = new String[voiceFileCount];
            voiceFilePaths[0] = "file:///e:/MSSEMC/Media files/other/data.cmb";
            voiceFilePaths[1] = "file:///e:/Other/data.cmb";
            voiceFilePaths[2] = "file:///c:/Other/data.cmb";
        }

        long startTime = System.currentTimeMillis();
        int mark = 1;
        int count = 0;

        if (voiceDisabled)
        {
            voiceFileFound = false;
        }
        else
            while (mark != 0)
            {
                // Each attempt replaces hashIndex, so only the last file tried contributes keys.
                voiceFileFound = loadHashIndex(voiceFilePaths[count]);
                if (voiceFileFound)
                    mark = 0;
                else if (count >= (voiceFileCount - 1))
                    mark = 0;

                voiceFilePath = voiceFilePaths[count];
                count++;
            }

        long endTime = System.currentTimeMillis();
        // Time taken by the search loop, in milliseconds.
        statusMessage = new StringBuffer().append("gen hash:").append(endTime - startTime).append("ms").toString();
    }
}
