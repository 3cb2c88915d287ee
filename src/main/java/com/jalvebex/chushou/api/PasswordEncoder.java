package com.jalvebex.chushou.api;

import com.jalvebex.chushou.util.Md5Digest;

/**
 * 登录密码编码
 */
public class PasswordEncoder {
	/** 密码取MD5后提交 */
	public static String encode(String password) {
		return Md5Digest.md5Of(password);
	}
}
