/*
 * Declares the application id string for this management app.
 */
package com.jalmevik.user.apps.qlc.management.common;

/**
 * 描述: 个性化流程机构变更流程常量
 */
public interface ConstantTool {

	public static final String APP_ID = "com.jalmevik.user.apps.qlc.management";

}
