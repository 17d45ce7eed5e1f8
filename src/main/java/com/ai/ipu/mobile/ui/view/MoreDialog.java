/*
 * Shows a bottom-anchored, full-width dialog holding five items: close, share, refresh, copy link
 * and search. The constructor builds all the views up front, so items, colours and backgrounds can
 * be set before the dialog is shown, and onCreate then attaches that view. initItems decides which
 * optional items appear from a JSON array of booleans. Each click is passed to a ListenerItem
 * method chosen by the clicked view's id.
 */
package com.ai.ipu.mobile.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.ai.ipu.mobile.R;
import com.ailk.common.json.JSONArray;
import com.ailk.common.json.JSONException;

public class MoreDialog extends AlertDialog implements View.OnClickListener {

  private TextView tvClose, tvShare, tvRefresh, tvCopylink, tvSearch;
  
  private View mainView, closeView, shareView, refreshView, copyLinkView, searchView;

  private ListenerItem listener;

  public interface ListenerItem {

    void close();

    void share();

    void refresh();

    void copyLink();

    void search();
  }
  
  private int visableItemCount;

  public MoreDialog(Context context) {
    super(context);

    // The window is set up in the constructor: it sits at the bottom, has zero decor padding and a
    // width of FILL_PARENT so it spans the screen.
    Window w = getWindow();
    w.setGravity(Gravity.BOTTOM);
    w.setWindowAnimations(R.style.More_dialog);
    getWindow().getDecorView().setPadding(0, 0, 0, 0);
    WindowManager.LayoutParams lp = getWindow().getAttributes();
    lp.width = WindowManager.LayoutParams.FILL_PARENT;
    getWindow().setAttributes(lp);

    // Inflating once here means every setter can reach the item views before the dialog is
    // created.
    mainView = LayoutInflater.from(context).inflate(R.layout.more_dialog, null);
    closeView = mainView.findViewById(R.id.close_popup);
    shareView = mainView.findViewById(R.id.share_popup);
    refreshView = mainView.findViewById(R.id.refresh_popup);
    copyLinkView = mainView.findViewById(R.id.copylink_popup);
    searchView = mainView.findViewById(R.id.search_popup);

    tvClose = (TextView) mainView.findViewById(R.id.close_popup_tv);
    tvShare = (TextView) mainView.findViewById(R.id.share_popup_tv);
    tvRefresh = (TextView) mainView.findViewById(R.id.refresh_popup_tv);
    tvCopylink = (TextView) mainView.findViewById(R.id.copylink_popup_tv);
    tvSearch = (TextView) mainView.findViewById(R.id.search_popup_tv);

    closeView.setOnClickListener(this);
    shareView.setOnClickListener(this);
    refreshView.setOnClickListener(this);
    copyLinkView.setOnClickListener(this);
    searchView.setOnClickListener(this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The content view is attached only when the dialog is created, using the view built and
    // possibly configured in the constructor.
    setContentView(mainView);
  }

  public void setListener(ListenerItem listener) {
    this.listener = listener;
  }

  /**
   * A null string is read as an empty array, so nothing extra is shown. Indexes map to share,
   * search, copy link and refresh in that order, and close is not in the list. For example,
   * "[true,false,true]" shows share and copy link and adds 2 to the count. Missing entries read as
   * false. Items are only ever made visible here. If the JSON is invalid, the exception is printed
   * and no views change.
   */
  public void initItems(String buttons) {

    try {
      if (buttons == null)
        buttons = "[]";
      JSONArray ja = new JSONArray(buttons);
      View[] items = { shareView, searchView, copyLinkView, refreshView };
      for (int i = 0; i < items.length; i++) {
        boolean visable = ja.optBoolean(i, false);
        if (visable) {
          items[i].setVisibility(View.VISIBLE);
          visableItemCount++;
        }
        
      }
    }
    catch (JSONException e) {
      e.printStackTrace();
    }
  }
  
  public int getVisableItemCount(){
    return visableItemCount;
  }

  @Override
  public void onClick(View v) {

    // With no listener set, clicks on any item are ignored.
    if (listener == null) {
      return;
    }

    if (v.getId() == R.id.close_popup) {
      listener.close();
    }
    else if (v.getId() == R.id.share_popup) {
      listener.share();
    }
    else if (v.getId() == R.id.refresh_popup) {
      listener.refresh();
    }
    else if (v.getId() == R.id.copylink_popup) {
      listener.copyLink();
    }
    else if (v.getId() == R.id.search_popup) {
      listener.search();
    }

  }

  /**
   * The one colour is applied to all five labels, including close.
   */
  public void setTextColor(int color) {
    tvClose.setTextColor(color);
    tvShare.setTextColor(color);
    tvRefresh.setTextColor(color);
    tvCopylink.setTextColor(color);
    tvSearch.setTextColor(color);
  }

  public void setBackGround(int id) {
    mainView.setBackgroundResource(id);
  }

  public void setBackGroundColor(int color) {
    mainView.setBackgroundColor(color);
  }

}
