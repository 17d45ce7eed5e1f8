/*
 * Builds a numeric keypad of 4 rows and 3 columns in code, pinned to the bottom of the screen.
 * Each key's label is what a click sends: the done key closes the activity, and any other label is
 * put under "character" in a KEYBOARD_BTN message to the Handler from
 * KeyboardConstants.getHandler. The message is dropped when that handler is null.
 */
package com.ai.ipu.mobile.common.keyboard;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * 数字键盘,每个按键以KEYBOARD_BTN消息把字符发给KeyboardConstants的handler
 */
public class KeyboardActivity extends Activity implements View.OnClickListener {

    private static final String CLOSE = "完成";
    private static final String[] KEYS = { "1", "2", "3", "4", "5", "6", "7", "8", "9", ".", "0", CLOSE };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout keypad = new LinearLayout(this);
        keypad.setOrientation(LinearLayout.VERTICAL);
        keypad.setGravity(Gravity.BOTTOM);
        LinearLayout row = null;
        // 12 keys at 3 per row give the rows 1-2-3, 4-5-6, 7-8-9 and ".", "0", done.
        for (int i = 0; i < KEYS.length; i++) {
            // 每行3个键
            if (i % 3 == 0) {
                row = new LinearLayout(this);
                keypad.addView(row);
            }
            Button key = new Button(this);
            key.setText(KEYS[i]);
            key.setOnClickListener(this);
            // Width 0 with weight 1 splits each row into equal thirds whatever the label length.
            row.addView(key, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        setContentView(keypad);
    }

    @Override
    public void onClick(View v) {
        // The button label alone identifies the key, so labels must stay unique and the done key's
        // label must equal CLOSE exactly.
        String character = ((Button) v).getText().toString();
        if (CLOSE.equals(character)) {
            finish();
            return;
        }
        // MobileKeyboard sets the handler to null once this screen has closed
        Handler handler = KeyboardConstants.getHandler();
        if (handler != null) {
            // obtainMessage makes the handler the target, so sendToTarget delivers on the
            // handler's own thread.
            Message msg = handler.obtainMessage(KeyboardConstants.KEYBOARD_BTN);
            Bundle data = new Bundle();
            data.putString("character", character);
            msg.setData(data);
            msg.sendToTarget();
        }
    }
}
