/*
 * Obtains one position fix for the page and reports latitude and longitude through callback.
 * startLocation(JSONArray) reads which providers are enabled, then the no-argument startLocation
 * registers the listener on GPS when it is on, otherwise on network, and arms a 10 second timeout
 * toast. The listener keeps gpsEnable and networkEnable current as providers switch on or off,
 * restarting on the remaining provider. The first non-null fix cancels the timeout, unregisters,
 * reports coordinates, and toasts a reverse-geocoded summary built by parseLocation.
 */
package com.ai.ipu.mobile.common.loaction;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.ai.ipu.mobile.frame.IIpuMobile;
import com.ai.ipu.mobile.frame.plugin.Plugin;
import com.ai.ipu.mobile.util.IpuMobileLog;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class NativeLocation extends Plugin {

    private LocationManager lm;

    /**
     * Both flags are read at each startLocation call from the page, then kept current by the
     * listener's provider events.
     */
    private boolean gpsEnable = true;

    private boolean networkEnable = true;

    /**
     * Created in the constructor, so timeout posts run on the looper of the thread that built the
     * plugin.
     */
    private Handler handler;

    /**
     * The hint depends on which providers are currently off; only when both are off does it also
     * unregister, so in the other cases updates stay requested and a late fix can still be
     * reported.
     */
    private Runnable runnable = new Runnable() {

	@Override
	public void run() {
	    if (gpsEnable && networkEnable) {
		Toast.makeText(context, "定位超时", Toast.LENGTH_SHORT).show();
	    } else if (gpsEnable && !networkEnable) {
		Toast.makeText(context, "定位超时,建议打开网络定位", Toast.LENGTH_SHORT).show();
	    } else if (!gpsEnable && networkEnable) {
		Toast.makeText(context, "定位超时,建议打开GPS定位", Toast.LENGTH_SHORT).show();
	    } else {
		lm.removeUpdates(mListener);
		Toast.makeText(context, "定位超时,请打开定位", Toast.LENGTH_SHORT).show();
	    }
	}
    };

    public NativeLocation(IIpuMobile ipumobile) {
	super(ipumobile);
	lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	handler = new Handler();
    }

    public void startLocation(JSONArray param) {
	// 判断设备是否打开
	gpsEnable = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	networkEnable = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	startLocation();
    }

    /**
     * GPS wins when both are on. Updates are requested at most every 5 s or 10 m of movement, and
     * each call posts a further 10 s timeout.
     */
    public void startLocation() {
	if (!gpsEnable && !networkEnable) {
	    Toast.makeText(context, "请打开定位功能", Toast.LENGTH_SHORT).show();
	} else if (gpsEnable) {
	    // 开始定位
	    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, mListener);
	    // 定位超时处理
	    handler.postDelayed(runnable, 10000);
	} else {
	    // 开始定位
	    lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, mListener);
	    // 定位超时处理
	    handler.postDelayed(runnable, 10000);
	}
    }

    /**
     * 定位监听
     */
    private LocationListener mListener = new LocationListener() {
	// 判断GPS设备状态改
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	// 开启
	@Override
	public void onProviderEnabled(String provider) {
	    // Only GPS coming back restarts the request; network returning just updates its flag.
	    if (LocationManager.GPS_PROVIDER.equals(provider)) {
		gpsEnable = true;
		// 开始定位
		startLocation();
	    }
	    if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
		networkEnable = true;
	    }
	}

	// 关闭
	@Override
	public void onProviderDisabled(String provider) {
	    // 取消超时处理
	    handler.removeCallbacks(runnable);
	    // 停止定位
	    lm.removeUpdates(mListener);
	    // The flag check means a restart happens only if that provider was considered on; if it
	    // was already off, the request stays stopped.
	    if (LocationManager.NETWORK_PROVIDER.equals(provider) && networkEnable) {
		networkEnable = false;
		// 改为GPS定位
		startLocation();
	    }
	    if (LocationManager.GPS_PROVIDER.equals(provider) && gpsEnable) {
		gpsEnable = false;
		// 改为网络定位
		startLocation();
	    }
	}

	// 得到定位信息
	@Override
	public void onLocationChanged(Location location) {
	    // The timeout and updates are removed before reporting, so the first non-null fix ends the
	    // session.
	    if (location != null) {
		handler.removeCallbacks(runnable);
		lm.removeUpdates(mListener);
		double lat = location.getLatitude();
		double lng = location.getLongitude();
		IData data = new DataMap();
		data.put("latitude", lat);
		data.put("longtitude", lng);
		callback(data.toString());
		// parseLocation can return null, in which case string concatenation puts the text "null"
		// in the toast.
		Toast.makeText(context, "定位成功:" + parseLocation(location), Toast.LENGTH_SHORT).show();
	    }
	}
    };

    /**
     * Reverse-geocodes to at most one address and returns its parts as a DataMap string, or null
     * when the lookup fails or finds nothing.
     */
    private String parseLocation(Location location) {
	IData data = new DataMap();
	Geocoder geocoder = new Geocoder(context, Locale.getDefault());
	List<Address> locationList = null;
	// An IOException is logged and leaves the list null, which returns null below.
	try {
	    locationList = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
	} catch (IOException e) {
	    IpuMobileLog.e(TAG, e.getMessage(), e);
	}
	if (locationList == null || locationList.isEmpty())
	    return null;
	Address address = locationList.get(0);
	if (address == null)
	    return null;
	// 时间
	data.put("时间", getTime());
	// 国家
	String countryName = address.getCountryName();
	if (!TextUtils.isEmpty(countryName)) {
	    data.put("国家", countryName);
	}
	String adminArea = address.getAdminArea();
	if (!TextUtils.isEmpty(adminArea)) {
	    data.put("省份", adminArea);
	}
	String locality = address.getLocality();
	if (!TextUtils.isEmpty(locality)) {
	    data.put("城市", locality);
	}
	// Lines are read until getAddressLine returns null; stored country, province and city text is
	// stripped from each, so with country "X", province "Y" and city "Z" the line "XYZ Road 5" is
	// kept as " Road 5".
	int i = 0;
	while (address.getAddressLine(i) != null) {
	    String addressLine = address.getAddressLine(i);
	    if (!TextUtils.isEmpty(addressLine)) {
		if (!TextUtils.isEmpty(countryName) && addressLine.contains(countryName)) {
		    addressLine = addressLine.replace(countryName, "");
		}
		if (!TextUtils.isEmpty(adminArea) && addressLine.contains(adminArea)) {
		    addressLine = addressLine.replace(adminArea, "");
		}
		if (!TextUtils.isEmpty(locality) && addressLine.contains(locality)) {
		    addressLine = addressLine.replace(locality, "");
		}
		// A line made only of those parts becomes empty and is skipped, so the numbered keys can
		// have gaps.
		if (!TextUtils.isEmpty(addressLine)) {
		    data.put("详细(" + i + ")", addressLine);
		}
	    }
	    i++;
	}
	String featureName = address.getFeatureName();
	if (!TextUtils.isEmpty(featureName)) {
	    data.put("周边", featureName);
	}
	return data.toString();
    }

    /**
     * 得到当前时间
     */
    private String getTime() {
	// Local time in the default locale, e.g. "2000-01-31 13:05:09" for that moment.
	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	return simpleDateFormat.format(new Date(System.currentTimeMillis()));
    }
}
