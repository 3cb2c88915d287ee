package com.jalvebex.chushou.model;

/** 动态附件(图片) */
public class FeedAttachment {
	public int index = 0;/**<序号*/
	public int type = 0;/**<类型*/
	public String url = null;/**<图片地址*/
	public int width = 0;
	public int height = 0;
	public String thumbnail = null;/**<缩略图*/
	public String smallerThumbnail = null;/**<小缩略图*/

	/** 图片墙按toString()加载图片 */
	@Override
	public String toString() {
		return url;
	}
}
