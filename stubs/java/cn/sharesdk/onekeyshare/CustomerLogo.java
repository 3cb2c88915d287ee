// Stand-in for OnekeyShare's cn.sharesdk.onekeyshare.CustomerLogo: an extra entry of the share sheet
// (e.g. "copy link") that runs its own listener.
package cn.sharesdk.onekeyshare;

import android.view.View;

public class CustomerLogo {
	public String label;
	public View.OnClickListener listener;
}
