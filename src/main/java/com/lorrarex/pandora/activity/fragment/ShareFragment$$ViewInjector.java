/*
 * Binds shareVideoContainer to the share_video_layout view and clears it on reset.
 */
package com.lorrarex.pandora.activity.fragment;

import butterknife.ButterKnife;

import com.lorrarex.pandora.R;

public class ShareFragment$$ViewInjector<T extends com.lorrarex.pandora.activity.fragment.ShareFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    target.shareVideoContainer = finder.findRequiredView(source, R.id.share_video_layout, "field 'shareVideoContainer'");
  }

  @Override public void reset(T target) {
    target.shareVideoContainer = null;
  }
}
