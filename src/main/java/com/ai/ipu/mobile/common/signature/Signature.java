/*
 * Lets a caller start SignatureActivity through the plugin's startActivityForResult under request
 * code 501. When that activity comes back with RESULT_OK, its "signature" string extra is
 * forwarded through callback.
 */
package com.ai.ipu.mobile.common.signature;

import android.app.Activity;
import android.content.Intent;

import com.ai.ipu.mobile.frame.IIpuMobile;
import com.ai.ipu.mobile.frame.plugin.Plugin;

import org.json.JSONArray;

/**
 * 类功能说明：签名类
 */
public class Signature extends Plugin {
	private int SIGNATURE_SUCCESS=501;
	public Signature(IIpuMobile ipumobile) {
		super(ipumobile);
	}
	
	public void getSignature(JSONArray param)throws Exception {
		Intent intent = new Intent();
		intent.setClass(context, SignatureActivity.class);
		startActivityForResult(intent, SIGNATURE_SUCCESS);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SIGNATURE_SUCCESS && resultCode == Activity.RESULT_OK) {
			// The cancel button in SignatureActivity also returns RESULT_OK, but with an empty
			// Intent, so callback receives null in that case.
			callback(data.getStringExtra("signature"));
		}
	}
}
