import java.util.Vector;

/**
 * Table of dictionary entries. The words are kept in a Vector and the other fields in parallel
 * arrays indexed by entry number, with a fixed size of 500.
 */
public class WordIndex   {
  
    public int cursor;
    public short count;
    public short flags;
    final int maxEntries;
    final int alphabetSize;
    final int capacity;
    public Vector words;
    public int[] positions;
    public int[] sizes;
    public short[] ranks;
    public short[] freqs;
    public StringBuffer[] translations;
    
    public StringBuffer[] getTranslations() {
        return this.translations;
    }
    
    public WordIndex(final char partition) {
        this.cursor = 0;
        this.count = 0;
        this.flags = 0;
        this.maxEntries = 1000;
        this.alphabetSize = 29;
        this.capacity = 500;
        this.words = new Vector();
        this.positions = new int[this.capacity];
        this.sizes = new int[this.capacity];
        this.ranks = new short[this.capacity];
        this.freqs = new short[this.capacity];
        this.translations = new StringBuffer[this.capacity];
    }
   
    public int size() {
        return this.count;
    }
    
    /**
     * Writes at position count. On the 501st call the array store throws, and a non-numeric rank
     * or freq throws too; the word is added to words only after these. posOffset is not stored.
     */
    public void addEntry(final String word, final int posOffset, final int pos, final int size, final String rank, final String freq, final String translation) {
        this.positions[this.count] = pos;
        this.sizes[this.count] = size;
        this.ranks[this.count] = Short.parseShort(rank);
        this.freqs[this.count] = Short.parseShort(freq);
        this.translations[this.count] = new StringBuffer(translation);
        this.words.addElement(word);
        ++this.count;
    }
    
    public boolean isValid(final String word) {
        return true;
    }
}
