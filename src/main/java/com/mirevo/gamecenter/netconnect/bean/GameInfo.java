/*
 * Mutable holder for three string fields of a game (game_name, gid and game_ename), each with a
 * plain getter and setter; all start null.
 */
package com.mirevo.gamecenter.netconnect.bean;

public class GameInfo {
	
	private String game_name;
	private String gid;
	private String game_ename;
	
	public String getGame_name() {
		return game_name;
	}

	public void setGame_name(String game_name) {
		this.game_name = game_name;
	}

	public String getGid() {
		return gid;
	}

	public void setGid(String gid) {
		this.gid = gid;
	}

	public String getGame_ename() {
		return game_ename;
	}

	public void setGame_ename(String game_ename) {
		this.game_ename = game_ename;
	}
	
}
