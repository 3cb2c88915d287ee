package com.jalvebex.chushou.util;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.jalvebex.chushou.lu.R;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class ShareHelper {
	public static interface OnItemClickListener {
		public void onItemClick(Platform p, Platform.ShareParams params);
	}

	/**
	 * Setters fill a private ShareHelper. The share callbacks read its listener and extInfo when
	 * an item is chosen, not when built.
	 */
	public static class ShareBuilder {
		private Context context = null;
		private ShareHelper content = null;
		private ShareBuilder() {
		}
		/**
		 * The bundled icon is written to the files directory only when missing, and it becomes the
		 * default image.
		 */
		public ShareBuilder(Context ctx) {
			context = ctx;
			content = new ShareHelper();
			String defaultImage = ctx.getFilesDir().getPath() + File.separator + "record_share_icon.png";
			File f = new File(defaultImage);
			if (!f.exists()) {
				Bitmap bitmap = BitmapFactory
						.decodeResource(ctx.getResources(),
								R.drawable.record_share_icon);
				FileOutputStream stream = null;
				try {
					stream = new FileOutputStream(f);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					IoUtils.closeSilently(stream);
					bitmap.recycle();
				}
			}
			content.imagePath = defaultImage;
		}
		public ShareBuilder setItemClickListener(OnItemClickListener l) {
			content.itemClickListener = l;
			return this;
		}
		public ShareBuilder setTitle(String title) {
			content.title = title;
			return this;
		}
		public ShareBuilder setText2(String text) {
			content.text = text;
			return this;
		}
		public ShareBuilder setPlatforms(ArrayList<Integer> platforms) {
			content.platforms = platforms;
			return this;
		}
		public ShareBuilder setImageUrl(String url) {
			content.imageUrl = url;
			return this;
		}
		public ShareBuilder setImagePath(String path) {
			content.imagePath = path;
			return this;
		}
		public ShareBuilder setTitleUrl(String url) {
			content.url = url;
			return this;
		}
		public OnekeyShare build() {
			ShareSDK.initSDK(context);
			OnekeyShare oks = new OnekeyShare();
			oks.setTitle(content.title);
			oks.setTitleUrl(content.url);
			oks.setText(content.text);
			// An image URL takes precedence over the image path.
			if (!TextUtils.isEmpty(content.imageUrl)) {
				oks.setImageUrl(content.imageUrl);
			} else if (!TextUtils.isEmpty(content.imagePath)) {
				oks.setImagePath(content.imagePath);
			}
			oks.setUrl(content.url);
			if (!TextUtils.isEmpty(content.comment)) {
				oks.setComment(content.comment);
			}
			// Site name and URL fall back to the app name and a fixed download page.
			if (!TextUtils.isEmpty(content.siteName)) {
				oks.setSite(content.siteName);
			} else {
				oks.setSite(context.getString(R.string.app_name));
			}
			if (!TextUtils.isEmpty(content.siteUrl)) {
				oks.setSiteUrl(content.siteUrl);
			} else {
				oks.setSiteUrl("http://download.example/app");
			}
			// hide every platform (1..5) that is not in the requested list
			if (content.platforms != null && content.platforms.size() > 0 && !content.platforms.contains(-1)) {
				// A null or empty list, or one containing -1, shows all. For example, [2, 4] hides
				// codes 1, 3 and 5: SinaWeibo, QZone and WechatMoments.
				ArrayList<Integer> hiddenPlatforms = new ArrayList<Integer>();
				for (int i = 1; i <= 5; i++) {
					if (!content.platforms.contains(i)) {
						hiddenPlatforms.add(i);
					}
				}
				for (int p : hiddenPlatforms) {
					if (p == 1) {
						oks.addHiddenPlatform("SinaWeibo");
					} else if (p == 2) {
						oks.addHiddenPlatform("QQ");
					} else if (p == 3) {
						oks.addHiddenPlatform("QZone");
					} else if (p == 4) {
						oks.addHiddenPlatform("Wechat");
					} else if (p == 5) {
						oks.addHiddenPlatform("WechatMoments");
					}
				}
			}
			
			oks.setSilent(false);
			oks.setTheme(OnekeyShareTheme.CLASSIC);
			oks.disableSSOWhenAuthorize();
			oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
				@Override
				public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
					if(platform.getName().equals(SinaWeibo.NAME)){
						String text = paramsToShare.getText();
					    // Weibo gets the URL appended straight after the text, with no separator.
					    text += paramsToShare.getUrl();
						paramsToShare.setText(text);
					}
					if (content.itemClickListener != null) {
						// extInfo is attached only when a listener is set and extInfo is
						// non-empty.
						if (!TextUtils.isEmpty(content.extInfo)) {
							paramsToShare.setExtInfo(content.extInfo);
						}
						content.itemClickListener.onItemClick(platform, paramsToShare);
					}
				}});
			return oks;
		}
		/**
		 * Adds a copy entry that puts the share URL on the clipboard. Its listener call gets a
		 * null platform, and null params unless extInfo is set.
		 */
		public OnekeyShare buildWithCopy() {
			OnekeyShare shares = build();
			Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_copy);
			shares.setCustomerLogo(logo, logo, context.getResources().getString(R.string.copy), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE); 
					cm.setText(content.url);
					CommonUtils.showToast(context.getString(R.string.copy_success));
					if (content.itemClickListener != null) {
						Platform.ShareParams params = null;
						if (!TextUtils.isEmpty(content.extInfo)) {
							params = new Platform.ShareParams();
							params.setExtInfo(content.extInfo);
						}
						content.itemClickListener.onItemClick(null, params);
					}
				}});	
			return shares;
		}
		
		/**
		 * Shows the sheet, including the copy entry.
		 */
		public OnekeyShare show() {
			OnekeyShare shares = buildWithCopy();
			shares.show(context);
			return shares;
		}
	}

	public ShareHelper() {
	}

	private String title = null;
	private String text = null;
	private String imageUrl = null;
	private String imagePath = null;
	private String url = null;
	private String siteName = null;
	private String siteUrl = null;
	private String comment = null;
	private OnItemClickListener itemClickListener = null;
	private ArrayList<Integer> platforms = null;
	private String extInfo = null;
}
