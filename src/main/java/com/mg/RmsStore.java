package com.mg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import javax.microedition.rms.RecordStore;

/**
 * Every operation opens and closes the named record store itself. The store field only holds the
 * most recently opened handle, or null after a failed open.
 */
public class RmsStore {
    RecordStore store;

    public RmsStore() {
        this.store = null;
    }

    /**
     * Opens with create enabled and closes at once, so this also returns true when the store
     * already existed.
     */
    public boolean createStore(final String storeName) {
        try {
            (this.store = RecordStore.openRecordStore(storeName, true)).closeRecordStore();
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Opening without create throws when the store is missing, which is reported as false.
     */
    public boolean storeExists(final String storeName) {
        try {
            (this.store = RecordStore.openRecordStore(storeName, false)).closeRecordStore();
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * A charset of 1 encodes as UTF-8 and any other value encodes as Big5. Returns the new record
     * ID, or -1 on any failure. A missing store counts as a failure, since it is opened without
     * create.
     */
    public int writeRecord(final String storeName, final String data, final int charset) {
        int index = -1;
        ByteArrayOutputStream os = null;
        OutputStreamWriter writer = null;
        this.store = null;
        try {
            this.store = RecordStore.openRecordStore(storeName, false);
            byte[] b = null;
            if (charset == 1) {
                b = data.getBytes("UTF-8");
            }
            else {
                os = new ByteArrayOutputStream();
                (writer = new OutputStreamWriter(os, "Big5")).write(data);
                writer.flush();
                b = os.toByteArray();
            }
            index = this.store.addRecord(b, 0, b.length);
            this.store.closeRecordStore();
        }
        catch (Exception ex) {
            index = -1;
            // A failure after the open still closes the store.
            try {
                this.store.closeRecordStore();
            }
            catch (Exception ex2) {}
        }
        if (writer != null) {
            try {
                writer.close();
            }
            catch (Exception ex2) {}
        }
        if (os != null) {
            try {
                os.close();
            }
            catch (Exception ex2) {}
        }
        return index;
    }

    /**
     * Replaces the record at index using the same charset rule as writeRecord. Returns false on
     * any failure, including an unknown record ID.
     */
    public boolean updateRecord(final String storeName, final String data, final int index, final int charset) {
        boolean success = false;
        byte[] b = null;
        ByteArrayOutputStream os = null;
        OutputStreamWriter writer = null;
        this.store = null;
        try {
            this.store = RecordStore.openRecordStore(storeName, false);
            if (charset == 1) {
                b = data.getBytes("UTF-8");
            }
            else {
                os = new ByteArrayOutputStream();
                (writer = new OutputStreamWriter(os, "Big5")).write(data);
                writer.flush();
                b = os.toByteArray();
            }
            this.store.setRecord(index, b, 0, b.length);
            this.store.closeRecordStore();
            success = true;
        }
        catch (Exception ex) {
            // A failure after the open still closes the store.
            try {
                this.store.closeRecordStore();
            }
            catch (Exception ex2) {}
        }
        if (writer != null) {
            try {
                writer.close();
            }
            catch (Exception ex2) {}
        }
        if (os != null) {
            try {
                os.close();
            }
            catch (Exception ex2) {}
        }
        return success;
    }

    /**
     * The charset must match the one used when the record was written, or the text decodes
     * wrongly. Returns an empty string on any failure.
     */
    public String readRecord(final String storeName, final int index, final int charset) {
        String data = "";
        int readSize = 0;
        int len = 0;
        byte[] b = null;
        InputStreamReader reader = null;
        ByteArrayInputStream is = null;
        char[] temp = null;
        this.store = null;
        try {
            this.store = RecordStore.openRecordStore(storeName, false);
            b = new byte[this.store.getRecordSize(index)];
            // Big5 takes at least one byte a character; the spare one lets read report the end.
            temp = new char[b.length + 1];
            this.store.getRecord(index, b, 0);
            if (charset == 1) {
                data = new String(b, "UTF-8");
            }
            else {
                is = new ByteArrayInputStream(b);
                reader = new InputStreamReader(is, "Big5");
                // Reads until end of stream, accumulating into temp at offset readSize.
                while ((len = reader.read(temp, readSize, temp.length - readSize)) != -1) {
                    readSize += len;
                }
                data = String.valueOf(temp, 0, readSize);
                reader.close();
                is.close();
                is = null;
                reader = null;
            }
            this.store.closeRecordStore();
        }
        catch (Exception ex) {
            data = "";
            // A failure after the open still closes the store.
            try {
                this.store.closeRecordStore();
            }
            catch (Exception ex2) {}
        }
        // These only close streams left open by an exception. The success path closes and nulls
        // them above.
        if (is != null) {
            try {
                is.close();
            }
            catch (Exception ex) {}
        }
        if (reader != null) {
            try {
                reader.close();
            }
            catch (Exception ex) {}
        }
        return data;
    }
}
