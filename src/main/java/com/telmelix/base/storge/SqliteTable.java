/*
 * Holds a table's Name together with its id column's Name, for use in the storage summary.
 */
package com.telmelix.base.storge;

public class SqliteTable {
	private Name tableName;
	private Name id;

	public SqliteTable(Name tableName, Name id) {
		this.tableName = tableName;
		this.id = id;
	}

	public Name getTableName() {
		return tableName;
	}

	public Name getId() {
		return id;
	}

}
