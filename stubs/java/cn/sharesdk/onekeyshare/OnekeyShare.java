// Stand-in for OnekeyShare's cn.sharesdk.onekeyshare.OnekeyShare (the share SDK's sheet, not served).
// show() lists the platforms that are not hidden and the custom entries in a plain dialog titled with
// the share's title; a chosen platform gets the share data (through the edit page unless direct), the
// app's callback may change it, and the platform reports it done, which shows "分享成功". Nothing is
// sent anywhere.
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Toast;

import com.mob.tools.FakeActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.theme.EditPage;

public class OnekeyShare {
	private final HashMap<String, Object> shareParamsMap = new HashMap<String, Object>();
	private final HashMap<String, String> hiddenPlatforms = new HashMap<String, String>();
	private final ArrayList<CustomerLogo> customers = new ArrayList<CustomerLogo>();
	private boolean silent;
	private ShareContentCustomizeCallback customizeCallback;
	private View bgView;
	private AlertDialog dialog;
	private final PlatformActionListener callback = new PlatformActionListener() {
		@Override
		public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
			Toast.makeText(platform.getContext(), "分享成功", Toast.LENGTH_SHORT).show();
		}
	};

	public void setTitle(String title) {
		shareParamsMap.put("title", title);
	}

	public void setTitleUrl(String titleUrl) {
		shareParamsMap.put("titleUrl", titleUrl);
	}

	public void setText(String text) {
		shareParamsMap.put("text", text);
	}

	public void setImagePath(String imagePath) {
		shareParamsMap.put("imagePath", imagePath);
	}

	public void setImageUrl(String imageUrl) {
		shareParamsMap.put("imageUrl", imageUrl);
	}

	public void setUrl(String url) {
		shareParamsMap.put("url", url);
	}

	public void setComment(String comment) {
		shareParamsMap.put("comment", comment);
	}

	public void setSite(String site) {
		shareParamsMap.put("site", site);
	}

	public void setSiteUrl(String siteUrl) {
		shareParamsMap.put("siteUrl", siteUrl);
	}

	public void addHiddenPlatform(String platform) {
		hiddenPlatforms.put(platform, platform);
	}

	public HashMap<String, String> getHiddenPlatform() {
		return hiddenPlatforms;
	}

	public HashMap<String, Object> getShareParamsMap() {
		return shareParamsMap;
	}

	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	public void setTheme(OnekeyShareTheme theme) {
		// one plain sheet serves every theme
	}

	public void disableSSOWhenAuthorize() {
		// nothing signs in: a share is never sent
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
		customizeCallback = callback;
	}

	public void setEditPageBackground(View bgView) {
		this.bgView = bgView;
	}

	public boolean isDialogMode() {
		// every page of this stand-in is a dialog already
		return false;
	}

	public void setCustomerLogo(Bitmap enableLogo, Bitmap disableLogo, String label, View.OnClickListener ocl) {
		CustomerLogo logo = new CustomerLogo();
		logo.label = label;
		logo.listener = ocl;
		customers.add(logo);
	}

	public void show(final Context context) {
		ShareSDK.initSDK(context);
		final ArrayList<Object> items = new ArrayList<Object>();
		ArrayList<String> labels = new ArrayList<String>();
		for (Platform platform : ShareSDK.getPlatformList()) {
			if (!hiddenPlatforms.containsKey(platform.getName())) {
				items.add(platform);
				labels.add(platform.getName());
			}
		}
		for (CustomerLogo logo : customers) {
			items.add(logo);
			labels.add(logo.label);
		}
		dialog = new AlertDialog.Builder(context)
				.setTitle((String) shareParamsMap.get("title"))
				.setItems(labels.toArray(new String[labels.size()]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						Object item = items.get(which);
						if (item instanceof CustomerLogo) {
							((CustomerLogo) item).listener.onClick(dialog.getListView());
						} else if (silent || ShareCore.isDirectShare((Platform) item)) {
							HashMap<Platform, HashMap<String, Object>> data = new HashMap<Platform, HashMap<String, Object>>();
							data.put((Platform) item, new HashMap<String, Object>(shareParamsMap));
							share(context, data);
						} else {
							showEditPage(context, (Platform) item);
						}
					}
				})
				.show();
	}

	private void showEditPage(Context context, Platform platform) {
		EditPage page = new EditPage();
		page.setBackgroundView(bgView);
		page.setShareData(shareParamsMap);
		ArrayList<Platform> platforms = new ArrayList<Platform>();
		platforms.add(platform);
		page.setPlatforms(platforms);
		page.showForResult(context, null, new FakeActivity() {
			@Override
			public void onResult(HashMap<String, Object> res) {
				if (res != null && res.containsKey("editRes")) {
					share((HashMap) res.get("editRes"));
				}
			}
		});
	}

	/** Shares what the edit page returned: each platform with its share data. */
	public void share(HashMap editRes) {
		share(null, (HashMap<Platform, HashMap<String, Object>>) editRes);
	}

	public void share(Context context, HashMap<Platform, HashMap<String, Object>> shareData) {
		for (Map.Entry<Platform, HashMap<String, Object>> entry : shareData.entrySet()) {
			Platform platform = entry.getKey();
			Platform.ShareParams params = new Platform.ShareParams(entry.getValue());
			if (customizeCallback != null) {
				customizeCallback.onShare(platform, params);
			}
			platform.setPlatformActionListener(callback);
			platform.share(params);
		}
	}

	public void releaseReference() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = null;
		bgView = null;
	}
}
