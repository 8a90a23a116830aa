/*
 * Holds one game role's server id, role id, name and level as strings, set once through the
 * constructor and serializable with a fixed serialVersionUID.
 */
package com.brinevia.sdk;

import java.io.Serializable;

/**
 * 角色信息：区服、角色id、角色名、角色等级
 */
public class RoleInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String serverId;
	private String roleId;
	private String roleName;
	private String roleLevel;

	public RoleInfo(String serverId, String roleId, String roleName, String roleLevel) {
		this.serverId = serverId;
		this.roleId = roleId;
		this.roleName = roleName;
		this.roleLevel = roleLevel;
	}
}
