import javax.microedition.rms.RecordStore;

/**
 * One RMS record store, opened for each read or write.
 */
public class SaveStore {
    private String name;

    public SaveStore(String name) {
        this.name = name;
    }

    /**
     * Returns the record's bytes, or null when the record is absent.
     */
    public byte[] read(int id) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            return store.getRecord(id);
        } catch (Exception e) {
            return null;
        } finally {
            close(store);
        }
    }

    /**
     * Replaces the record, or adds it when the store has fewer records than id.
     */
    public void write(int id, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() < id) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(id, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            close(store);
        }
    }

    private void close(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
