package com.jalvebex.chushou.event.vo;

import com.jalvebex.chushou.view.CsSpacePictureWall;

/** 点击动态图片 */
public class ClickAttachEvent {
	public CsSpacePictureWall.ImageTag clickItemData;

	public ClickAttachEvent(CsSpacePictureWall.ImageTag clickItemData) {
		this.clickItemData = clickItemData;
	}
}
