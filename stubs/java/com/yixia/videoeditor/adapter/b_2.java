// Stand-in for the clip SDK's clipper (com.yixia.videoeditor.adapter.b_2, the name the app calls; the SDK
// is not served). a().a(src, dst, start, length, callback) copies the part of src from start ("mm:ss" or
// "HH:mm:ss") for length into dst, track by track without re-encoding, through Android's MediaExtractor
// and MediaMuxer, on a worker thread.
package com.yixia.videoeditor.adapter;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;

public class b_2 {
	private static final b_2 instance = new b_2();

	public static b_2 a() {
		return instance;
	}

	public void a(final String src, final String dst, final String start, final String length, final a_2 callback) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					clip(src, dst, toMicros(start), toMicros(length));
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.a(dst);
						}
					});
				} catch (final Exception e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.b(e.toString());
						}
					});
				}
			}
		}).start();
	}

	private static long toMicros(String time) {
		long seconds = 0;
		for (String part : time.split(":")) {
			seconds = seconds * 60 + Long.parseLong(part.trim());
		}
		return seconds * 1000000L;
	}

	private static void clip(String src, String dst, long startUs, long lengthUs) throws Exception {
		MediaExtractor extractor = new MediaExtractor();
		MediaMuxer muxer = null;
		try {
			extractor.setDataSource(src);
			muxer = new MediaMuxer(dst, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			int trackCount = extractor.getTrackCount();
			int[] muxerTracks = new int[trackCount];
			int bufferSize = 1024 * 1024;
			for (int i = 0; i < trackCount; i++) {
				MediaFormat format = extractor.getTrackFormat(i);
				extractor.selectTrack(i);
				muxerTracks[i] = muxer.addTrack(format);
				if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
					bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
				}
			}
			ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			// starts at the key frame at or before the start, so the clip begins with a whole picture
			extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
			long firstUs = -1;
			muxer.start();
			while (true) {
				info.size = extractor.readSampleData(buffer, 0);
				long timeUs = extractor.getSampleTime();
				if (info.size < 0 || timeUs > startUs + lengthUs) {
					break;
				}
				if (firstUs < 0) {
					firstUs = timeUs;
				}
				if (timeUs >= firstUs) {
					info.offset = 0;
					info.presentationTimeUs = timeUs - firstUs;
					info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
					muxer.writeSampleData(muxerTracks[extractor.getSampleTrackIndex()], buffer, info);
				}
				extractor.advance();
			}
			muxer.stop();
		} finally {
			extractor.release();
			if (muxer != null) {
				muxer.release();
			}
		}
	}
}
