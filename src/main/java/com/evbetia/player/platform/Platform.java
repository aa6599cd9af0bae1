/*
 * Gives the rest of the player one static access point to the platform implementation and its view
 * factory, and creates S3 upload clients.
 */
package com.evbetia.player.platform;

import com.evbetia.player.app.report.upload.PlatformS3Client;
import com.evbetia.player.app.report.upload.PlatformS3ClientConf;
import com.evbetia.player.platform.util.S3AndroidClient;

/**
 * Entry point to the platform: {@link #INSTANCE} for platform services and {@link #UI} for
 * creating views. Both are the Android implementations.
 */
public final class Platform {
	/**
	 * Declared before UI because static fields initialize in source order and UI is read from this
	 * instance. If INSTANCE is reassigned later, UI still points at the old instance's factory.
	 */
	public static IPlatform INSTANCE = new PlatformImpl();

	public static IPlatformUI UI = INSTANCE.getUI();

	private Platform() {
	}

	/**
	 * @return milliseconds since boot, including sleep
	 */
	public static long elapsedRealtime() {
		return INSTANCE.elapsedRealtime();
	}

	/**
	 * @return a client that uploads files to the S3 bucket of the configuration
	 */
	public static PlatformS3Client createS3Client(PlatformS3ClientConf conf) {
		return new S3AndroidClient(conf);
	}
}
