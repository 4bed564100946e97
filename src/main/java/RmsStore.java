/*
 * Reads from a named MIDP record store, opening it with create set to true on every call and
 * closing it again, so no handle stays open between calls.
 */
import javax.microedition.rms.RecordStore;

public final class RmsStore {
    RecordStore store;
    String name;

    public RmsStore(String name) {
        this.name = name;
    }

    /**
     * On failure it prints a message and returns num, which is 0 if the open or count failed and
     * the real count if only the close failed.
     */
    public final int getRecordCount() {
        int num = 0;
        try {
            this.store = RecordStore.openRecordStore(this.name, true);
            num = this.store.getNumRecords();
            this.store.closeRecordStore();
            return num;
        } catch (Exception e) {
            System.out.println("totalNumRMS ERROR");
            e.printStackTrace();
            return num;
        }
    }

    public final byte[] readRecord(int id) {
        try {
            // id is an RMS record id, which starts at 1; any failure returns null.
            this.store = RecordStore.openRecordStore(this.name, true);
            byte[] buffer = this.store.getRecord(id);
            this.store.closeRecordStore();
            return buffer;
        } catch (Exception e) {
            System.out.println("readRMS ERROR");
            e.printStackTrace();
            // The close is tried on its own with errors ignored, since this.store may still hold
            // an earlier store if the open failed.
            try {
                this.store.closeRecordStore();
            } catch (Exception closed) {
            }
            return null;
        }
    }
}
