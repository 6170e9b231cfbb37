/*
 * Binds the AdFragment view fields to views in the inflated layout and clears them again on reset.
 */
package com.lorrarex.pandora.activity.fragment;

import butterknife.ButterKnife;

import com.lorrarex.pandora.R;

public class AdFragment$$ViewInjector<T extends com.lorrarex.pandora.activity.fragment.AdFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    // Each required lookup fails with the quoted field name when the id is missing from the
    // layout. castView converts each view to the field's declared type.
    target.adImage = finder.castView(finder.findRequiredView(source, R.id.imageview_adImage, "field 'adImage'"), R.id.imageview_adImage, "field 'adImage'");
    target.lookButton = finder.castView(finder.findRequiredView(source, R.id.button_look, "field 'lookButton'"), R.id.button_look, "field 'lookButton'");
    target.bgLayout = finder.castView(finder.findRequiredView(source, R.id.bg, "field 'bgLayout'"), R.id.bg, "field 'bgLayout'");
  }

  @Override public void reset(T target) {
    // Clearing the fields drops the references to the destroyed view tree.
    target.adImage = null;
    target.lookButton = null;
    target.bgLayout = null;
  }
}
