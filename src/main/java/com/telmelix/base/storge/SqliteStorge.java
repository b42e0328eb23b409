/*
 * Describes one SQLite database file, identified by a session id, and opens a new JDBC connection
 * to it on every request. It also holds the table list and the description that SqliteStorgeSource
 * reads for its summary. The prepare and shutdown hooks do nothing here.
 */
package com.telmelix.base.storge;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SqliteStorge implements SQLStorge{
	
	private File mSqlFile;
	private final String sessionId;
	private String  description;
	
	private List<SqliteTable>  tableList = new ArrayList<SqliteTable>();
	public SqliteStorge(File file  , String sessionId) {
		this.mSqlFile = file;
		this.sessionId = sessionId;
	}
	
	public void setTableList(List<SqliteTable> tableList) {
		this.tableList = tableList;
	}
	
	public List<SqliteTable> getTableList() {
		return tableList;
	}
	
	public File  getFile(){
		return this.mSqlFile;
	}
	
	public Connection createConnection()  throws  SQLException{
		try {
			// Loads the SQLite JDBC driver class so DriverManager can resolve the jdbc:sqlite URL;
			// a missing driver comes out as an SQLException.
			Class.forName("org.sqlite.JDBC");
		} catch (Exception ex) {
			throw new SQLException(ex);
		}
		String jdbcUrl = "jdbc:sqlite:" + mSqlFile.getAbsolutePath();
		return DriverManager.getConnection(jdbcUrl);
	}
	
	@Override
	public String getStorgeId() {
		return sessionId;
	}

	@Override
	public void pepare() {
	}

	@Override
	public void shutdown() {
	}

	@Override
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}

}
