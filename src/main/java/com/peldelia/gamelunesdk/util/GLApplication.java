/*
 * Process-wide singleton holding the init parameters and the current user; the user is never null,
 * and an empty User stands for no login.
 */
package com.peldelia.gamelunesdk.util;

import com.peldelia.gamelunesdk.bean.User;
import com.peldelia.gamelunesdk.pojo.GLInitParam;

/**
 * SDK 全局数据：初始化参数和当前登录用户
 */
public class GLApplication {

	private static GLApplication instance;

	private GLInitParam initParam;
	private User user = new User();

	private GLApplication() {
	}

	public static synchronized GLApplication getInstance() {
		if (instance == null) {
			instance = new GLApplication();
		}
		return instance;
	}

	public GLInitParam getInitParam() {
		return initParam;
	}

	public void setInitParam(GLInitParam initParam) {
		this.initParam = initParam;
	}

	/** 当前用户，未登录时为空 User（不为 null） */
	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		// Passing null resets to an empty User, the same state that clearUser leaves.
		this.user = user == null ? new User() : user;
	}

	public void clearUser() {
		this.user = new User();
	}
}
