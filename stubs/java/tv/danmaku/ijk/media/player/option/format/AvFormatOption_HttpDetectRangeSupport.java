// Stand-in for ijkplayer's format option "http-detect-range-support"
// (tv.danmaku.ijk.media.player.option.format.AvFormatOption_HttpDetectRangeSupport): the value IjkPlayer sets.
package tv.danmaku.ijk.media.player.option.format;

public final class AvFormatOption_HttpDetectRangeSupport {
	public static final AvFormatOption_HttpDetectRangeSupport Disable = new AvFormatOption_HttpDetectRangeSupport("0");

	private final String value;

	private AvFormatOption_HttpDetectRangeSupport(String value) {
		this.value = value;
	}

	public String getName() {
		return "http-detect-range-support";
	}

	public String getValue() {
		return value;
	}
}
