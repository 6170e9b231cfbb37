/*
 * Lays the options out as one full-width row of equal buttons; a tap closes the popup and passes
 * the option's index to the listener from setOnShareClickListener. Being focusable and
 * outside-touchable, it also closes on a touch outside it.
 */
package com.lorrarex.pandora.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * The share options, reported by index: 0 WeChat, 1 Moments, 2 Weibo, 3 QQ, 4 QZone, 5 save.
 */
public class SharePopwindow extends PopupWindow {

    private static final String[] OPTIONS = {"微信", "朋友圈", "微博", "QQ", "QQ空间", "保存"};

    private OnShareClickListener onShareClickListener;

    public interface OnShareClickListener {
        void onShareClick(int index);
    }

    public SharePopwindow(Activity activity) {
        super(activity);
        LinearLayout layout = new LinearLayout(activity);
        for (int i = 0; i < OPTIONS.length; i++) {
            // The anonymous listener needs a final local, so each button captures its own index.
            final int index = i;
            TextView option = new TextView(activity);
            option.setText(OPTIONS[i]);
            option.setTextColor(Color.BLACK);
            option.setGravity(Gravity.CENTER);
            option.setPadding(0, 32, 0, 32);
            option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup closes before the listener runs, and closes even when no listener
                    // is set.
                    dismiss();
                    if (onShareClickListener != null) {
                        onShareClickListener.onShareClick(index);
                    }
                }
            });
            // Zero width with weight 1 splits the row equally among all six options.
            layout.addView(option, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        setContentView(layout);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setOutsideTouchable(true);
        // Focus lets the popup receive key events such as back.
        setFocusable(true);
    }

    public void setOnShareClickListener(OnShareClickListener listener) {
        onShareClickListener = listener;
    }

    public void show(View anchor) {
        // Shows the popup just below the anchor view.
        showAsDropDown(anchor);
    }
}
