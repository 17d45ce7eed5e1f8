/*
 * Shows a landscape screen holding a SignatureView with clear, cancel and save buttons. Save asks
 * the view to write the drawing to a timestamped file under an app directory on external storage,
 * triggers a media scan, then reads the file back and re-encodes it as a JPEG data URI. That URI
 * is returned to the caller as the "signature" result extra, and the temporary file is deleted.
 */
package com.ai.ipu.mobile.common.signature;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.ai.ipu.mobile.R;
import com.ai.ipu.mobile.util.IpuMobileLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 类功能说明：签名
 */
public class SignatureActivity extends Activity {
	/**
	 * Name of the subdirectory under external storage that holds the temporary image files; init
	 * creates it when it is missing.
	 */
	private final String APP_DIR = "com.signature.view";
	private Button bt_clear, bt_save, bt_cancle;
	private SignatureView sv;
	private Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signature_layout);
		// 让该Activity以横屏显示。
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		init();
	}

	private void init() {
		final File fileDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
				+ APP_DIR + File.separator);
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}
		bt_clear = (Button) findViewById(R.id.bt_clear_main_activity);
		sv = (SignatureView) findViewById(R.id.sv_main_activity);
		bt_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sv.clear();
			}
		});
		// Cancel finishes with RESULT_OK and no extras; the caller tells a cancel from a save only
		// by the missing "signature" extra.
		bt_cancle = (Button) findViewById(R.id.bt_clear_main_eliminate_activity);
		bt_cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				SignatureActivity.this.setResult(RESULT_OK, intent);
				SignatureActivity.this.finish();
			}
		});

		bt_save = (Button) findViewById(R.id.bt_save_main_activity);
		bt_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save(fileDir);
			}
		});
	}

	/**
	 * Returns the data URI string as the "signature" extra and finishes; finish does not stop the
	 * calling method, so save still deletes the file afterwards.
	 */
	private void callback(String signature) {
		Intent intent = new Intent();
		intent.putExtra("signature", signature);// 将生成的签名Base64
		SignatureActivity.this.setResult(RESULT_OK, intent);
		SignatureActivity.this.finish();
	}

	/**
	 * Called from SignatureView.onDraw, which hides the clear button while no strokes exist and
	 * shows it once there are some.
	 */
	public void setClearButton(boolean isVisiable) {
		bt_clear.setVisibility(isVisiable ? View.VISIBLE : View.GONE);
	}

	/**
	 * Does nothing when SignatureView.save returns false, for example when nothing has been drawn,
	 * so the activity stays open.
	 */
	private void save(File fileDir) {
		String path = getFilePath(fileDir);
		if (sv.save(path)) {
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri uri = Uri.fromFile(new File(path));
			intent.setData(uri);
			sendBroadcast(intent);

			bitmap = BitmapFactory.decodeFile(path);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			// The prefix makes the result directly usable as an image source, and NO_WRAP keeps
			// the Base64 text on one line. Re-encoding at quality 100 here replaces the
			// size-limited bytes the view wrote.
			String signatureBase64 = "data:image/jpg;base64," + Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
			callback(signatureBase64);
			File filePic = new File(path);
			if (filePic.exists()) {
				filePic.delete();
			}
		}
	}

	/**
	 * Names the file after the current date and time in the default locale's format; the ".png"
	 * extension is kept even though SignatureView writes JPEG bytes into it.
	 */
	private String getFilePath(File fileDir) {
		SimpleDateFormat simpleDateFormat = (SimpleDateFormat) DateFormat.getDateTimeInstance();
		String time = simpleDateFormat.format(new Date()) + ".png";
		Log.e("filenme", "---" + time);
		File file = new File(fileDir, time);
		return file.getAbsolutePath();
	}

	/**
	 * Reads the file in 4096-byte chunks into memory and encodes it with the library Base64. It
	 * returns null if the file cannot be opened or read.
	 */
	private String FileToBase64(String filePath) {
		String value = null;
		FileInputStream inputFile = null;
		try {
			inputFile = new FileInputStream(filePath);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n = 0;
			while (-1 != (n = inputFile.read(buffer))) {
				byteStream.write(buffer, 0, n);
			}
			value = com.ai.ipu.basic.string.Base64.encode(byteStream.toByteArray());
			return value;
		} catch (FileNotFoundException ex) {
			IpuMobileLog.e(getClass().getSimpleName(), ex.getMessage());
		} catch (IOException ex) {
			IpuMobileLog.e(getClass().getSimpleName(), ex.getMessage());
		} finally {
			if (inputFile != null) {
				try {
					inputFile.close();
				} catch (IOException e) {
					IpuMobileLog.e(getClass().getSimpleName(), e.getMessage());
				}
			}
		}
		return value;
	}
}
