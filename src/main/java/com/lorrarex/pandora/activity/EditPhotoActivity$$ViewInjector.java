/*
 * Binds the six views that EditPhotoActivity reads by id from the inflated layout and clears them
 * again. inject looks up each view and casts it to its field type, and reset nulls the same six
 * fields.
 */
package com.lorrarex.pandora.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.lorrarex.pandora.R;

public class EditPhotoActivity$$ViewInjector<T extends EditPhotoActivity> implements ButterKnife.Injector<T> {
  /**
   * Each view is required, so an id missing from the layout fails here with the quoted field name
   * in the message. This runs before the activity touches any of the fields.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.layout_image, "field 'layoutImage'");
    target.layoutImage = finder.castView(view, R.id.layout_image, "field 'layoutImage'");
    view = finder.findRequiredView(source, R.id.layout_share, "field 'layoutShare'");
    target.layoutShare = finder.castView(view, R.id.layout_share, "field 'layoutShare'");
    view = finder.findRequiredView(source, R.id.textview_share, "field 'textviewShare'");
    target.textviewShare = finder.castView(view, R.id.textview_share, "field 'textviewShare'");
    view = finder.findRequiredView(source, R.id.textview_convert, "field 'textviewConvert'");
    target.textviewConvert = finder.castView(view, R.id.textview_convert, "field 'textviewConvert'");
    view = finder.findRequiredView(source, R.id.imageview_share, "field 'imageviewShare'");
    target.imageviewShare = finder.castView(view, R.id.imageview_share, "field 'imageviewShare'");
    view = finder.findRequiredView(source, R.id.imageview_cancel, "field 'imageviewCancel'");
    target.imageviewCancel = finder.castView(view, R.id.imageview_cancel, "field 'imageviewCancel'");
  }

  /**
   * Clears every field set in inject, so the destroyed activity keeps no references to its views.
   */
  @Override public void reset(T target) {
    target.layoutImage = null;
    target.layoutShare = null;
    target.textviewShare = null;
    target.textviewConvert = null;
    target.imageviewShare = null;
    target.imageviewCancel = null;
  }
}
