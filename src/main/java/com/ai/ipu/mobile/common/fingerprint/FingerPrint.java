/*
 * Exposes fingerprint checks to the hybrid page as a plugin. isSupportFingerprintAuthentication
 * reports "0" only on Android 6.0 or later with fingerprint hardware and at least one enrolled
 * finger, else "1". fingerprintAuthentication shows a non-cancelable dialog and starts the scan;
 * the authentication callback closes the dialog and reports "0" on success, or an error code on
 * failure, and "2" is reported straight away when fingerprints are unsupported. Every dismissal of
 * the dialog cancels the shared CancellationSignal, so closing the dialog and ending the scan stay
 * tied together.
 */
package com.ai.ipu.mobile.common.fingerprint;

import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.util.Log;
import android.widget.Toast;

import com.ai.ipu.mobile.frame.IIpuMobile;
import com.ai.ipu.mobile.frame.plugin.Plugin;

import org.json.JSONArray;

public class FingerPrint extends Plugin {

    /**
     * Replaced at each startListening call; stopFingerPrint cancels only the signal created last.
     */
    private CancellationSignal mCancellationSignal;

    /**
     * Assigned only inside isFinger, so startListening relies on isFinger having passed first.
     */
    private FingerprintManagerCompat manager;

    /**
     * Dialog of the latest fingerprintAuthentication call; callbacks and error() dismiss it only
     * while it is showing.
     */
    private FingerprintDialog dialog;

    /**
     * Applies the mismatch title through a message instead of touching the dialog inside
     * onAuthenticationFailed; what 1 is the only code acted on.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 更新UI
            if (msg.what == 1 && dialog != null && dialog.isShowing()) {
                dialog.setTitle("指纹不匹配");
            }
        }
    };

    private Toast toast;

    public FingerPrint(IIpuMobile ipumobile) {
	super(ipumobile);
    }

    /**
     * 是否支持指纹识别
     */
    private boolean isFinger() {
	// 是否大于安卓6.0
	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
	    return false;
	}
	// Fetched only after the version check, since the compat fingerprint calls below are
	// meaningless before Android 6.0.
	manager = FingerprintManagerCompat.from(context);
	// 判断设备是否支持指纹识别
	if (!manager.isHardwareDetected()) {
	    return false;
	}
	// 判断是否有指纹录入
	if (!manager.hasEnrolledFingerprints()) {
	    return false;
	}
	return true;
    }

    protected void startListening(FingerprintManagerCompat.CryptoObject cryptoObject) {
	mCancellationSignal = new CancellationSignal();
	// Flags 0 and a null handler leave delivery to the compat library's defaults; a null crypto
	// object means the scan is not bound to a key.
	manager.authenticate(cryptoObject, 0 /* flags */, mCancellationSignal, authenticationCallback, null);
    }

    private FingerprintManagerCompat.AuthenticationCallback authenticationCallback = new FingerprintManagerCompat.AuthenticationCallback() {

	@Override
	public void onAuthenticationError(int errMsgId, CharSequence errString) {
	    Log.d(TAG, errMsgId + ":" + errString);

	    if (dialog != null && dialog.isShowing()) {
		dialog.dismiss();
	    }
	    // A cancelled authentication reports "1"; every other error code reports "2".
	    if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
		callback("1");
	    } else {
		callback("2");
	    }
	}

	@Override
	public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
	    // 提示信息
	    if (toast != null) {
		toast.cancel();
	    }
	    // Cancelling the previous toast first keeps repeated hints from stacking up; the text is
	    // the help id, a colon, then the hint.
	    toast = Toast.makeText(context, helpMsgId + ":" + helpString, Toast.LENGTH_SHORT);
	    toast.show();
	}

	@Override
	public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
	    // 指纹验证成功
	    if (dialog != null && dialog.isShowing()) {
		dialog.dismiss();
	    }
	    callback("0");
	}

	@Override
	public void onAuthenticationFailed() {
	    // 指纹不匹配
	    mHandler.sendEmptyMessage(1);
	}
    };

    public void fingerprintAuthentication(JSONArray param) {
	if (isFinger()) {
	    // optString gives "" for a missing index and "null" for a JSON null, so each value is
	    // checked against both before it replaces the dialog default.
	    String title = param.optString(0);
	    String message = param.optString(1);
	    String icon = param.optString(2);
	    dialog = new FingerprintDialog(context);
	    if (title != null && !"null".equals(title) && !"".equals(title)) {
		dialog.setTitle(title);
	    }
	    if (message != null && !"null".equals(message) && !"".equals(message)) {
		dialog.setMessage(message);
	    }
	    // getResource returns 0 when no drawable has that name, which keeps the built-in icon.
	    if (icon != null && !"null".equals(icon) && !"".equals(icon) && getResource(icon) != 0) {
		dialog.setIcon(context.getDrawable(getResource(icon)));
	    }
	    // Back cannot close the dialog; only its own cancel label or the callbacks dismiss it.
	    dialog.setCancelable(false);
	    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
		    // dialog消失
		    Log.d(TAG, "dialogdismiss");
		    // Every dismissal, including those made by the callbacks after success or error,
		    // cancels the scan here.
		    stopFingerPrint();
		}
	    });
	    dialog.show();
	    // Listening starts after the dialog is shown.
	    startListening(null);
	} else {
	    callback("2");
	}
    }

    public void isSupportFingerprintAuthentication(JSONArray param) {
	if (isFinger()) {
	    callback("0");
	} else {
	    callback("1");
	}
    }

    private void stopFingerPrint() {
	if (mCancellationSignal != null) {
	    mCancellationSignal.cancel();
	}
    }

    @Override
    public void error(String message) {
	super.error(message);
	if (dialog != null && dialog.isShowing()) {
	    dialog.dismiss();
	}
    }

    /**
     * 获取资源icon
     */
    public int getResource(String imageName) {
	// Looks the name up as a drawable in the app's own package; 0 means not found.
	return context.getResources().getIdentifier(imageName, "drawable", context.getBaseContext().getPackageName());
    }
}
