// Stand-in for OnekeyShare's cn.sharesdk.onekeyshare.EditPageFakeActivity: the edit page's data; the
// page itself is theme.EditPage.
package cn.sharesdk.onekeyshare;

import android.view.View;

import com.mob.tools.FakeActivity;

import java.util.HashMap;
import java.util.List;

import cn.sharesdk.framework.Platform;

public class EditPageFakeActivity extends FakeActivity {
	protected View backgroundView;
	protected HashMap<String, Object> shareParamMap;
	protected List<Platform> platforms;
	protected boolean dialogMode;

	public void setBackgroundView(View bgView) {
		backgroundView = bgView;
	}

	public void setShareData(HashMap<String, Object> data) {
		shareParamMap = data;
	}

	public void setPlatforms(List<Platform> platforms) {
		this.platforms = platforms;
	}

	public void setDialogMode() {
		dialogMode = true;
	}
}
