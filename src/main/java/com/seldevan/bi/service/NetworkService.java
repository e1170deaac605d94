/*
 * Sends a list of collected records to the configured URL as a form-encoded HTTP POST on a new
 * thread. The list is turned into JSON by JsonUtil and placed as the biData string inside a JSON
 * object. That object is sent in the params field together with a fixed method field. The listener
 * gets onBeginUpload before the request. It then gets onUploadSuccess only for an HTTP 200 reply
 * whose JSON data field equals "1", and onUploadFail otherwise. All callbacks run on the worker
 * thread, and uploaded rows are left in the database.
 */
package com.seldevan.bi.service;

import android.util.Log;

import com.seldevan.bi.BusinessIntelligence;
import com.seldevan.bi.params.CollectParams;
import com.seldevan.bi.utils.JsonUtil;
import com.google.gson.JsonObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class NetworkService{
	public NetworkService() {}

	
	
	
	/**
	 * 上传采集数据
	 * @param params
	 * @param listener
	 * @throws Exception 
	 */
	public void upLoadCollection(final List<CollectParams> params,final BusinessIntelligence.IUploadListener listener) throws Exception{
		
		// upLoadCollection returns as soon as the thread starts, and the outcome is reported only
		// through the listener.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				//这里处理上传
				String biData = "";
				// When there is no list, a fixed error text is sent in place of the data.
				if(params == null){
					biData = "采集服务异常";
				}else{
					try{
						biData = JsonUtil.parseObj2Json(params);
					}catch(Exception e){
						
					}
				}
				// Uploads are serialized only when they share this same list instance; each
				// uploadCollection call reads a new list.
				synchronized (params) {
					HttpClient httpClient = new DefaultHttpClient();
					try {
						// If serialization failed or gave an empty string, the same fixed error
						// text is sent, so the server still receives a request.
						if (biData == null || biData.length() <= 0) {
							biData = "采集服务异常";
						}
						
						if (listener != null) {
							listener.onBeginUpload();
						}
						HttpPost httpRequest = new HttpPost();
						
						// An unparsable URL throws here, which the catch block reports through
						// onUploadFail.
						URI uri = new URI(BusinessIntelligence.getUrl());

						httpRequest.setURI(uri);// 设置URI

						List<NameValuePair> formFields = new ArrayList<NameValuePair>();
						formFields.add(new BasicNameValuePair("method", "zalnovex.mobile.global.bidata.save"));
						JsonObject json = new JsonObject();
						// The nested result looks like {"biData":"[...]"}, with the record array
						// carried as one escaped string value.
						json.addProperty("biData",biData+"");
						formFields.add(new BasicNameValuePair("params", json.toString()));

						// Field names and values are percent-encoded as UTF-8 in the request body.
						UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(
								formFields, HTTP.UTF_8);
						httpRequest.setEntity(formEntity);
						HttpResponse httpResponse = httpClient
								.execute(httpRequest);// 执行请求

						int statusCode = httpResponse.getStatusLine()
								.getStatusCode();
						if (statusCode == HttpStatus.SC_OK) {// 如果成功
							// 取得返回的字符串
							if(BusinessIntelligence.getConfig().debug){
							Log.e(BusinessIntelligence.TAG, biData);
							}
							HttpEntity entity = httpResponse.getEntity();
							String strResult = EntityUtils.toString(entity);
							JSONObject jsonResult = new JSONObject(strResult);
							// A reply without a data field throws JSONException, which ends in the
							// catch block as a failure.
							String code = jsonResult.getString("data");
							if (code.equals("1")) {
								Log.e(BusinessIntelligence.TAG,
										"采集上传成功");
								if (listener != null) {
									listener.onUploadSuccess();
								}
							} else {
								Log.e(BusinessIntelligence.TAG,
										"采集上传失败:" + statusCode);
								if (listener != null) {
									listener.onUploadFail(new Exception("采集上传失败"));
								}
							}
						} else {
							Log.e(BusinessIntelligence.TAG,
									"采集上传失败:" + statusCode);
							if (listener != null) {
								listener.onUploadFail(new Exception("采集上传失败"));
							}
						}
					} catch (Exception e) {
						Log.e(BusinessIntelligence.TAG, e.toString());
						if (listener != null) {
							listener.onUploadFail(e);
						}

					} finally {
						// Closes the connection, also when the response body was not read.
						httpClient.getConnectionManager().shutdown();
					}
				}
				
			}
		});
		
		// Each call starts a new thread; no pool is shared between calls.
		thread.start();
		
	}
}
