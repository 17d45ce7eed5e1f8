/*
 * Works as a floating button on top of PathMenu, built with an empty item array. Opening the menu
 * at a position runs the stored click listener instead of showing items, and shutting it does
 * nothing. After inflation it moves itself to the bottom centre of the screen.
 */
package com.ai.ipu.mobile.ui.view;

import android.content.Context;
import android.view.View;
import android.view.Window;

import com.ai.ipu.mobile.ui.comp.menu.PathMenu;

/**
 * 悬浮按扭
 * 
 */
public class FloatButton extends PathMenu {

  private View.OnClickListener mClickListener;

  public FloatButton(Window window, Context context, int drawableId) {
    super(window, context, new int[] {}, drawableId, true);
  }

  public final void openMenu(int x, int y) {
    //nothing
  }

  @Override
  public final void openMenu(Position p) {
    if (mClickListener != null) {
      mClickListener.onClick(this);
    }
  }

  @Override
  public final void shutMenu(Position p) {
    //nothing
  }

  /**
   * The listener is kept here for openMenu(Position) and is not passed on to the superclass.
   */
  @Override
  public void setOnClickListener(View.OnClickListener listener) {
    mClickListener = listener;
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    
    int h = getResources().getDisplayMetrics().heightPixels;
    int w = getResources().getDisplayMetrics().widthPixels;

    // On a 1080x1920 display this gives (540, 1920): the horizontal centre on the bottom edge.
    setPosition(w / 2, h);
  }
}
