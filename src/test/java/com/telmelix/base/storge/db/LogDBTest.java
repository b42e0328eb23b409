/*
 * Checks LogDB, which holds new entries in a memory buffer until flushCaches writes them to
 * SQLite. Its getPage reads newest first across both the buffer and the table. The tests mix
 * logging with flushes, so a page must join buffered and stored rows. They also cover sub-logs,
 * deletion by date, ids after a reopen, and the oldest rows being dropped past a row cap. Each
 * LogDB is built over a fresh temp file and closed at the end.
 */
package com.telmelix.base.storge.db;

import com.telmelix.TestSys;
import com.telmelix.base.core.ILog;
import com.telmelix.base.storge.SqliteStorge;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class LogDBTest {

    /**
     * Reduces a page to its messages so its order can be compared as a plain list.
     */
    static List<String> messages(List<LogDB.LogRecord> records) {
        return records.stream().map(LogDB.LogRecord::getMessage).collect(Collectors.toList());
    }

    /** Stored rows are ordered by createTime, so each entry gets its own millisecond. */
    static void nextMillis() {
        long now = System.currentTimeMillis();
        // Spins rather than sleeps, so it waits at most until the clock ticks once.
        TestSys.spinUntil(() -> System.currentTimeMillis() != now);
    }

    @Test
    void logsLevelsSubLogsAndPagesNewestFirst(@TempDir File dir) {
        LogDB db = LogDB.build(new SqliteStorge(new File(dir, "log.db"), ""));
        ILog log = db.getILog();
        log.v("T", "v");
        nextMillis();
        log.d("T", "d");
        nextMillis();
        log.i("T", "i");
        // Flushing here leaves v, d and i in the table while w, e, parent and child stay buffered,
        // so the page below must join both sources.
        db.flushCaches();
        nextMillis();
        log.w("T", "w");
        log.e("T", "e", new IllegalStateException("broken"));
        ILog sub = log.newSubLog("T", "parent");
        sub.i("T", "child");

        List<LogDB.LogRecord> page = db.getPage(null, 0, 10);
        assertEquals(List.of("child", "parent", "e", "w", "i", "d", "v"), messages(page));
        // The three oldest entries, i, d and v, must carry the levels 0, 100 and 1000; sorting
        // keeps the check from tying each level to one method.
        assertEquals(List.of(0, 100, 1000), page.subList(4, 7).stream().map(LogDB.LogRecord::getLevel)
                .sorted().collect(Collectors.toList()));
        LogDB.LogRecord parent = page.get(1);
        assertTrue(parent.isHasSubLog());
        // A top-level entry has pId -1, while the child points at the parent's id and sits one
        // level deeper.
        assertEquals(-1, parent.getpId());
        // The detail text of an error entry carries the exception's class name and message.
        assertTrue(page.get(2).getDetailMessage().contains("IllegalStateException: broken"));
        assertEquals(parent.getId(), page.get(0).getpId());
        assertEquals(1, page.get(0).getDeep());
        // Passing a parent id limits the page to that parent's sub-logs; this holds both before
        // and after the flush below.
        assertEquals(List.of("child"), messages(db.getPage(parent.getId(), 0, 10)));

        db.flushCaches();
        assertEquals(List.of("child"), messages(db.getPage(parent.getId(), 0, 10)));
        // After the second flush all seven entries come back from one page.
        assertEquals(7, db.getPage(null, 0, 100).size());
        db.close();
    }

    @Test
    void pageOffsetSkipsBufferThenDatabase(@TempDir File dir) {
        LogDB db = LogDB.build(new SqliteStorge(new File(dir, "log.db"), ""));
        // Entries 1, 2 and 3 are flushed one at a time, while 4 and 5 stay in the buffer.
        for (String m : new String[]{"1", "2", "3"}) {
            db.getILog().i("T", m);
            db.flushCaches();
            nextMillis();
        }
        db.getILog().i("T", "4");
        db.getILog().i("T", "5");
        // offset 3: both buffered entries are skipped and the database is read from offset 1
        assertEquals(List.of("2", "1"), messages(db.getPage(null, 3, 3)));
        assertEquals(List.of("5", "4", "3"), messages(db.getPage(null, 0, 3)));
        // Offset 1 with limit 2 skips "5" in the buffer, takes "4" from the buffer, then "3" from
        // the table.
        assertEquals(List.of("4", "3"), messages(db.getPage(null, 1, 2)));
        db.close();
    }

    @Test
    void deleteByDateAndDeleteAll(@TempDir File dir) {
        LogDB db = LogDB.build(new SqliteStorge(new File(dir, "log.db"), ""));
        db.getILog().i("T", "old");
        db.flushCaches();
        nextMillis();
        Date cut = new Date(System.currentTimeMillis());
        db.getILog().i("T", "new");
        // A null cut-off date is rejected with an exception rather than treated as "delete all".
        assertThrows(RuntimeException.class, () -> db.delete(null));
        // "old" was logged before the cut-off and "new" after it, so only "old" is removed.
        db.delete(cut);
        assertEquals(List.of("new"), messages(db.getPage(null, 0, 10)));
        db.deleteAll();
        assertTrue(db.getPage(null, 0, 10).isEmpty());
        db.close();
    }

    @Test
    void idsGoOnAfterReopenAndOldestAreDroppedPastCap(@TempDir File dir) throws Exception {
        SqliteStorge storge = new SqliteStorge(new File(dir, "log.db"), "");
        LogDB db = LogDB.build(storge);
        db.close();
        try (Connection c = storge.createConnection();
             PreparedStatement ps = c.prepareStatement("INSERT INTO projectLog (id, pId, level, deep, tag, message, detailMessage, hasSubLog, createTime) VALUES (?, -1, 1000, 0, 'T', ?, '', 0, ?)")) {
            // Auto-commit is off and the rows go in as one batch, so all 100000 inserts share a
            // single transaction.
            c.setAutoCommit(false);
            for (int i = 1; i <= 100000; i++) {
                ps.setLong(1, i);
                ps.setString(2, "m" + i);
                // createTime is set to 1 to 100000 ms after the epoch, so every seeded row is
                // older than the entries logged below.
                ps.setLong(3, i);
                ps.addBatch();
            }
            ps.executeBatch();
            c.commit();
        }
        // Reopening must go on from the highest stored id: "fresh" gets 100001 and "fresh2" gets
        // 100002.
        db = LogDB.build(storge);
        db.getILog().i("T", "fresh");
        nextMillis();
        db.getILog().i("T", "fresh2");
        db.flushCaches();
        List<LogDB.LogRecord> page = db.getPage(null, 0, 2);
        assertEquals(100002, page.get(0).getId());
        assertEquals(100001, page.get(1).getId());
        // two past the cap: the two oldest are gone
        assertEquals(List.of("m3"), messages(db.getPage(null, 99999, 5)));

        // deleteAll empties the table, yet LogDB keeps working and the next entry is written and
        // read back.
        db.deleteAll();
        db.getILog().i("T", "after");
        db.flushCaches();
        assertEquals(List.of("after"), messages(db.getPage(null, 0, 5)));
        db.close();
    }
}
