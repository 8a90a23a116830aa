/*
 * Shared constants for the network layer: integer tags for the callback outcomes, the connect and
 * read timeout values, and the endpoint addresses that NetConnectService passes to its tasks.
 */
package com.mirevo.gamecenter.netconnect;

public class NetConfig {
	
	/**
	 * The five tag values are distinct, consecutive integers, so each outcome can be told apart
	 * from the others.
	 */
	public static final int TAG_CALLBACK_SUCCESS = 15;
	public static final int TAG_CALLBACK_FAILED = 16;
	public static final int TAG_CALLBACK_FAILED_PWD = 17;
	public static final int TAG_CALLBACK_SUCCESS_REG = 18;
	public static final int TAG_CALLBACK_FAILED_REGEXIST = 19;
	
	//网络连接超时
	public static final int CONNECT_TIMEOUT = 15000;
	/** 
	 * 读取数据超时*/
	public static final int READ_TIMEOUT = 25000;
	
	/**
	 * Protected gives access to this package, which includes NetConnectService, and to subclasses,
	 * but not to outside callers.
	 */
	protected static final String GAME_CENTER_USER_REGISTER_URL = "https://api.gamehub.example/2/user/reg";
	protected static final String GAME_CENTER_USER_LOGIN_URL = "https://api.gamehub.example/2/user/login";
	protected static final String GAME_CENTER_CHANGE_PWD_URL = "https://api.gamehub.example/2/user/editpasswd";
	protected static final String GAME_CENTER_GAME_INFO_URL = "https://api.gamehub.example/2/game/info";
	protected static final String GAME_ONLINE_URL = "https://api.gamehub.example/2/stat/online";
	protected static final String GAME_ANALYTICS_URL = "https://api.gamehub.example/2/stat/active";

}
