/*
 * Keeps collected event records in a local SQLite file and reads or clears them. initDataBase must
 * run first: if the file under the configured dbPath is missing, it copies the bundled asset of
 * the same name there on a background thread and reports the result through IReadDatabaseListener;
 * otherwise it reports dbExists at once on the caller's thread. saveCollection, clearCollection
 * and getCollection each fetch the database from DBHelper into the shared static db field. They
 * are synchronized on the class, so none of them can replace that field while another is using it.
 * saveCollection writes the same fifteen columns that getCollection reads back.
 */
package com.seldevan.bi.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.seldevan.bi.BusinessIntelligence;
import com.seldevan.bi.params.CollectParams;
import com.seldevan.bi.utils.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DBManager {
	/**
	 * 数据库名称
	 */
	public static String DB_NAME = "bbg_collect_db.db3";
	/**
	 *  数据库
	 */
	static SQLiteDatabase db = null;
	
	

	/**
	 * 初始化文件时候的回调
	 *
	 */
	public interface IReadDatabaseListener{
		public void dbSaveSuccess();
		public void dbSaveFail();
		public void dbExists();
	}

	/**
	 * 初始化数据库文件
	 * @param context
	 * @param callback
	 * @throws Exception 
	 */
	public static void  initDataBase(Context context,IReadDatabaseListener callback) throws Exception{
		
		// getConfig throws until BusinessIntelligence.init has set the config, and init does that
		// before it calls this method.
		final File file = new File(BusinessIntelligence.getConfig().dbPath+"/"+DB_NAME);

		//1)如果数据库文件不存在 则从assets中copy
		if(!file.exists()){
			try {
				final InputStream inputStream = context.getResources().getAssets().open("bbg_collect_db.db3");
				if (inputStream != null) {
					// The copy runs off the calling thread, so dbSaveSuccess or dbSaveFail reach
					// the listener on this worker thread after initDataBase has already returned.
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							try{
								FileUtils.saveFile(inputStream, BusinessIntelligence.getConfig().dbPath, DB_NAME);
								//保存完成
								if(callback!=null){
									callback.dbSaveSuccess();
								}
							}catch(Exception e){
								// A partly written file is removed so that the next initDataBase
								// call finds no file and copies again, instead of reporting
								// dbExists for a truncated database.
								if(file!=null&&file.exists()){
									file.delete();
								}
								e.printStackTrace();
								if(callback!=null){
									callback.dbSaveFail();
								}
							}
						}
					});
					// 开启线程
					thread.start();
				} else {
					if(callback!=null){
						callback.dbSaveFail();
					}
				}
			} catch (Exception e) {
				// An asset that cannot be opened is reported as dbSaveFail right away on the
				// caller's thread.
				if(file!=null&&file.exists()){
					file.delete();
				}
				e.printStackTrace();
				if(callback!=null){
					callback.dbSaveFail();
				}
			}
		//2)如果数据库文件存在 则不做操作
		}else{
			// An existing file is used as it is, and its contents are not checked.
			if(callback!=null){
				callback.dbExists();
			}
		}
	}
	
	/**保存采集 
	 * @param context
	 * @param params
	 * @throws Exception
	 */
	public static synchronized void saveCollection(Context context,CollectParams params) throws Exception{
		//1)读取db3文件 
		db = DBHelper.getDatabase(context);
		// Callers in CollectionMonitor catch this exception and log it, so the event is dropped.
		if(db==null){
			throw new Exception("数据库文件读取异常");
		}
		// Keys are table column names, and only the fields listed here are stored; debug, for
		// example, is not persisted.
		ContentValues values = new ContentValues();
		values.put("an", params.an);
		values.put("bpm", params.bpm);
		values.put("channel", params.channel);
		values.put("ct", params.ct);
		values.put("lg", params.lg);
		values.put("net", params.net);
		values.put("os", params.os);
		values.put("pf", params.pf);
		values.put("phm", params.phm);
		values.put("pid", params.pid);
		values.put("pn", params.pn);
		values.put("ss", params.ss);
		values.put("un", params.un);
		values.put("ver", params.ver);
		values.put("vid", params.vid);
		
		
		db.insert("collect", null, values);
	}
	
	/**清空采集
	 * @param context
	 * @throws Exception
	 */
	public static synchronized void clearCollection(Context context) throws Exception{
		db = DBHelper.getDatabase(context);
		//1)读取db3文件 
		if(db==null){
			throw new Exception("数据库文件读取异常");
		}
		// With a null where clause, every row in collect is deleted.
		db.delete("collect", null,null);
	}
	
	/**获取采集
	 * @param context
	 * @throws Exception
	 */
	public static synchronized List<CollectParams> getCollection(Context context) throws Exception{
		db = DBHelper.getDatabase(context);
		//1)读取db3文件 
		if(db==null){
			throw new Exception("数据库文件读取异常");
		}
		// The result is never null; an empty table yields an empty list, which uploadCollection
		// treats as nothing to send.
		List<CollectParams> result = new ArrayList<>();
		String sql = "select * from collect";
		Cursor cursor = db.rawQuery(sql, null);
		
		if(cursor!=null&&cursor.getCount()>0){
			while (cursor.moveToNext()) {
				CollectParams obj = new CollectParams();
				// Columns are looked up by name, so the column order in the asset's schema does
				// not matter.
				obj.an = cursor.getString(cursor.getColumnIndex("an"));
				obj.bpm = cursor.getString(cursor.getColumnIndex("bpm"));
				obj.channel = cursor.getString(cursor.getColumnIndex("channel"));
				obj.ct = cursor.getString(cursor.getColumnIndex("ct"));
				obj.lg = cursor.getString(cursor.getColumnIndex("lg"));
				obj.net = cursor.getString(cursor.getColumnIndex("net"));
				obj.os = cursor.getString(cursor.getColumnIndex("os"));
				obj.pf = cursor.getString(cursor.getColumnIndex("pf"));
				obj.phm = cursor.getString(cursor.getColumnIndex("phm"));
				obj.pid = cursor.getString(cursor.getColumnIndex("pid"));
				obj.pn = cursor.getString(cursor.getColumnIndex("pn"));
				obj.ss = cursor.getString(cursor.getColumnIndex("ss"));
				obj.un = cursor.getString(cursor.getColumnIndex("un"));
				obj.ver = cursor.getString(cursor.getColumnIndex("ver"));
				obj.vid = cursor.getString(cursor.getColumnIndex("vid"));
				result.add(obj);
			}
		}
		if(cursor!=null){
			cursor.close();
		}
		
		
		
		return result;
	}
	
}
