/*
 * Builds a fingerprint prompt entirely in code: a white vertical LinearLayout stacks the icon,
 * title, message, a 1 dp gray divider and a cancel label, with 10 dp padding. The view tree is
 * built in the constructor but attached only in onCreate, which also sizes the window to 80% of
 * the display width and centres it. setTitle, setMessage and setIcon overwrite the defaults on
 * those child views, and tapping the cancel label dismisses the dialog, leaving any follow-up to
 * whoever set the dismiss listener.
 */
package com.ai.ipu.mobile.common.fingerprint;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ai.ipu.mobile.R;

public class FingerprintDialog extends AlertDialog implements View.OnClickListener {

    private LinearLayout mView;
    private TextView title;
    private ImageView icon;
    private TextView message;
    private TextView cancel;

    /**
     * Protected, so only this package or subclasses can create the dialog.
     */
    protected FingerprintDialog(Context context) {
	super(context);
	// 10 dp converted to pixels for the current density, e.g. 20 px at density 2.0; reused for the
	// container padding, the gap under the message and the gap above cancel.
	final int fontPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
	        context.getResources().getDisplayMetrics());
	mView = new LinearLayout(context);
	mView.setBackgroundColor(Color.WHITE);
	mView.setPadding(fontPadding, fontPadding, fontPadding, fontPadding);
	mView.setGravity(Gravity.CENTER_HORIZONTAL);
	mView.setOrientation(LinearLayout.VERTICAL);

	icon = new ImageView(context);
	ViewGroup.LayoutParams iconLayout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
	        ViewGroup.LayoutParams.WRAP_CONTENT);
	// The icon box is a fixed 50 dp square regardless of the drawable's own size.
	iconLayout.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
	        context.getResources().getDisplayMetrics());
	iconLayout.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
	        context.getResources().getDisplayMetrics());
	icon.setLayoutParams(iconLayout);
	icon.setImageResource(R.drawable.fingerprinticon);

	title = new TextView(context);
	title.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
	        ViewGroup.LayoutParams.WRAP_CONTENT));
	title.setText("请验证指纹");
	title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);

	message = new TextView(context);
	message.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
	        ViewGroup.LayoutParams.WRAP_CONTENT));
	message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
	message.setPadding(0, 0, 0, fontPadding);
	message.setText("请按指纹识别按钮进行验证");

	// A bare ImageView with only a background colour serves as a full-width rule one dp tall.
	ImageView line = new ImageView(context);
	line.setBackgroundColor(Color.GRAY);
	int lineHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
	        context.getResources().getDisplayMetrics());
	line.setLayoutParams(
	        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, lineHeight));

	cancel = new TextView(context);
	cancel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
	        ViewGroup.LayoutParams.MATCH_PARENT));
	cancel.setPadding(0, fontPadding, 0, 0);
	cancel.setText("取消");
	cancel.setGravity(Gravity.CENTER);
	cancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
	// onClick compares against this view, so cancel is the only child that reacts to taps.
	cancel.setOnClickListener(this);

	// The addView order fixes the top-to-bottom order on screen.
	mView.addView(icon);
	mView.addView(title);
	mView.addView(message);
	mView.addView(line);
	mView.addView(cancel);
	mView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
	        ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// The content view is attached here, and the window attributes are changed only after it.
	setContentView(mView);
	WindowManager.LayoutParams lp = this.getWindow().getAttributes();
	WindowManager wm = this.getWindow().getWindowManager();
	int width = wm.getDefaultDisplay().getWidth();
	// Division runs before multiplication, so a 1080 px display gives 1080/10*8 = 864, and 1085 px
	// also gives 864 because the remainder is dropped.
	lp.width = width / 10 * 8;
	lp.gravity = Gravity.CENTER;
	this.getWindow().setAttributes(lp);
    }

    @Override
    public void setTitle(CharSequence title) {
	this.title.setText(title);
    }

    public void setMessage(CharSequence message) {
	this.message.setText(message);
    }

    public void setIcon(Drawable icon) {
	this.icon.setImageDrawable(icon);
    }

    @Override
    public void onClick(View v) {
	if (v == cancel) {
	    dismiss();
	}
    }

}
