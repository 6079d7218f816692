import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Fixed-layout storage across seven record stores named "0" to "6". Store id has recordCounts[id]
 * slots; slot n is record n+1 and holds recordSizes[id] bytes, split into fields at slotOffsets
 * with lengths slotLengths.
 */
public final class RecordStorage implements Constants {

	// method to write byte array record on input data
	public static final void writeBytes(int id, int slot, int field, byte[] data) {
		// All errors are ignored. data must hold at least the field length in bytes.
		RecordStore store = null;
		try {
			// open record store
			store = RecordStore.openRecordStore(Integer
					.toString(id), false);

			// read record
			byte[] storage = store.getRecord(slot + 1);
			// add data to record byte array
			System.arraycopy(data, 0, storage, slotOffsets[id][field],
					slotLengths[id][field]);

			// update record data in record store and close it.
			store.setRecord(slot + 1, storage, 0, storage.length);
		} catch (Exception e) {
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}

	}

	// method to write int record on input data
	public static final void writeInt(int id, int slot, int field, int data) {
		// Big-endian, keeping only the low bytes that fit. 0x01020304 stores 04 in a 1-byte field
		// and 01 02 03 04 in a 4-byte field.
		byte[] data2 = new byte[slotLengths[id][field]];
		int shift = data2.length - 1;

		while (true) {
			if (shift < 0) {
				writeBytes(id, slot, field, data2);
				break;
			}

			data2[data2.length - 1 - shift] = (byte) (data >>> 8 * shift);
			--shift;
		}
	}

	// method to return the data of a field in record slot of store id
	public static final byte[] readBytes(int id, int slot, int field) {
		// generate new byte array of specified length
		byte[] result = new byte[slotLengths[id][field]];
		// If anything fails, a zero-filled array of the field length is returned.
		RecordStore store = null;

		try {
			// open record store
			store = RecordStore.openRecordStore(Integer.toString(id), false);

			// read the record
			byte[] storage = store.getRecord(slot + 1);

			// copy data
			System.arraycopy(storage, slotOffsets[id][field], result, 0, result.length);
		} catch (Exception e) {
		} finally {
			// close store
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}

		return result;
	}

	public static final int readInt(int id, int slot, int field) {
		// Reads unsigned big-endian: a 1-byte 0xFF gives 255, while a 4-byte field can come back
		// negative.
		byte[] data = readBytes(id, slot, field);
		int value = 0;

		for (int i = data.length - 1; i >= 0; --i) {
			value |= (255 & data[i]) << 8 * (data.length - 1 - i);
		}

		return value;
	}

	public static final boolean readFlag(int id, int slot, int field) {
		if (readInt(id, slot, field) == 1) {
			return true;
		} else {
			return false;
		}
	}

