/*
 * Keeps the app's serial, timestamp and version as text in one record store, under record IDs 1, 2
 * and 3. The constructor opens the store, reads the three records, seeds them when the store is
 * new, then rewrites the version if it differs. Every store error is swallowed, which leaves the
 * affected fields unset.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

import minibus_se.miniBusMIDlet;

public final class RecordManager {
  public RecordStore store;
  private String serial, timestamp, version;

  public RecordManager(miniBusMIDlet midlet) {
    openStore();
    loadRecords();
    initRecords();
    saveVersion("1.50");
  }

  private void openStore() {
    // Creates the store if it is missing, lets other suites access it and marks it writable; on
    // failure the store field stays null.
    try {
    	// open database
    	store = RecordStore.openRecordStore("miniBus_db", true, RecordStore.AUTHMODE_ANY, true);
    } catch (Exception exception) {}
  }

  private void loadRecords() {
    try {
      // load serial in Database
      byte[] buffer;
      buffer = store.getRecord(1);
      serial = new String(buffer);
    } catch (Exception resx) {}

    try {
      // load timestamp
      byte[] buffer;
      buffer = store.getRecord(2);
      timestamp = new String(buffer);
    } catch (Exception resx) {}

    try {
      // load version
      byte[] buffer;
      buffer = store.getRecord(3);
      version = new String(buffer);
    } catch (Exception resx) {}
  }

  private void initRecords() {
    // Both fields are null when records 1 and 2 could not be read, as in a new store, where the
    // three adds below receive IDs 1, 2 and 3 in that order.
    if ((serial == null) && (timestamp == null)) {
      try {
        // save serial in Database
    	serial = "0000000000000000";
        store.addRecord(serial.getBytes(), 0, serial.getBytes().length);
        // save timestamp in Database
        // Retrieve the time in ms when the RecordStore was last
        // modified
        timestamp = String.valueOf(store.getLastModified()/1000000);
        store.addRecord(timestamp.getBytes(), 0, timestamp.getBytes().length);
        // save version in Database
        version = "1.50";
        store.addRecord(version.getBytes(), 0, version.getBytes().length);
      } catch (Exception ex) {}
    }
  }

  private void saveVersion(String newVersion) {
    if (!newVersion.equals(version)) {
      try {
        // save version in Database
        store.setRecord(3, newVersion.getBytes(), 0, newVersion.getBytes().length);
      } catch (Exception e) {}
    }
  }
  public final void saveSerial(String newData){
	    try {
	        // save serial in Database
	        store.setRecord(1, newData.getBytes(), 0, newData.getBytes().length);
	      } catch (Exception e) {}
  }
  /**
   * Compares the serial held in memory, not the stored record, against the placeholder written by
   * initRecords.
   */
  public final boolean isActivated(){
	  boolean result = false;
	  if (!serial.equals("0000000000000000")) result = true;
	  return result;
  }
  public final void closeStore() {
    // close database
    try {
      store.closeRecordStore();
    } catch (Exception ex1) {}
  }
}
