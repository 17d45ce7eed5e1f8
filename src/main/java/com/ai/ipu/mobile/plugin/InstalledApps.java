/*
 * Checks a comma-separated list of package names against the PackageManager and calls back with
 * the installed ones, comma-separated, in input order.
 */
package com.ai.ipu.mobile.plugin;

import android.content.pm.PackageManager;

import com.ai.ipu.mobile.frame.IIpuMobile;
import com.ai.ipu.mobile.frame.plugin.Plugin;

import org.json.JSONArray;

public class InstalledApps extends Plugin {

	public InstalledApps(IIpuMobile ipumobile) {
		super(ipumobile);
	}

	/**
	 * 判断手机上哪些应用已经安装,回调返回已安装的应用对应的android包名,逗号分隔
	 * 
	 * @param params 应用列表对应的android包名,逗号分隔
	 * @throws Exception
	 */
	public void detectApps(JSONArray params) throws Exception {
		String packages = params.getString(0);
		String result = detectApps(packages);
		callback(result);
	}

	public String detectApps(String packages) {
		String[] pkgs = packages.split(",");
		PackageManager pm = context.getPackageManager();
		StringBuilder builder = new StringBuilder();
		for (String pkg : pkgs) {
			try {
				// getPackageInfo throws NameNotFoundException for an absent package, and the empty
				// catch skips it. The lookup uses the trimmed name, but the untrimmed name is
				// appended.
				pm.getPackageInfo(pkg.trim(), 0);
				builder.append(pkg).append(",");
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		// Drops the trailing comma. With no matches the builder is empty and "" is returned.
		if (builder.length() > 1) {
			builder.setLength(builder.length() - 1);
		}
		return builder.toString();
	}
}
