/*
 * Binds SettingsActivity's toolbar, root, labels and switches to its fields and routes clicks on
 * the two preference buttons to onClickPrefBackground and onClickPrefAdvertisement. Those buttons
 * get no field on the activity, so this class keeps its own references to them. unbind() can then
 * remove their listeners after it clears the activity's fields.
 */
package com.obsavik.sami.wifi_bt_display.ui;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.obsavik.sami.wifi_bt_display.R;

public class SettingsActivity_ViewBinding implements Unbinder {
  /**
   * unbind() sets this to null, and a null value marks the bindings as already cleared.
   */
  private SettingsActivity target;

  /**
   * These two views are held only so that unbind() can detach their click listeners, since the
   * activity has no field for them.
   */
  private View viewPrefAdvertisement;

  private View viewPrefBackground;

  public SettingsActivity_ViewBinding(final SettingsActivity target, View source) {
    this.target = target;

    View view;
    target.root = Utils.findRequiredView(source, R.id.root, "field 'root'");
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.textPrefBackground = Utils.findRequiredViewAsType(source, R.id.text_pref_background, "field 'textPrefBackground'", TextView.class);
    target.textPrefBackgroundDimen = Utils.findRequiredViewAsType(source, R.id.text_pref_background_dimen, "field 'textPrefBackgroundDimen'", TextView.class);
    target.switchPrefBackground = Utils.findRequiredViewAsType(source, R.id.switch_pref_background, "field 'switchPrefBackground'", Switch.class);
    target.switchPrefAdvertisement = Utils.findRequiredViewAsType(source, R.id.switch_pref_advertisement, "field 'switchPrefAdvertisement'", Switch.class);
    target.textPrefAdvertisement = Utils.findRequiredViewAsType(source, R.id.text_pref_advertisement, "field 'textPrefAdvertisement'", TextView.class);
    target.textPrefAdvertisementDimen = Utils.findRequiredViewAsType(source, R.id.text_pref_advertisement_dimen, "field 'textPrefAdvertisementDimen'", TextView.class);
    // The debounced listener calls the handler with no view argument and captures target until
    // unbind() removes it.
    view = Utils.findRequiredView(source, R.id.button_pref_background, "method 'onClickPrefBackground'");
    viewPrefBackground = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickPrefBackground();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_pref_advertisement, "method 'onClickPrefAdvertisement'");
    viewPrefAdvertisement = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickPrefAdvertisement();
      }
    });
  }

  /**
   * The activity is cleared first, so a repeated call throws instead of touching views that are
   * already null.
   */
  @Override
  public void unbind() {
    SettingsActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.root = null;
    target.toolbar = null;
    target.textPrefBackground = null;
    target.textPrefBackgroundDimen = null;
    target.switchPrefBackground = null;
    target.switchPrefAdvertisement = null;
    target.textPrefAdvertisement = null;
    target.textPrefAdvertisementDimen = null;

    // Removing the listeners drops the last link from these buttons back to the activity they
    // captured.
    viewPrefBackground.setOnClickListener(null);
    viewPrefBackground = null;
    viewPrefAdvertisement.setOnClickListener(null);
    viewPrefAdvertisement = null;
  }
}
