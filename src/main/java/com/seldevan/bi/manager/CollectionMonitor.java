/*
 * A single shared object turns one user event into a stored record and starts the upload of all
 * stored records. onCollection stamps the current time, fills in the event fields, merges the app
 * and device fields from BusinessIntelligence's config, then writes the record through DBManager.
 * uploadCollection reads every stored row and passes the rows to NetworkService. Failures are
 * logged under TAG, not thrown.
 */
package com.seldevan.bi.manager;

import android.content.Context;
import android.util.Log;

import com.seldevan.bi.BusinessIntelligence;
import com.seldevan.bi.db.DBManager;
import com.seldevan.bi.params.CollectParams;
import com.seldevan.bi.service.NetworkService;

import java.util.List;

public class CollectionMonitor extends BusinessIntelligence{
	
	
	private static CollectionMonitor instance;
	
	
	
	/**
	 * Created on the first call and reused after that.
	 */
	public static CollectionMonitor getInstance(){
		if(instance==null){
			instance = new CollectionMonitor();
		}
		return instance;
	}
	
	private CollectionMonitor(){
		super();
	}

	
	/*****************************************
	 * 采集
	 *****************************************/
	/**
	 * 采集
	 * @param bpm 页面id/位置id
	 * @param net 网络类型
	 * @param pid 商品id
	 * @param pn 活动名称 页面名/位置名称
	 */
	public void onCollection(Context context,String bpm,String net,String pid,String pn,String un){
		
		try{
			// When collection is switched off, for example after the database copy failed, events
			// are dropped without a log entry.
			if(!isEnable()){
				return;
			}
			// bpm is the only required field; the other event fields may be null.
			if(bpm==null){
				Log.e(BusinessIntelligence.TAG, "异常日志上传失败，异常信息缺失");
				return;
			}
			
			CollectParams options = new CollectParams();
			//时间戳
			options.ct = System.currentTimeMillis()+"";
			options.bpm = bpm;
			options.net = net;
			options.pid = pid;
			options.pn = pn;
			options.un = un;
			
			//合并基本采集参数
			options = BusinessIntelligence.getConfig(options);
			
			//保存到本地数据库
			saveCollection(context,options);

		}catch(Exception e){
			Log.e(BusinessIntelligence.TAG, e.toString());
		}
	}
	
		
	
	
	/**
	 * 上传采集参数
	 * @param context
	 * @param listener
	 */
	public void uploadCollection(Context context,final IUploadListener listener){
		
		
		try{		
			List<CollectParams> params = DBManager.getCollection(context);

			// With no stored rows, no request is made and the listener gets no callback at all.
			if(params!=null&&params.size()>0){
				new NetworkService().upLoadCollection(params,listener);
			}
		
		}catch(Exception e){
			Log.e(BusinessIntelligence.TAG, e.toString());
		}

	}
	

	
	
	/**
	 * Wraps DBManager.saveCollection so that a write failure is logged rather than passed up to
	 * onCollection.
	 */
	void saveCollection(Context context,CollectParams params){
		try{
			//保存采集数据到本地数据库
			DBManager.saveCollection(context,params);
		}catch(Exception e){
			Log.e(BusinessIntelligence.TAG, e.toString());
		}
				
	}
	
}
