package com.seldevan.bi.params;

import com.seldevan.bi.config.BaseParams;

/**
 * One collected event: the per-event fields beside the base fields merged in by
 * BusinessIntelligence.getConfig(CollectParams).
 */
public class CollectParams extends BaseParams {
	/** 页面id/位置id */
	public String bpm;
	/** 网络类型 */
	public String net;
	/** 商品id */
	public String pid;
	/** 活动名称 页面名/位置名称 */
	public String pn;
	/** 用户 */
	public String un;
	/** 时间戳 */
	public String ct;
}
