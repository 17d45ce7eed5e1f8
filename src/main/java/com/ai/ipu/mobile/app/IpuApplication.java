/*
 * Keeps the running Application in a static field during onCreate so static helpers can reach a
 * Context; getContext returns null before onCreate has run.
 */
package com.ai.ipu.mobile.app;

import android.app.Application;
import android.content.Context;

/**
 * 应用入口, 为不带上下文的静态工具类提供应用上下文
 */
public class IpuApplication extends Application {
	private static IpuApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static Context getContext() {
		return instance;
	}
}
