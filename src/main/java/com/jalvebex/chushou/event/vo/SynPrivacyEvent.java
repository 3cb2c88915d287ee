package com.jalvebex.chushou.event.vo;

import com.jalvebex.chushou.screenrecord.ScreenRecorder;

/** 隐私模式开关, 由录制服务填入当前的录制线程 */
public class SynPrivacyEvent {
	public boolean isPrivacyModel;
	public ScreenRecorder mRecord;

	public SynPrivacyEvent(boolean isPrivacyModel) {
		this.isPrivacyModel = isPrivacyModel;
	}
}
