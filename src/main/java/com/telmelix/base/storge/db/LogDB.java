/*
 * Keeps a nested log in one SQLite table, buffering new records in memory and inserting them in
 * batches. ILogImpl loggers turn each call into addLog, which stamps an id and a time and flushes
 * the cache through saveLogs once it reaches cachSize. saveLogs commits the batch and then trims
 * the oldest rows past maxLogSizeLimited. getPage reads newest-first across the unflushed cache
 * and the table together. Cache and counter updates run in methods synchronized on the instance.
 */
package com.telmelix.base.storge.db;

import com.telmelix.base.core.ILog;
import com.telmelix.base.storge.SqliteStorge;

import java.io.File;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class LogDB {
	
	/**
	 * Demo run. Both page reads show the same newest record because getPage also searches records
	 * still in the cache.
	 */
	public static void main(String[] args) {
		File sqlFile = new File("connect.db");
		LogDB db = LogDB.build( new SqliteStorge(sqlFile, ""));
		System.out.println("totalSize: " + db.totalSize());
		
		for(int i = 0 ; i < 100000 ; i ++){
			db.getILog().i("xxx", "erwdsfsfewr");
		}
		System.out.println("message: "  + db.getPage(null, 0, 3).get(0).getMessage());
		db.flushCaches();
		System.out.println("message: "  + db.getPage(null, 0, 3).get(0).getMessage());
		System.out.println("totalSize: " + db.totalSize());
		
		
		
		db.close();
	}
	
	/**
	 * Mirrors one table row. pId is -1 for records from the root logger; otherwise it is the id of
	 * the newSubLog record that opened the sub-log. deep counts the nesting levels from 0.
	 */
	public static class LogRecord  implements  Serializable{
		private static final long serialVersionUID = 7401250315673873552L;
		
		/**
		 * 日志ID
		 */
		private long id;
		private long pId;
		private String tag;
		private String message;
		private String detailMessage;
		private int level;
		private int deep  ;
		/**
		 * 是否存在下级日志
		 */
		private  boolean  hasSubLog = false;
		private long createTime;
		
		public long getId() {
			return id;
		}
		public void setId(long id) {
			this.id = id;
		}
		public long getpId() {
			return pId;
		}
		public void setpId(long pId) {
			this.pId = pId;
		}
		public String getTag() {
			return tag;
		}
		public void setTag(String tag) {
			this.tag = tag;
		}
		public String getMessage() {
			return message;
		}
		public void setMessage(String message) {
			this.message = message;
		}
		public String getDetailMessage() {
			return detailMessage;
		}
		public void setDetailMessage(String detailMessage) {
			this.detailMessage = detailMessage;
		}
		public int getLevel() {
			return level;
		}
		public void setLevel(int level) {
			this.level = level;
		}
		
		public int getDeep() {
			return deep;
		}
		public void setDeep(int deep) {
			this.deep = deep;
		}
		public boolean isHasSubLog() {
			return hasSubLog;
		}
		public void setHasSubLog(boolean hasSubLog) {
			this.hasSubLog = hasSubLog;
		}
		public long getCreateTime() {
			return createTime;
		}
		public void setCreateTime(long createTime) {
			this.createTime = createTime;
		}
		
	}
	
	/**
	 * Binds a new connection from the storage to the fixed table projectLog; SQL failures become
	 * RuntimeException, and the LogDB holds the connection until close.
	 */
	public static LogDB build(SqliteStorge  storge) {
		try {
			return new LogDB("projectLog", storge.createConnection());
		} catch(SQLException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Row cap; after each flush, saveLogs deletes the oldest rows above it.
	 */
	private int maxLogSizeLimited = 100000;
	private int cachSize = 1005;
	/**
	 * Records not yet inserted, kept in increasing id order.
	 */
	private List<LogRecord>  recordCaches = new ArrayList<LogRecord>();
	/**
	 * Seeded from MAX(id), so new ids continue after rows left by earlier runs.
	 */
	private AtomicLong  idGenerator = new AtomicLong();
	private final String LIST_TABLE ;
	private  Connection  mConnection;
	private  ILogImpl   mLogImpl;
	
	/**
	 * Tracked table row count, not including cached records; flushes and deletes keep it current
	 * without re-counting.
	 */
	private int cuurentDBSize = 0;
	
	private LogDB(String tabelName ,   Connection  connection){
		LIST_TABLE = tabelName;
		
		this.mConnection = connection;
		String sql ="CREATE TABLE IF NOT EXISTS "  + LIST_TABLE  + " " +
				"(id  long  PRIMARY KEY," +
				"pId  long  ," +
				"level  integer  ," +
				"deep  integer  ,"
				+"tag  text  ,"
				+"message  text  ,"
				+"detailMessage  text  ,"
				+"hasSubLog  boolean  ,"
				+"createTime long);";
		
		try {
			Class.forName("org.sqlite.JDBC");
			Statement stmt = mConnection.createStatement();
			stmt.execute(sql);
			
			ResultSet resultSet = stmt.executeQuery("select MAX(id) from " +LIST_TABLE );
			// MAX(id) on an empty table is SQL NULL, which getLong reads as 0, so the first new id
			// is 1.
			long maxId = 0;
			
			if(resultSet.next()) {
				maxId = resultSet.getLong(1);
			}
			
			cuurentDBSize = totalSize();
			idGenerator.set(maxId);
			
			stmt.close();
			resultSet.close();
		}  catch (Exception ex) {
			// Closing the connection also closes its statement; build has no instance to close.
			try {mConnection.close();} catch (SQLException e1) {}
			throw new RuntimeException(ex);
		}
		this.mLogImpl =  new ILogImpl(-1, 0);
	}
	
	public int getCachSize() {
		return cachSize;
	}
	/**
	 * Takes effect at the next addLog; with a value of 1 or less, every record flushes
	 * immediately.
	 */
	public void setCachSize(int cachSize) {
		this.cachSize = cachSize;
	}
	
	public ILog  getILog(){
		return this.mLogImpl ;
	}
	
	public void  flushCaches(){
		this.saveLogs();
	}
	
	/**
	 * Does not flush, so cached records are only written if flushCaches ran first.
	 */
	public void  close(){
		try {
			if(mConnection != null) {
				mConnection.close();
			}
			mConnection = null;
		} catch(SQLException ex) {
			
		}
	}
	
	/**
	 * Queues a stamped record. With the default cachSize, the 1005th cached record triggers a
	 * flush of all of them. The record is returned so newSubLog can use its id.
	 */
	private  synchronized  LogRecord  addLog(long pid , int level ,int deep,  String tag , String msg , boolean hasSub  , String msgDetail){
		LogRecord  record = new LogRecord();
		record.id = this.idGenerator.incrementAndGet();
		record.pId = pid;
		record.level =level;
		record.deep = deep;
		record.tag = tag;
		record.message = msg;
		record.detailMessage = msgDetail;
		record.hasSubLog = hasSub;
		record.createTime = System.currentTimeMillis();
		
		this.recordCaches.add(record);
		
		if(recordCaches.size() >= this.getCachSize()){
			saveLogs();
		}
		
		return record;
	}
	
	/**
	 * The flush comes first, so cached records older than the cutoff are deleted too. The table is
	 * then re-counted.
	 */
	public  synchronized void   delete(Date beforeCreate){
		if(beforeCreate == null){
			throw new RuntimeException();
		}
		this.flushCaches();
		
		String condition = "";
		if(beforeCreate != null){
			condition = " createTime < " + beforeCreate.getTime();
		}
		
		String sql ="delete from " + LIST_TABLE +  " where "  + condition;
		deleteBySql(sql);
		this.cuurentDBSize = this.totalSize();
		
	}
	
	/**
	 * Deletes the lastSize rows with the oldest createTime. The leading flush returns at once when
	 * called from saveLogs, because saveLogs has already cleared the cache.
	 */
	private  synchronized  void  deleteLast(int lastSize){
		this.flushCaches();
		String  sql = "delete from " + LIST_TABLE 
				+ " where id in (select id from "
				+ LIST_TABLE 
				+ " order by createTime asc limit " 
				+ lastSize + ")";
		deleteBySql(sql);
	}

	
	/**
	 * When called from saveLogs, auto-commit is still off, and turning it back on here commits the
	 * pending delete under JDBC rules.
	 */
	private  synchronized  void  deleteBySql(String sql){
		Statement pstmt = null  ;
		try {
			
			pstmt = mConnection.createStatement();
			pstmt.execute(sql);

		}  catch (SQLException e) {
			try {mConnection.rollback();} catch (SQLException e1) {}
			throw new RuntimeException(e);
		} finally {
			try {mConnection.setAutoCommit(true);} catch (SQLException e1) {}
			try { if(pstmt != null) pstmt.close();} catch (Exception e2) {}
		}
	}
	
	/**
	 * Clears only table rows; records still in the cache are inserted at the next flush.
	 */
	public  synchronized  void    deleteAll(){
		String sql ="delete  from " + LIST_TABLE ;
		Statement pstmt = null  ;
		try {
			pstmt = mConnection.createStatement();
			pstmt.execute(sql);
			cuurentDBSize = 0;
		} catch(Exception ex){
			throw new RuntimeException(ex);	
		} finally {
			try { if(pstmt != null) pstmt.close();} catch (Exception e2) {}
		}
	}
	
	private synchronized int   totalSize(){
		String sql="SELECT COUNT( id ) FROM " + LIST_TABLE ;
		Statement pstmt = null  ;
		ResultSet rs = null;
		try {
			pstmt = mConnection.createStatement();
			rs = pstmt.executeQuery(sql);
			if(!rs.next()){
				return 0;
			}
			return rs.getInt(1);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			try {if(rs != null)	rs.close();} catch (Exception e) {}
			try { if(pstmt != null) pstmt.close();} catch (Exception e2) {}
		}
	}
	
	/**
	 * Runs the whole cache as one batch in one transaction. If an SQLException occurs, it rolls
	 * back and keeps the cache, so those records are sent again at the next flush.
	 */
	private synchronized void  saveLogs(){
		if(recordCaches.size() == 0){
			return;
		}
		
		String sql="INSERT INTO " + LIST_TABLE 
				+ "(id, pId, tag, message, detailMessage, level, deep, hasSubLog, createTime ) VALUES(?,?,?,?,?,?,?,?,?)"; 
		PreparedStatement pstmt = null  ;
		try {
			
			mConnection.setAutoCommit(false);
			
			pstmt = mConnection.prepareStatement(sql);
			
			for(LogRecord  data : recordCaches){
				pstmt.setLong(1, data.id);
				pstmt.setLong(2, data.pId);
				pstmt.setString(3, data.tag);
				pstmt.setString(4, data.message);
				pstmt.setString(5, data.detailMessage);
				pstmt.setInt(6, data.level);
				pstmt.setInt(7, data.deep);
				pstmt.setBoolean(8, data.hasSubLog);
				pstmt.setLong(9, data.createTime);
				pstmt.addBatch();
			}
			
			pstmt.executeBatch();
			mConnection.commit();
			
			// Counting and clearing happen only after the commit, so a failed batch is neither
			// counted nor dropped.
			this.cuurentDBSize +=  this.recordCaches.size();
			this.recordCaches.clear();
			
			// Example: 100000 stored rows plus a flush of 1005 gives 101005, so the 1005 oldest
			// rows are deleted and the counter goes back to 100000.
			if(cuurentDBSize > this.maxLogSizeLimited){
				int exttraSize =  cuurentDBSize - maxLogSizeLimited;
				cuurentDBSize = maxLogSizeLimited ;
				deleteLast(exttraSize);
			}
		}  catch (SQLException e) {
			try {mConnection.rollback();} catch (Exception e1) {}
			throw new RuntimeException(e);
		}finally {
			try { if(pstmt != null) pstmt.close();} catch (Exception e2) {}
			try {mConnection.setAutoCommit(true);} catch (Exception e1) {}
		}
	}
	
	/**
	 * Returns up to size records, newest first; a null pId matches every record. The cache is
	 * walked from its newest end, first using up offset matches and then collecting. Any remaining
	 * offset and size go to the table query. Example: offset 3, size 2, two matching cached
	 * records: both are skipped, leaving a table query with offset 1 and limit 2.
	 */
	public synchronized   List<LogRecord>  getPage(Long pId , int offset , int size){
		
		ArrayList<LogRecord>  rets = new ArrayList<LogRecord>();
		int newOffset = offset;
		
		for(int i=  recordCaches.size() - 1 ; i >= 0 ; i --){
			LogRecord  log = recordCaches.get(i);
			if(pId ==null || (pId.longValue() == log.pId ) ){
				if(newOffset == 0 ){
					rets.add(log);
					if(rets.size() == size){
						return rets;
					}
				} else   {
					newOffset --;
					continue;
				}
			}
		}
		
		int newSize =  size - rets.size();
		if(newSize == 0) {
			return  rets;
		}
		
		List<LogRecord> otherRecords = getPageFromDB(pId, newOffset , newSize);
		// getPageFromDB returns null when no rows match.
		if(otherRecords != null ){
			rets.addAll(otherRecords);
		}
		return rets;
	}
	
	
	/**
	 * Orders stored rows by createTime descending and uses SQL LIMIT and OFFSET; returns null
	 * instead of an empty list.
	 */
	private  synchronized   List<LogRecord>  getPageFromDB(Long pId , int offset , int size){
		
		String  where = "";
		if(pId != null){
			where = " where pId = " + pId + " ";
		}
		
		String  sql =  "SELECT *  FROM "  + LIST_TABLE 
				+  where
				+" order by createTime desc LIMIT  " 
				+ size  + "   OFFSET "  + offset ;
		Statement stmt = null  ;
		ResultSet rs = null; 
		
		try {
			stmt = mConnection.createStatement();
			rs = stmt.executeQuery(sql);
			ArrayList<LogRecord>  list = new ArrayList<LogRecord>();
			while(rs.next()){
				LogRecord record = new LogRecord();
				record.id = rs.getLong("id");
				record.pId = rs.getLong("pId");
				record.tag = rs.getString("tag");
				record.message = rs.getString("message");
				record.detailMessage = rs.getString("detailMessage");
				record.level = rs.getInt("level");
				record.deep = rs.getInt("deep");
				record.hasSubLog = rs.getBoolean("hasSubLog");
				record.createTime = rs.getLong("createTime");
				list.add(record);
			}
			
			if(list.isEmpty()){
				return  null;
			}
			
			return list;
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			try {if(rs != null)	rs.close();} catch (Exception e) {}
			try { if(stmt != null) stmt.close();} catch (Exception e2) {}
		}
	}
	
	/**
	 * Values stored in the level column, rising from v to e so levels compare as integers.
	 */
	private  static  int  LEVEL_V  = 0;
	private  static  int  LEVEL_D  = 100;
	private  static  int  LEVEL_I  = 1000;
	private  static  int  LEVEL_W  = 2000;
	private  static  int  LEVEL_E  = 3000;
	
	
	/**
	 * A logger bound to one parent id and depth; each call goes through the enclosing LogDB's
	 * addLog and cache.
	 */
	class  ILogImpl implements ILog{
		
		private long pId = -1 ;
		private int  deep = 0;
		
		ILogImpl(long pid , int  deep){
			this.pId = pid;
			this.deep = deep;
		}
		
		@Override
		public void v(String tag, String msg) {
			addLog(pId,  LEVEL_V , deep ,  tag , msg , false ,  "");
		}

		@Override
		public void d(String tag, String msg) {
			addLog( pId , LEVEL_D , deep, tag , msg , false  ,  "");
		}

		@Override
		public void i(String tag, String msg) {
			addLog( pId , LEVEL_I , deep, tag , msg , false ,  "");
		}

		@Override
		public void w(String tag, String msg) {
			addLog( pId , LEVEL_W , deep, tag , msg , false ,  "");
		}

		@Override
		public void e(String tag, String msg) {
			addLog( pId , LEVEL_E , deep, tag , msg , false  , "");
		}

		@Override
		public void w(String tag, String msg, Throwable throwable) {
			// The stack trace is stored as text in detailMessage; calls without a throwable store
			// an empty string.
			Writer result = new StringWriter();
			PrintWriter printWriter = new PrintWriter(result);
			throwable.printStackTrace(printWriter);
			
			addLog(  pId , LEVEL_W , deep, tag , msg , false, result.toString());
		}

		@Override
		public void e(String tag, String msg, Throwable throwable) {
			Writer result = new StringWriter();
			PrintWriter printWriter = new PrintWriter(result);
			throwable.printStackTrace(printWriter);
			
			addLog(  pId , LEVEL_E , deep, tag , msg , false,  result.toString());
		}

		@Override
		public ILog newSubLog(String tag, String msg) {
			// Writes an info record flagged hasSubLog and returns a logger with that record's id
			// as pId and depth plus one, so getPage with that id lists the sub-log's entries.
			LogRecord  record = addLog( pId , LEVEL_I , deep, tag , msg , true  ,  "");
			return  new ILogImpl(record.id , deep + 1);
		}

	}
}
