package com.jalvebex.chushou.event.vo;

import com.jalvebex.chushou.model.FeedInfo;

/** 删除动态 */
public class DeleteDynamicEvent {
	public FeedInfo dynamic;

	public DeleteDynamicEvent(FeedInfo dynamic) {
		this.dynamic = dynamic;
	}
}
