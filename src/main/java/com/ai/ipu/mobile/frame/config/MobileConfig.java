/*
 * Lazily parses assets/mobile-config.xml once into two maps: config elements give name-to-value
 * settings and plugin elements give name-to-class names. getInstance builds the single instance
 * under a lock and turns any read or parse failure into IllegalStateException; lookups afterwards
 * just read the maps.
 */
package com.ai.ipu.mobile.frame.config;

import android.util.Xml;

import com.ai.ipu.mobile.app.IpuApplication;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * assets/mobile-config.xml 中的配置项(config)与插件注册(plugin: 名称 → 类)
 */
public class MobileConfig {
	private static final String CONFIG_FILE = "mobile-config.xml";
	private static MobileConfig instance;
	private final Map<String, String> configs = new HashMap<String, String>();
	private final Map<String, String> plugins = new HashMap<String, String>();

	private MobileConfig() throws Exception {
		InputStream in = IpuApplication.getContext().getAssets().open(CONFIG_FILE);
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			// Visits every start tag at any depth; other element names are ignored, and a repeated
			// name keeps its last value.
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getAttributeValue(null, "name");
				if ("config".equals(parser.getName())) {
					configs.put(name, parser.getAttributeValue(null, "value"));
				} else if ("plugin".equals(parser.getName())) {
					plugins.put(name, parser.getAttributeValue(null, "class"));
				}
			}
		} finally {
			// Closed in finally so the asset stream is freed even when parsing fails.
			in.close();
		}
	}

	public static synchronized MobileConfig getInstance() {
		if (instance == null) {
			try {
				instance = new MobileConfig();
			} catch (Exception e) {
				// instance stays null on failure, so the next call tries to read the file again.
				throw new IllegalStateException("Cannot read " + CONFIG_FILE, e);
			}
		}
		return instance;
	}

	public String getConfigValue(String name, String defValue) {
		String value = configs.get(name);
		// A config entry with no value attribute is stored as null and so also falls back to
		// defValue.
		return value == null ? defValue : value;
	}

	public String getPluginClass(String name) {
		return plugins.get(name);
	}
}
