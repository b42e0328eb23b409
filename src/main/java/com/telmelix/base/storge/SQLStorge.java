/*
 * Marks a storage that hands out JDBC connections through createConnection.
 */
package com.telmelix.base.storge;

import com.telmelix.base.sys.Storge;

import java.sql.Connection;
import java.sql.SQLException;

public interface SQLStorge  extends  Storge{
	Connection createConnection() throws SQLException ;
}
