/*
 * Checks that a SQLite storge source builds a per-table row-count summary once tables are
 * declared. It also checks that registering the source's provider with Sys lets the storge be
 * found by its exact name. The tables are created and filled through a plain JDBC connection
 * before the source is built, so the counts come from real rows.
 */
package com.telmelix.base.storge;

import com.telmelix.TestSys;
import com.telmelix.base.sys.Sys;
import com.telmelix.base.sys.SysException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class SqliteStorgeSourceTest {

    @Test
    void shotCountsTablesAndSysFindsStorge(@TempDir File dir) throws Exception {
        SqliteStorge storge = new SqliteStorge(new File(dir, "shop.db"), "shop-storge");
        try (Connection c = storge.createConnection(); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE users (uid INTEGER PRIMARY KEY, name TEXT)");
            s.execute("CREATE TABLE orders (oid INTEGER PRIMARY KEY)");
            s.execute("INSERT INTO users (name) VALUES ('a'), ('b'), ('c')");
            s.execute("INSERT INTO orders (oid) VALUES (1)");
        }
        SqliteStorgeSource source = new SqliteStorgeSource(storge);
        // No table list has been set yet, so the source yields no shot at all.
        assertNull(source.getStorgeShot());

        storge.setTableList(List.of(
                new SqliteTable(new Name("用户", "users"), new Name("编号", "uid")),
                new SqliteTable(new Name("订单", "orders"), new Name("编号", "oid"))));
        // Each table adds its first name part, a colon, its row count and three spaces: users has
        // three rows and orders one, which gives "用户:3   订单:1   ".
        assertEquals("用户:3   订单:1   ", source.getStorgeShot().getShot());

        Sys sys = TestSys.init();
        sys.addSourceProvider(source.createSysSourceProvider());
        SqliteStorge found = sys.getLocalStorge("shop-storge");
        assertSame(storge, found);
        // The name lookup is case sensitive: the upper-case name is not found and throws.
        assertThrows(SysException.class, () -> sys.getLocalStorge("SHOP-STORGE"));
    }
}
