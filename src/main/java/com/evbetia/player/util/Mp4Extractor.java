/*
 * Reads the total duration of a video track in whole milliseconds, multiplying the seconds from
 * the track metadata by 1000 and flooring, so 12.3456 gives 12345. Any failure, including a file
 * without a video track, is logged as a warning and yields 0.
 */
package com.evbetia.player.util;

import com.evbetia.player.app.conf.AppContext;

import java.io.File;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;

public class Mp4Extractor {
	public static long getDuration(File file) {
		try (FileChannelWrapper ch = NIOUtils.readableChannel(file)) {
			FrameGrab grab = FrameGrab.createFrameGrab(ch);
			DemuxerTrack video = grab.getVideoTrack();
			return (long) Math.floor(video.getMeta().getTotalDuration() * 1000);
		} catch (Throwable err) {
			AppContext.logger().warn(Mp4Extractor.class, "can't parse " + file + " for duration");
			return 0;
		}
	}
}