	public static final void resetRecordStore(int storeId) {
		// Zero-fills every slot with setRecord, so the records must already exist.
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(Integer
					.toString(storeId), false);

			for (int id = 0; id < recordCounts[storeId]; ++id) {
				int length = recordSizes[storeId];
				// generate new byte array
				byte[] data = new byte[length];
				// write new byte array to record id
				store.setRecord(id + 1, data, 0, data.length);
			}
		} catch (RecordStoreException e) {
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}

	}

	// method to create record stores
	public static final boolean createRecordStores() {

		// if the game's stores are not there yet (the suite's other MIDlets keep stores of their own)
		String[] names = RecordStore.listRecordStores();
		boolean exists = false;
		for (int i = 0; names != null && i < names.length; i++) {
			exists = exists || names[i].equals("0");
		}
		if (!exists) {
			// try to create the stores with empty records
			try {
				// Runs only when store "0" is not listed. Every slot is created zero-filled.
				for (int id = 0; id < 7; ++id) {
					// create record store, and open record store
					RecordStore store = RecordStore.openRecordStore(Integer
							.toString(id), true);

					// go through records in record store
					for (int recordId = 0; recordId < recordCounts[id]; ++recordId) {
						int size = recordSizes[id];
						// generate new byte array
						byte[] data = new byte[size];
						// create new record data
						store.addRecord(data, 0, data.length);
					}
					// close store
					store.closeRecordStore();
				}
			} catch (RecordStoreException e) {
			}

			// True means the game's stores did not exist before this call, whatever the loop did.
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The file holds an int count, then that many UTF strings. The fixed indices below must match
	 * its layout.
	 */
	public static final int loadStrings(DataInputStream fileStream)
			throws Exception {
		// Get number of strings
		strings = new String[fileStream.readInt()];

		// Load strings and sections
		for (int index = 0; index < strings.length; ++index) {
			strings[index] = fileStream.readUTF();
		}

		// Sort into relevant sections
		int i = 0;
		for (int j = 0; j < GameMidlet.menuCount; ++j) {
			// String 3 is skipped: menu entries 0-2 come from strings 0-2 and entries 3-7 from
			// strings 4-8.
			if (j == 3) {
				i = 1;
			}
			menuStrings[j] = strings[j + i];
		}

		for (i = 0; i < 3; ++i) {
			promptStrings[i] = strings[9 + i];
		}

		for (i = 0; i < 3; ++i) {
			titleStrings[i] = strings[38 + i];
		}

		for (i = 0; i < 3; ++i) {
			buttonStrings[i] = strings[41 + i];
		}

		for (i = 0; i < 12; ++i) {
			hudStrings[i] = strings[16 + i];
		}

		for (i = 0; i < 10; ++i) {
			helpStrings[i] = strings[28 + i];
		}

		for (i = 0; i < 2; ++i) {
			resultStrings[i] = strings[12 + i];
		}

		for (i = 0; i < 2; ++i) {
			labelStrings[i] = strings[14 + i];
		}

		// return number of strings
		return strings.length;
	}

	public static final String getString(int index) {
		// An index past the end returns placeholder text instead of throwing; a negative index
		// still throws.
		return index < strings.length ? strings[index] : "No text: " + index;
	}

	public static final String formatString(int index, String[] value) {
		String string = new String(getString(index));
		// Each value replaces the next remaining "%U". Extra values go unused, and extra tokens
		// stay in the text.
		for (int currentValue = 0; currentValue < value.length; ++currentValue) {
			string = replaceFirst(string, "%U", value[currentValue]);
		}
		return string;
	}

	public static final String getFormattedString(int index, String value) {
		return formatString(index, new String[] { value });
	}

	public static final String replaceFirst(String text, String token,
			String replacement) {
		String result = null;
		int index = 0;
		if ((index = text.indexOf(token)) != -1) {
			result = new StringBuffer().append(text.substring(0, index)).append(
					replacement).append(
					text.substring(index + token.length())).toString();
		} else {
			result = text;
		}
		return result;
	}

	public static final byte[] slotSizes = new byte[7];

	public static final byte[][] slotLengths = new byte[7][];

	public static final byte[] recordCounts;
	static {
		recordCounts = new byte[7];
	}

	public static final byte[] recordSizes = new byte[7];

	public static final byte[][] slotOffsets = new byte[7][];

	public static String[] strings;

	public static String[] menuStrings;

	public static String[] promptStrings;

	public static String[] titleStrings;

	public static String[] buttonStrings;

	public static String[] hudStrings;

	public static String[] helpStrings;

	public static String[] resultStrings;

	public static String[] labelStrings;
	static {
		recordCounts[0] = (byte) 1;
		slotSizes[0] = (byte) 2;
		slotLengths[0] = new byte[2];
		slotLengths[0][0] = (byte) 1;
		slotLengths[0][1] = (byte) 1;

		recordCounts[1] = (byte) 3;
		slotSizes[1] = (byte) 4;
		slotLengths[1] = new byte[4];
		slotLengths[1][0] = (byte) 1;
		slotLengths[1][1] = (byte) 4;
		slotLengths[1][2] = (byte) 4;
		slotLengths[1][3] = (byte) 1;

		recordCounts[2] = (byte) 1;
		slotSizes[2] = (byte) 5;
		slotLengths[2] = new byte[5];
		slotLengths[2][0] = (byte) 2;
		slotLengths[2][1] = (byte) 1;
		slotLengths[2][2] = (byte) 4;
		slotLengths[2][3] = (byte) 1;
		slotLengths[2][4] = (byte) 1;

		recordCounts[3] = (byte) 8;
		slotSizes[3] = (byte) 2;
		slotLengths[3] = new byte[2];
		slotLengths[3][0] = (byte) 10;
		slotLengths[3][1] = (byte) 4;

		recordCounts[4] = (byte) 8;
		slotSizes[4] = (byte) 2;
		slotLengths[4] = new byte[2];
		slotLengths[4][0] = (byte) 10;
		slotLengths[4][1] = (byte) 4;

		recordCounts[5] = (byte) 12;
		slotSizes[5] = (byte) 1;
		slotLengths[5] = new byte[1];
		slotLengths[5][0] = (byte) 1;

		recordCounts[6] = (byte) 1;
		slotSizes[6] = (byte) 1;
		slotLengths[6] = new byte[1];
		slotLengths[6][0] = (byte) 10;

		// compute field offsets and total record size of each store
		for (int storeId = 0; storeId < 7; ++storeId) {
			// Offsets are running sums of field lengths: store 1, with lengths 1, 4, 4, 1, gets
			// offsets 0, 1, 5, 9 and size 10. The assignment after the inner loop also covers
			// single-field stores, where that loop never runs.
			slotOffsets[storeId] = new byte[slotSizes[storeId]];
			for (int field = 1; field < slotSizes[storeId]; ++field) {
				slotOffsets[storeId][field] = (byte) (slotOffsets[storeId][field - 1] + slotLengths[storeId][field - 1]);
				if (field == slotSizes[storeId] - 1) {
					recordSizes[storeId] = (byte) (slotOffsets[storeId][field] + slotLengths[storeId][field]);
				}
			}
			recordSizes[storeId] = (byte) (slotOffsets[storeId][slotSizes[storeId] - 1] + slotLengths[storeId][slotSizes[storeId] - 1]);
		}

		menuStrings = new String[GameMidlet.menuCount];

		promptStrings = new String[3];

		titleStrings = new String[3];

		buttonStrings = new String[3];

		hudStrings = new String[12];

		helpStrings = new String[10];

		resultStrings = new String[2];

		labelStrings = new String[2];

	}

}
