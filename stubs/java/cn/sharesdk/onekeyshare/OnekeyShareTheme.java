// Stand-in for OnekeyShare's cn.sharesdk.onekeyshare.OnekeyShareTheme (the share SDK's UI, not served).
package cn.sharesdk.onekeyshare;

public enum OnekeyShareTheme {
	CLASSIC,
	FROSTED,
	CUSTOM1
}
