/*
 * Plugin that records the device screen and microphone into an MP4 file.
 * executeScreenRecord(JSONArray) builds a timestamped path, and executeScreenRecord(String) asks
 * the user for screen-capture permission. When that permission is granted, onActivityResult
 * prepares a MediaRecorder and mirrors the screen into its surface through a VirtualDisplay sized
 * to the metrics read in the constructor. It then starts recording and shows a floating stop
 * label. Tapping the label calls stopRecord, which releases the display, the recorder and the
 * projection and clears the fields. A non-null mMediaRecorder marks a recording in progress.
 */
package com.ai.ipu.mobile.common.screenrecord;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.ai.ipu.mobile.app.IpuAppInfo;
import com.ai.ipu.mobile.frame.IIpuMobile;
import com.ai.ipu.mobile.frame.plugin.Plugin;
import com.ai.ipu.mobile.util.IpuMobileLog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;

/**
 * 
 * 实现app的录屏功能
 */
public class RecordScreen extends Plugin {

	private WindowManager windowManager;
	/**
	 * onActivityResult ignores any result whose request code differs from this one.
	 */
	private int requestCode = 0x555;
	private MediaRecorder mMediaRecorder;
	private int mRecordWidth;
	private int mRecordHeight;
	private int mRecordDensity;
	private MediaProjectionManager mediaProjectionManager;
	private MediaProjection mediaProjection;
	private VirtualDisplay virtualDisplay;
	private FloatViewManager floatView;
	private String savePath;

	public RecordScreen(IIpuMobile ipumobile) {
		super(ipumobile);
		// 初始化窗口属性数据
		DisplayMetrics dm = new DisplayMetrics();
		// Width, height and density are read once here, so every recording uses the display
		// metrics from the time the plugin was created.
		windowManager = (WindowManager) context.getSystemService(Activity.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(dm);
		// 录屏区域
		mRecordWidth = dm.widthPixels;
		mRecordHeight = dm.heightPixels;
		// 录屏清晰度
		mRecordDensity = dm.densityDpi;
	}

	/**
	 * 执行录屏功能
	 */
	public void executeScreenRecord(JSONArray param) throws Exception{
		// 创建路径
		String parentPath = IpuAppInfo.getSdcardAppPath() + "/screen_record";
		// mkdir creates only the last path component. If it cannot be created, prepare later
		// throws an IOException, which leaves mMediaRecorder null.
		File mFile = new File(parentPath);
        if (!mFile.exists()) {
            mFile.mkdir();
        }
        // The name is the year, month, day, a dash, then hours, minutes and seconds. Two
        // recordings started within the same second get the same name.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss");
        String filePath =  parentPath + "/" + format.format(new Date()) + ".mp4";
        executeScreenRecord(filePath);
	}
	
	/**
	 * 执行录屏功能
	 */
	public void executeScreenRecord(String path) {
		// The path is kept in a field because it is used only later, when the asynchronous
		// permission result arrives.
		this.savePath = path;
		// The MediaProjection API exists only from API 21 (LOLLIPOP).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// 创建管理者对象
			mediaProjectionManager =(MediaProjectionManager)context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
			// 请求用户同意开启录屏权限
			Intent intent = mediaProjectionManager.createScreenCaptureIntent();
			// 检查当前是否有activity能响应该请求
			PackageManager packageManager = context.getPackageManager();
			// Checking for a handling activity first avoids an ActivityNotFoundException from
			// startActivityForResult.
			if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
				startActivityForResult(intent, requestCode);
			} else {
				Toast.makeText(context, "不支持屏幕录制", Toast.LENGTH_SHORT) .show();
			}
		}else{
			Toast.makeText(context, "不支持屏幕录制", Toast.LENGTH_SHORT) .show();
		}
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != this.requestCode) {
			return;
		}
		// 接受用户授权的录屏功能
		if (resultCode != Activity.RESULT_OK) {
			Toast.makeText(context, "拒绝录制", Toast.LENGTH_SHORT).show();
			return;
		}
		// Returns when the permission flow was never started, or when a recorder already exists,
		// so a second grant cannot start a second recording.
		if (mediaProjectionManager == null || mMediaRecorder != null) {
			return;
		}
		setUpMediaRecorder(this.savePath);
		// 准备失败时无法录制
		if (mMediaRecorder == null) {
			return;
		}
		// The virtual display is created only after prepare, because the recorder's surface is
		// usable only then. AUTO_MIRROR copies the default display's content into that surface.
		mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
		virtualDisplay = mediaProjection.createVirtualDisplay(
				"MainScreen", mRecordWidth, mRecordHeight,
				mRecordDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
				mMediaRecorder.getSurface(), null, null);
		// 开启录制
		mMediaRecorder.start();
		// 创建浮窗
		creatMenu(context);
	}
	
	/**
	 * 创建mediaRecorder
	 * 
	 * @param path 视频保存路径
	 */
	private void setUpMediaRecorder(String path) {
		// An existing recorder is reused. Callers reach this method only when mMediaRecorder is
		// null, so a new one is created each time.
		if (mMediaRecorder == null) {
			mMediaRecorder = new MediaRecorder();
		}
		// 音频来源
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		// 视频来源
		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
		// 录制结束后视频输出格式
		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		// 录制结束后视频的保存路径
		mMediaRecorder.setOutputFile(path);
		// 视频尺寸配置
		mMediaRecorder.setVideoSize(mRecordWidth, mRecordHeight);
		// 视频编码格式
		mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		// 音频编码格式
		mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		// 比特率
		mMediaRecorder.setVideoEncodingBitRate((int) (mRecordWidth * mRecordHeight * 3.6));
		// 帧率
		mMediaRecorder.setVideoFrameRate(20);
		try {
			// 准备录制
			mMediaRecorder.prepare();
		} catch (IOException e) {
			IpuMobileLog.e(TAG, e.getMessage(), e);
			// After a failed prepare the recorder is released and nulled; onActivityResult checks
			// for null to skip recording.
			mMediaRecorder.release();
			mMediaRecorder = null;
		}
	}
	
	/**
	 * Teardown runs in this order: hide the stop label, detach the virtual display so no more
	 * frames arrive, stop and release the recorder, then stop the projection. Each step is
	 * guarded, so a repeated call does nothing.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void stopRecord() {
		if (floatView != null) {
			floatView.dismissView();
		}
		if (virtualDisplay != null) {
			virtualDisplay.release();
			virtualDisplay = null;
		}
		if (mMediaRecorder != null) {
			// 停止录制
			try {
				mMediaRecorder.stop();
			} catch (RuntimeException e) {
				// Thrown when no frame was encoded yet; the recorder and projection are still released.
				IpuMobileLog.e(TAG, e.getMessage(), e);
				Toast.makeText(context, "录制失败", Toast.LENGTH_SHORT).show();
			}
			mMediaRecorder.release();
			mMediaRecorder = null;
		}
		if (mediaProjection != null) {
			mediaProjection.stop();
			mediaProjection = null;
		}
	}

	/**
	 * 创建view，系统方式的
	 * 
	 */
	public void creatMenu(Activity context) {
		TextView textView = new TextView(context);
		textView.setText("停止录制");
		textView.setTextColor(Color.RED);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		// Alpha 85 of 255 makes a grey background about one-third opaque.
		textView.setBackgroundColor(Color.argb(85, 136, 136, 136));
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopRecord();
			}
		});
		floatView = new FloatViewManager(context);
		// Gravity is set before creatFloatView, because the window's gravity is fixed when it is
		// added.
		floatView.setGravity(Gravity.TOP | Gravity.LEFT);
		floatView.creatFloatView(textView);
	}
}
