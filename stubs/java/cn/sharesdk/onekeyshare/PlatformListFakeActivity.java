// Stand-in for OnekeyShare's cn.sharesdk.onekeyshare.PlatformListFakeActivity: the listener type a
// platform list tells of a click.
package cn.sharesdk.onekeyshare;

import android.view.View;

import java.util.List;

public class PlatformListFakeActivity {
	public interface OnShareButtonClickListener {
		void onClick(View v, List<Object> checkPlatforms);
	}
}
