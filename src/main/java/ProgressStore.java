/*
 * Keeps one byte of progress in record 1 of a named record store. The constructor opens or creates
 * the store and loads the byte, adding the record with value 0 when the store is empty. isUnlocked
 * reports any nonzero level, and setLevel writes the byte back at once.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ProgressStore {
	private int level;
	private RecordStore store = null;

	public ProgressStore(String recordStore) {
		try {
			store = RecordStore.openRecordStore(recordStore, true);
		} catch(Exception e) {
			// some error occurs
		}
		level = 0;
		try {
			load();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void setLevel(int level) {
		this.level = level;
		save();
	}

	public final boolean isUnlocked() {
		if (level == 0) {
			return false;
		} else {
			return true;
		}
	}

	private boolean load() throws Exception {
		byte[] data = null;
		
		if (store.getNumRecords() == 0) {
			byte[] dd = new byte[1];
			dd[0] = (byte) level;
			store.addRecord(dd, 0, dd.length);
		} else {
			data = store.getRecord(1);
			level = data != null ? data[0] : 0;
		}
		return true;
	}

	private void save() {
		if (store == null) {
			return;
		}
		byte[] dd = new byte[1];
		dd[0] = (byte) level;
		try {
			// setRecord needs record 1 to exist, which load adds on the first open.
			store.setRecord(1, dd, 0, dd.length);
		} catch (RecordStoreException e) {
		}
	}

}
