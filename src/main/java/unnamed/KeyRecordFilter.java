package unnamed;

import javax.microedition.rms.RecordFilter;

public class KeyRecordFilter implements RecordFilter {

    public KeyRecordFilter() {
    }

    /**
     * Every record needs the flag byte; an empty record throws here.
     */
    public boolean matches(byte[] rec) {
        // value type is saved in the last byte, 0: key, 1: value; only key records match
        if (rec[rec.length - 1] == 0) {
            return true;
        } else {
            return false;
        }
    }
}
