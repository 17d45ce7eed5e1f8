/*
 * Answers calls from the web layer about the host app. Each public method takes a JSONArray of
 * arguments, reads something from the Android context or PackageManager, and hands one string back
 * through callback. The exception is changeTextSize, which only stores a setting and shows a
 * toast. Cache size and cache clearing go to DataCleanManager. Version, package name, label and
 * icon all come from the app's own package entry, looked up by context.getPackageName().
 */
package com.ai.ipu.mobile.common.appinfo;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.ai.ipu.basic.string.Base64;
import com.ai.ipu.mobile.data.SharedPrefUtil;
import com.ai.ipu.mobile.frame.IIpuMobile;
import com.ai.ipu.mobile.frame.config.MobileConfig;
import com.ai.ipu.mobile.frame.plugin.Plugin;
import com.ai.ipu.mobile.ui.HintUtil;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设置插件
 */
public class AppMenuSettingPlugin extends Plugin {

	/**
	 * AppMenuSettingPlugin
	 * 
	 * @param ipuMobile
	 *            IPU应用
	 */
	public AppMenuSettingPlugin(IIpuMobile ipuMobile) {
		super(ipuMobile);
	}

	/**
	 * 获取缓存大小
	 * 
	 * @param json
	 *            参数(JsonArray)
	 * @throws Exception
	 *             获取异常
	 */
	public void getCacheSize(JSONArray json) throws Exception {
		// Measures only the directory returned by getCacheDir(); the string from DataCleanManager
		// goes to callback unchanged.
		String result = DataCleanManager.getCacheSize(context.getCacheDir());
		callback(result);
	}

	/**
	 * 清除应用缓存
	 * 
	 * @param json
	 *            参数(JsonArray)
	 * @throws Exception
	 *             清除异常
	 */
	public void clearCache(JSONArray json) throws Exception {
		DataCleanManager.cleanInternalCache(context);
		// Reports the fixed string "suc" once cleanInternalCache returns; if it throws, the
		// exception propagates and no callback is made.
		callback("suc");
	}

	/**
	 * 获取版本号
	 * 
	 * @param json
	 *            参数(JsonArray)
	 * @throws Exception
	 *             获取异常
	 */
	public void getAppVersion(JSONArray json) throws Exception {
		PackageInfo packInfo = context
				.getPackageManager().getPackageInfo(
						context.getPackageName(),
						PackageManager.GET_CONFIGURATIONS);
		// versionName is the human-readable version from the manifest, not the integer
		// versionCode.
		String versionName = packInfo.versionName;
		callback(versionName);
	}

	/**
	 * 获取包名
	 * 
	 * @param json
	 *            参数(JsonArray)
	 * @throws Exception
	 *             获取异常
	 */
	public void getPackageName(JSONArray json) throws Exception {
		String packageName = context
				.getPackageName();
		callback(packageName);
	}

	/**
	 * 获取应用名称或者标签
	 * 
	 * @param json
	 *            参数(JsonArray)
	 * @throws Exception
	 *             获取异常
	 */
	public void getAppName(JSONArray json) throws Exception {
		ApplicationInfo applicationInfo = 
				context.getPackageManager()
				.getApplicationInfo(
						context.getPackageName(),
						PackageManager.GET_CONFIGURATIONS);
		String appName = (String) applicationInfo
				.loadLabel(context.getPackageManager());
		callback(appName);
	}

	/**
	 * 获取应用icon,base64字符串
	 * 
	 * @param json
	 *            参数(JsonArray)
	 * @throws Exception
	 *             获取异常
	 */
	public void getAppIcon(JSONArray json) throws Exception {
		ApplicationInfo applicationInfo = context.getPackageManager()
				.getApplicationInfo(
						context.getPackageName(),
						PackageManager.GET_CONFIGURATIONS);
		Drawable icon = applicationInfo.loadIcon(context
				.getPackageManager());
		// Drawn onto a bitmap of its own size, so an adaptive or vector launcher icon works as well
		// as a BitmapDrawable.
		Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		icon.draw(canvas);
		// The PNG bytes are Base64-encoded into one string, so the caller gets the whole icon
		// image as text; the quality value 100 has no effect for lossless PNG.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		String iconBase64 = Base64.encode(baos.toByteArray());
		callback(iconBase64);
	}

	/**
	 * 改变字体大小
	 * 
	 * @param json
	 *            参数(JsonArray)
	 * @throws Exception
	 *             获取异常
	 */
	public void changeTextSize(JSONArray json) throws Exception {
		// The first argument is the size value; with no argument or an empty array it falls back
		// to "m".
		String size = json.optString(0, "m");
		// 是否处理字体大小,需配置mobile-config.xml的insertSnippet属性为true
		Boolean isChangeFontSize = Boolean.valueOf(MobileConfig.getInstance().getConfigValue("insertSnippet", "false"));
		// Boolean.valueOf is true only for the text "true" in any letter case, so a missing key or
		// any other value takes the else branch.
		if (isChangeFontSize) {
			// JSONObject.quote turns the size into a quoted, escaped JavaScript string, so a value
			// such as l becomes setAttribute('size',"l") and quote characters inside it are
			// escaped.
			SharedPrefUtil.put("IpuSharedPre", "code_snippet", "<script>document.getElementsByTagName('html')[0].setAttribute('size'," + JSONObject.quote(size) + ");</script>");
			HintUtil.tip(context, "设置成功，应用下次重启后生效！", Toast.LENGTH_SHORT);
		} else {
			HintUtil.tip(context, "请在mobile-config.xml中配置insertSnippet属性！", Toast.LENGTH_SHORT);
		}
	}
}
