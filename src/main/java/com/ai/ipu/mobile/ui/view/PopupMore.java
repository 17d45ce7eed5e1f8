/*
 * Shows the same five-item menu as a PopupWindow with a transparent background and a size given by
 * the caller. initItems can reveal only share, search and copy link. When exactly one of them is
 * revealed, the popup remembers that item's icon string and view, so a caller can show the icon
 * through getOnlyIcon and fire the item directly through performClickOnlyItem. Clicks, whether
 * real or replayed, go through onClick to the ListenerItem methods.
 */
package com.ai.ipu.mobile.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ai.ipu.mobile.R;

import org.json.JSONArray;
import org.json.JSONException;

public class PopupMore extends PopupWindow implements View.OnClickListener {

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
  
  private String textIcon;
  
  private View onlyVisibleView;

  public PopupMore(Context context, int h, int w) {
    super(context);

    // The background is set to the platform's light transparent screen drawable.
    setBackgroundDrawable(context.getResources().getDrawable(
        android.R.drawable.screen_background_light_transparent));

    mainView = LayoutInflater.from(context).inflate(R.layout.popup_more, null);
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

    // Content, animation style and size are all set in the constructor; h and w are passed
    // straight to setHeight and setWidth.
    setContentView(mainView);
    setAnimationStyle(R.style.Popup_more);
    setHeight(h);
    setWidth(w);

    closeView.setOnClickListener(this);
    shareView.setOnClickListener(this);
    refreshView.setOnClickListener(this);
    copyLinkView.setOnClickListener(this);
    searchView.setOnClickListener(this);

  }

  @Override
  public void onClick(View v) {
    // There is no null check here, so setListener must be called before any click or
    // performClickOnlyItem, or a NullPointerException is thrown.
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

  public void setListener(ListenerItem listener) {
    this.listener = listener;
  }

  public void initItems(String buttons) {

    try {
      if (buttons == null)
        buttons = "[]";
      JSONArray ja = new JSONArray(buttons);
      // items and fontIcons are parallel arrays: index 0 is share, 1 is search and 2 is copy link.
      // For example, "[false,true]" shows only search, the count becomes 1, and textIcon and
      // onlyVisibleView take the search entries.
      View[] items = { shareView, searchView, copyLinkView };
      String[] fontIcons = { "\uf045", "\uf002", "\uf0c1" };
      for (int i = 0; i < items.length; i++) {
        boolean visable = ja.optBoolean(i, false);
        if (visable) {
          items[i].setVisibility(View.VISIBLE);
          visableItemCount++;
          // These are overwritten for each visible item, so they end up holding the last one
          // found.
          textIcon = fontIcons[i];
          onlyVisibleView = items[i];
        }
      }
      
      //要是不只有一个可见则不显示图标
      if(visableItemCount > 1){
        // With "[true,true]" the count is 2, so both are cleared even though each was set in the
        // loop.
        onlyVisibleView = null;
        textIcon = null;
      }
    }
    catch (JSONException e) {
      e.printStackTrace();
    }
  }
  
  public int getVisableItemCount(){
    return visableItemCount;
  }
  
  /**
   * This returns null both when no item is visible and when several are.
   */
  public String getOnlyIcon(){
    if(visableItemCount == 1)
      return textIcon;
    return null;
  }
  
  /**
   * Replays a click on the single visible item so that its listener method runs. It does nothing
   * when zero or several items are visible.
   */
  public void performClickOnlyItem(){
    if(onlyVisibleView != null){
      onClick(onlyVisibleView);
    }
  }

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
