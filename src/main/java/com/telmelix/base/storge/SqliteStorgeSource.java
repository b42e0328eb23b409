/*
 * Wraps a single SqliteStorge as a storage source. create returns that same instance after copying
 * its description onto it. getStorgeShot opens a connection, builds a one-line text summary across
 * the listed tables, then closes the connection. createSysSourceProvider exposes this object as
 * the provider's only storage source.
 */
package com.telmelix.base.storge;

import com.telmelix.base.sys.ServiceSource;
import com.telmelix.base.sys.StorgeSource;
import com.telmelix.base.sys.SysSourceProvider;
import com.telmelix.base.util.SqlUtils;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

public class SqliteStorgeSource implements StorgeSource {
	
	
	private File mSqlFile;

	private SqliteStorge  storge;

	public SqliteStorgeSource(SqliteStorge storge) {
		this.storge = storge;
	}

	@Override
	public SqliteStorge create() {
		storge.setDescription(getDescription());
		return  storge;
	}

	@Override
	public String getStorgeId() {
		return storge.getStorgeId();
	}

	@Override
	public String getDescription() {
		return storge.getDescription();
	}

	@Override
	public StorgeShot getStorgeShot() {
		List<SqliteTable> tables = storge.getTableList();
		// With no tables there is no summary, and no connection is opened.
		if (tables == null || tables.isEmpty()) {
			return null;
		}

		Connection connection = null;
		try {
			connection = storge.createConnection();
			final StringBuffer sb = new StringBuffer();
			for (SqliteTable table : tables) {
				// Each table adds its getCnName value, a colon, the SqlUtils.cout result for its
				// table and id column, and three spaces.
				sb.append(table.getTableName().getCnName() + ":"	+ SqlUtils.cout(connection, table.getTableName().getEnName(), table.getId().getEnName() ) + "   ");
			}

			return new StorgeShot() {
				@Override
				public String getShot() {
					return sb.toString();
				}
			};
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		} finally {
			try {
				connection.close();
			} catch (Exception e2) {
			}
		}
	}
	
	public SysSourceProvider   createSysSourceProvider() {
		return new SysSourceProvider(){
			@Override
			public List<StorgeSource> getStorgeSource() {
				ArrayList<StorgeSource> sources = new ArrayList<StorgeSource>();
				sources.add(SqliteStorgeSource.this);
				return sources;
			}

			@Override
			public List<ServiceSource> getServiceSource() {
				return null;
			}
		};
	}

}
