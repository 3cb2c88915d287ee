// Stand-in for ijkplayer's tv.danmaku.ijk.media.player.IjkLibLoader, the type of
// IjkMediaPlayer.loadLibrariesOnce's argument (the app passes null).
package tv.danmaku.ijk.media.player;

public interface IjkLibLoader {
	void loadLibrary(String libName);
}
