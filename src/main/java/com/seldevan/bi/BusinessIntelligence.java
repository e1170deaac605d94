package com.seldevan.bi;

import android.content.Context;

import com.seldevan.bi.config.BaseParams;
import com.seldevan.bi.db.DBManager;
import com.seldevan.bi.manager.CollectionMonitor;
import com.seldevan.bi.params.CollectParams;

/**
 * Static entry point for collection. Call init before anything else: getConfig and the database
 * helpers throw until it has run.
 */
public abstract class BusinessIntelligence {
	
	/**
	 * 调试用的TAG
	 */
	public static String  TAG = "bi";
	
	/**
	 * 是否开启采集功能 当开启采集时，才会把数据写入本地数据库
	 */
	private  static boolean enable = true;
	/**
	 * 设置采集后台保存数据库的url地址
	 */
	private static String url = "";
	/**
	 * 采集基本配置 app版本 操作系统版本
	 */
	private static BaseParams config;
	
	public static String getUrl() {
		return url;
	}

	private static  void setUrl(String url) {
		BusinessIntelligence.url = url;
	}

	/**
	 * 开启采集
	 */
	public static void startCollection() {
		enable = true;
	}

	/**
	 * 停止采集
	 */
	public static void stopCollection() {
		enable = false;
	}
	
	/** 
	 * 采集功能是否开启
	 * @return
	 */
	public static boolean isEnable(){
		return enable;
	}
	
	
	/**
	 * 初始化采集服务
	 * @param context
	 * @param tagName 日志打印的标签
	 * @param an 应用名称
	 * @param channel 渠道
	 * @param lg 语言
	 * @param os 系统版本
	 * @param pf 手机或平板
	 * @param phm 手机型号
	 * @param ss 屏幕尺寸
	 * @param ver 应用版本
	 * @param vid version id
	 * @param dbPath 数据库路径
	 * @param url 提交到哪个地址
	 * @param isDebug 是否调试 true显示更多日志输出, false关闭日志输出
	 */
	public static void init(
			Context context,String tagName,
			String an,
			String channel ,
			String lg,
			String os,
			String pf,
			String phm,
			String ss,
			String ver,
			String vid,
			String dbPath,
			String url,
			boolean isDebug){
		// Each call replaces the whole config. Config must be set before initDataBase runs,
		// because that method reads getConfig().dbPath.
		config = new BaseParams();
		config.an = an;
		config.channel = channel;
		config.lg = lg;
		config.os = os;
		config.pf = pf;
		config.phm = phm;
		config.ss = ss;
		config.ver = ver;
		config.vid = vid;
		
		config.debug = isDebug;
		
		config.dbPath = dbPath;
		
		//设置tag
		setTag(tagName);
		//设置url
		setUrl(url);
		
		try{
			//这里初始化数据库
			DBManager.initDataBase(context, new DBManager.IReadDatabaseListener() {
				
				// When the file has to be copied, these callbacks run on the copy thread, not the
				// caller's thread.
				@Override
				public void dbSaveSuccess() {
					//数据库初始化完成 开启采集功能
					startCollection();
				}
				
				@Override
				public void dbSaveFail() {
					//停止采集功能
					stopCollection();
				}
				
				@Override
				public void dbExists() {
					//开启采集功能
					startCollection();
				}
			});
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 上传采集数据
	 * @param context
	 * @param listener
	 */
	public static void upload(Context context,IUploadListener listener){
		getCollectionManager().uploadCollection(context,listener);
	}
	
	public static void setTag(String tag){
		TAG = tag;
		 
	}
	/**
	 * Callbacks run on the upload thread. None of them fires when there are no stored rows to
	 * send.
	 */
	public interface IUploadListener{
		public void onBeginUpload();
		public void onUploadSuccess();
		public void onUploadFail(Exception e);
	}


	public static BaseParams getConfig() throws Exception{
		if(config==null){
			throw new Exception("采集服务还未初始化");
		}
		
		return config;
	}
	
	/**
	 * 把基本配置合并到采集参数中
	 * @param params
	 * @return
	 * @throws Exception
	 */
	public static CollectParams getConfig(CollectParams params) throws Exception{
		// Overwrites any base fields already set on params and returns the same instance. Only the
		// per-event fields (bpm, net, pid, pn, un, ct) survive.
		if(config==null){
			throw new Exception("采集服务还未初始化");
		}
		
		params.debug = getConfig().debug;
		
		params.an = getConfig().an;
		params.channel = getConfig().channel;
		params.lg = getConfig().lg;
		params.os = getConfig().os;
		params.pf = getConfig().pf;
		params.phm = getConfig().phm;
		params.ss = getConfig().ss;
		params.ver = getConfig().ver;
		params.vid = getConfig().vid;
		
		return params;
	}
	
	
	public static CollectionMonitor getCollectionManager(){
		return CollectionMonitor.getInstance();
	}
	
	
}
