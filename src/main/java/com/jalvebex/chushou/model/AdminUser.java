package com.jalvebex.chushou.model;

/** 用户信息 */
public class AdminUser {
	public String uid = null;/**<用户Id*/
	public String nickname = null;/**<昵称*/
	public String avatar = null;/**<头像*/
	public String gender = null;/**<性别*/
	public int point = 0;/**<等级积分*/
	public String bankCard = null;/**<银行卡*/
	public String idCard = null;/**<身份证*/
	public String phone = null;/**<手机*/
	public int professional = 0;/**<是否为职业游戏主播*/
	public String silentTypeName = null;/**<禁言类型*/
}
