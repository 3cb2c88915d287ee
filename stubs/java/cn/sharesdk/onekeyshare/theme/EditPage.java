// Stand-in for OnekeyShare's edit page (cn.sharesdk.onekeyshare.theme.EditPage): a dialog to edit the
// text; "分享" returns, under "editRes", the share data for each platform.
package cn.sharesdk.onekeyshare.theme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.EditPageFakeActivity;

public class EditPage extends EditPageFakeActivity {
	@Override
	public void onCreate() {
		final EditText text = new EditText(context);
		text.setText((String) shareParamMap.get("text"));
		new AlertDialog.Builder(context)
				.setTitle(platforms.get(0).getName())
				.setView(text)
				.setPositiveButton("分享", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						HashMap<Platform, HashMap<String, Object>> editRes = new HashMap<Platform, HashMap<String, Object>>();
						for (Platform platform : platforms) {
							HashMap<String, Object> data = new HashMap<String, Object>(shareParamMap);
							data.put("text", text.getText().toString());
							data.put("platform", platform.getName());
							editRes.put(platform, data);
						}
						HashMap<String, Object> res = new HashMap<String, Object>();
						res.put("editRes", editRes);
						setResult(res);
						finish();
					}
				})
				.setNegativeButton("取消", null)
				.show();
	}
}
