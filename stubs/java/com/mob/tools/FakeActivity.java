// Stand-in for MobTools' com.mob.tools.FakeActivity (not served): a page shown in place of an Activity
// that hands its result to the page that asked for it.
package com.mob.tools;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

public class FakeActivity {
	protected Context context;
	private FakeActivity resultReceiver;
	private HashMap<String, Object> result;

	public void showForResult(Context context, Intent intent, FakeActivity resultReceiver) {
		this.context = context;
		this.resultReceiver = resultReceiver;
		onCreate();
	}

	public void onCreate() {
	}

	public void setResult(HashMap<String, Object> result) {
		this.result = result;
	}

	public void finish() {
		if (resultReceiver != null) {
			resultReceiver.onResult(result);
		}
	}

	public void onResult(HashMap<String, Object> data) {
	}
}
