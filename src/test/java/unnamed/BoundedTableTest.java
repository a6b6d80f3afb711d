/*
 * Checks that BoundedTable keeps at most maxSize entries, keeps the first value when a key is
 * added again, and drops the oldest key when full.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The text cache that MainApp.getText fills: bounded, oldest text out first. */
public class BoundedTableTest {
    @Test
    public void evictsOldestKeyOnceFull() {
        BoundedTable table = new BoundedTable();
        table.maxSize = 2;
        table.addBounded("1", "a");
        table.addBounded("2", "b");
        // A repeated key keeps "a" and takes no new slot.
        table.addBounded("1", "again");
        assertEquals("a", table.get("1"));
        // A third distinct key overflows the limit of 2, so the oldest key "1" goes.
        table.addBounded("3", "c");
        assertFalse(table.containsKey("1"));
        assertEquals(2, table.size());
        assertEquals("2", table.keys().nextElement());
    }
}
