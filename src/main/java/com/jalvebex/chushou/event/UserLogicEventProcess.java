/*
 * Handles user-level events: logging out to the login screen, reopening login from any context,
 * and showing or releasing the share panel. A share request first releases earlier panels, fetches
 * share details from the server and falls back to locally built values on failure. Both paths go
 * through share, which configures the panel, wires analytics and caches the panel in oksCaches
 * until the next release.
 */
package com.jalvebex.chushou.event;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;

import com.jalvebex.chushou.api.ResponseCallback;
import com.jalvebex.chushou.api.SocialApi;
import com.jalvebex.chushou.event.vo.LoginEvent;
import com.jalvebex.chushou.event.vo.ReLoginEvent;
import com.jalvebex.chushou.event.vo.ReleaseShareEvent;
import com.jalvebex.chushou.event.vo.ShowShareEvent;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.model.TagInfo;
import com.jalvebex.chushou.ui.LoginActitity;
import com.jalvebex.chushou.util.AppPreferences;
import com.jalvebex.chushou.util.ClickThrottle;
import com.jalvebex.chushou.util.LabelUtils;
import com.jalvebex.chushou.util.ShareHelper;
import com.tendcloud.tenddata.TCAgent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class UserLogicEventProcess {
    /**
     * The list is created lazily in onEvent(ReleaseShareEvent). onEvent(ShowShareEvent) calls that first, so
     * share() always finds it non-null.
     */
    private List<OnekeyShare> oksCaches = null;

    public void onEvent(LoginEvent event) {
        Activity activity = event.activity;
        if (activity == null){
            return;
        }
        // Stored preferences are cleared before login opens; a null activity leaves everything
        // untouched.
        AppPreferences.getInstance().clearAll();
        Intent intent = new Intent(activity, LoginActitity.class);
        activity.startActivity(intent);
        activity.finish();
    }

    public void onEvent(ReLoginEvent event) {
        Context context = event.context;
        if (context == null) {
            return;
        }
        // Only the splash image is reset here, unlike LoginEvent, which clears all preferences.
        AppPreferences.getInstance().setSplashImage(null);
        Intent intent = new Intent(context, LoginActitity.class);
        // Needed because the context may not be an Activity, and starting an activity from a
        // non-Activity context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 分享
     */
    public void onEvent(final ShowShareEvent event) {
        // Releases any panel left from an earlier share before a new one can open.
        onEvent((ReleaseShareEvent) null);
        if (event.view != null) {
            ClickThrottle.getInstance().disableClick(event.view);
        }
        SocialApi.getInstance().getShareDetail(event.mType, event.mTargetType, new ResponseCallback<TagInfo>() {
            @Override
            public void onSuccess(TagInfo data) {
                share(data, event);
            }

            @Override
            public void onFailure(int code, String message) {
                if (event.context == null) {
                    return;
                }
                // The fallback fills TagInfo in the layout that share reads: url becomes the
                // title, icon the text (share content plus the room url when one exists),
                // description the title link, and name the avatar image url.
                TagInfo data = new TagInfo();
                data.url = event.context.getString(R.string.str_ssdk_share_title);
                data.description = AppPreferences.getInstance().getRoomUrl();
                data.icon = event.context.getString(R.string.str_ssdk_share_content);
                if (!TextUtils.isEmpty(data.description)) {
                    data.icon += data.description;
                }
                data.name = AppPreferences.getInstance().getAvatar();
                share(data, event);
            }
        });
    }

    private void share(TagInfo data, final ShowShareEvent event) {
        final Context context = event.context;
        if (context == null) {
            return;
        }

        OnekeyShare oks;

        ShareHelper.ShareBuilder builder = new ShareHelper.ShareBuilder(context);
        builder.setTitle(data.url)
                .setText2(data.icon)
                .setTitleUrl(data.description);

        // Types "6" and "7" share a local image file from event.extra; every other type uses the
        // image URL in data.name.
        if (TextUtils.equals(event.mType, "6") || TextUtils.equals(event.mType, "7")) {
            builder.setImagePath(event.extra);
        } else {
            builder.setImageUrl(data.name);
        }

        builder.setPlatforms(data.tagIds).setItemClickListener(new ShareHelper.OnItemClickListener() {
            @Override
            public void onItemClick(Platform platform, Platform.ShareParams shareParams) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("分享到", LabelUtils.getPlatformName(platform));
                if (shareParams != null && !TextUtils.isEmpty(shareParams.getExtInfo())) {
                    map.put("视频", shareParams.getExtInfo());
                }
                if (TextUtils.equals(event.mType, "6")) {
                    map.put("截屏", "");
                } else if (TextUtils.equals(event.mType, "7")) {
                    map.put("荣耀", "");
                }
                // Records the chosen platform, the video info when present, and a marker for type
                // 6 or 7 under the share event.
                TCAgent.onEvent(context, "分享", null, map);
            }
        });

        // The frosted theme needs the panel built first so that event.data, which must be a View,
        // can be set as the edit page background before showing.
        if (event.mTheme == OnekeyShareTheme.FROSTED) {
            oks = builder.build();
            oks.setEditPageBackground((View) event.data);
            oks.setTheme(OnekeyShareTheme.FROSTED);
            oks.show(context);
        } else {
            oks = builder.show();
        }
        // The panel is kept so the next onEvent(ReleaseShareEvent) can release its references.
        oksCaches.add(oks);
    }

    public void onEvent(ReleaseShareEvent event) {
        if (oksCaches == null) {
            oksCaches = new LinkedList<>();
        }
        // Each cached panel releases its references before the list is emptied; null entries are
        // skipped.
        for (Iterator iterator = oksCaches.iterator(); iterator.hasNext(); ) {
            OnekeyShare oks = (OnekeyShare) iterator.next();
            if (oks != null) {
                oks.releaseReference();
            }
        }
        oksCaches.clear();
    }
}
