/*
 * Runs Db on the emulated phone's record store, so each test calls Phone.start first; after its
 * first call that returns at once. Each test uses a store name of its own and clears it before
 * closing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Db's records in RMS: add, get, clear, and getArray's split. */
public class DbTest {

    @Test
    public void addGetAndClear() throws Exception {
        Phone.start();
        Db db = new Db("twhii_test");
        db.add("first");
        db.add("second");
        String[] records = db.get();
        // Sorted first, so the check does not depend on the order get returns records in.
        java.util.Arrays.sort(records);
        assertArrayEquals(new String[] {"first", "second"}, records);
        assertTrue(db.clear());
        assertEquals(0, db.get().length);
        db.close();
    }

    @Test
    public void getArraySplitsAtTheFirstAndLastColon() throws Exception {
        Phone.start();
        Db db = new Db("twhii_split");
        // An empty store gives two nulls, not an empty array.
        assertArrayEquals(new String[] {null, null}, db.getArray());
        db.add("a:b:c:d");
        assertArrayEquals(new String[] {"a", "b:c", "d"}, db.getArray());
        db.clear();
        db.close();
    }
}
