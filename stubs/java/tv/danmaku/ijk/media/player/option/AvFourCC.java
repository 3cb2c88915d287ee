// Stand-in for ijkplayer's overlay pixel formats (tv.danmaku.ijk.media.player.option.AvFourCC): the one
// IjkPlayer picks.
package tv.danmaku.ijk.media.player.option;

public enum AvFourCC {
	SDL_FCC_RV32
}
