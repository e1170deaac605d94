package com.seldevan.bi.config;

/**
 * 采集基本配置, set by BusinessIntelligence.init and merged into every event.
 */
public class BaseParams {
	/** 应用名称 */
	public String an;
	/** 渠道 */
	public String channel;
	/** 语言 */
	public String lg;
	/** 系统版本 */
	public String os;
	/** 手机或平板 */
	public String pf;
	/** 手机型号 */
	public String phm;
	/** 屏幕尺寸 */
	public String ss;
	/** 应用版本 */
	public String ver;
	/** version id */
	public String vid;
	/** 数据库路径 */
	public String dbPath;
	/** 是否调试 */
	public boolean debug;
}
