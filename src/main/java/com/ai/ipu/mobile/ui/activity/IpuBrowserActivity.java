/*
 * Wraps the web content frame inherited from OpenUrlActivity in a vertical layout with a bottom
 * toolbar of back, home and forward image buttons. onCreate lets the superclass run first so that
 * frameLayout, webView and url exist. It then stacks the frame, a one-pixel gray divider and the
 * toolbar in that order. Back goes through onBackPressed, home finishes the activity, and forward
 * moves the web history ahead only when there is a page to go to.
 */
package com.ai.ipu.mobile.ui.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ai.ipu.mobile.R;
import com.ai.ipu.mobile.ui.UiTool;

public class IpuBrowserActivity extends OpenUrlActivity {
	private LinearLayout topbar;
	private LinearLayout mainLayout;
	ImageButton btnBack;
	ImageButton btnForward;
	ImageButton btnHome;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainLayout = new LinearLayout(this);
		// A view can have only one parent, so the frame is detached from its current layout before
		// being added to mainLayout; otherwise addView would throw IllegalStateException. The URL
		// is reloaded only in this branch.
		if (frameLayout.getParent() != null) {
			((ViewGroup) frameLayout.getParent()).removeView(frameLayout);
			webView.loadUrl(url);
		}
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		// Height 0 with weight 1 lets the frame take all vertical space left after the divider and
		// the 75-pixel toolbar.
		mainLayout.addView(frameLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		// createTopbar adds the divider to mainLayout itself, so calling it here puts the divider
		// between the frame and the toolbar.
		createTopbar();
		mainLayout.addView(topbar);
		setContentView(mainLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	private void createTopbar() {
		TextView line = new TextView(this);
		LinearLayout.LayoutParams lineLay = new LinearLayout.LayoutParams(
				UiTool.getScreenWidth(), 1);
		line.setBackgroundResource(android.R.color.darker_gray);
		mainLayout.addView(line, lineLay);

		topbar = new LinearLayout(this);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				UiTool.getScreenWidth(), 75);
		topbar.setLayoutParams(layoutParams);
		topbar.setBackgroundResource(android.R.color.white);
		topbar.setOrientation(LinearLayout.HORIZONTAL);

		LinearLayout.LayoutParams childLayParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// The same params object is shared by all three buttons, so equal weight splits the
		// toolbar width into three cells with each icon centred.
		childLayParams.weight = 1;
		childLayParams.gravity = Gravity.CENTER;

		btnBack = new ImageButton(this);
		btnBack.setImageResource(R.drawable.browser_back);
		btnBack.setBackgroundResource(android.R.color.transparent);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		topbar.addView(btnBack, childLayParams);

		btnHome = new ImageButton(this);
		btnHome.setImageResource(R.drawable.browser_homepage);
		btnHome.setBackgroundResource(android.R.color.transparent);
		btnHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IpuBrowserActivity.this.finish();
			}
		});
		topbar.addView(btnHome, childLayParams);

		btnForward = new ImageButton(this);
		btnForward.setImageResource(R.drawable.browser_forward);
		btnForward.setBackgroundResource(android.R.color.transparent);
		btnForward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onForwardPressed();
			}
		});
		topbar.addView(btnForward, childLayParams);
	}

	private void onForwardPressed() {
		if (webView != null && webView.canGoForward()) {
			webView.goForward();
		}
	}
}
