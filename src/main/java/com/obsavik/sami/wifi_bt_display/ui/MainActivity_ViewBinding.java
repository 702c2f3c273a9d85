/*
 * Binds the views of MainActivity's layout to the activity's fields and routes clicks from the
 * rating buttons, the advertisement panel, the close button and the first-screen layout to the
 * activity's handler methods. The constructor does all the lookups and listener setup in one pass
 * over the given source view. It also keeps its own references to every view that got a listener,
 * so that unbind() can remove those listeners. unbind() then clears the activity's fields and may
 * be called only once.
 */
package com.obsavik.sami.wifi_bt_display.ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.exoplayer2.ui.PlayerView;
import com.obsavik.sami.wifi_bt_display.R;

/**
 * Implements ButterKnife's Unbinder, so whoever creates it with a MainActivity and its root view
 * can later release the bindings through unbind().
 */
public class MainActivity_ViewBinding implements Unbinder {
  /**
   * Doubles as the "still bound" flag: unbind() sets it to null and treats a null value as a
   * second, illegal call.
   */
  private MainActivity target;

  /**
   * This and the following View fields exist only so that unbind() can detach the click listeners;
   * they point at the same objects as the matching activity fields.
   */
  private View viewRatingBad;

  private View viewRatingNeutral;

  private View viewRatingGood;

  private View viewAdvertisementPanel;

  private View viewClosePanel;

  private View viewFirstScreen;

  /**
   * Each lookup names the field or method it serves, and that name appears in the error raised
   * when the layout lacks the id. As a result, a missing view fails here at bind time rather than
   * later as a null field.
   */
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    target.textTotalPrice = Utils.findRequiredViewAsType(source, R.id.text_total, "field 'textTotalPrice'", TextView.class);
    target.discountPanel = Utils.findRequiredView(source, R.id.discount_panel, "field 'discountPanel'");
    target.textDiscount = Utils.findRequiredViewAsType(source, R.id.text_discount, "field 'textDiscount'", TextView.class);
    target.listCheckout = Utils.findRequiredViewAsType(source, R.id.list_checkout, "field 'listCheckout'", ListView.class);
    target.shippingInfo = Utils.findRequiredView(source, R.id.shipping_total, "field 'shippingInfo'");
    target.textShippingPrice = Utils.findRequiredViewAsType(source, R.id.text_shipping_total, "field 'textShippingPrice'", TextView.class);
    target.salesPersonPanel = Utils.findRequiredView(source, R.id.sales_person_panel, "field 'salesPersonPanel'");
    target.textShopName = Utils.findRequiredViewAsType(source, R.id.text_shop_name, "field 'textShopName'", TextView.class);
    target.textSellerName = Utils.findRequiredViewAsType(source, R.id.text_sales_person_name, "field 'textSellerName'", TextView.class);
    target.customerInfoPanel = Utils.findRequiredView(source, R.id.customer_info_panel, "field 'customerInfoPanel'");
    target.textCustomerName = Utils.findRequiredViewAsType(source, R.id.text_customer_name, "field 'textCustomerName'", TextView.class);
    target.editPhoneNumber = Utils.findRequiredViewAsType(source, R.id.edit_mobile_number, "field 'editPhoneNumber'", EditText.class);
    target.editEmail = Utils.findRequiredViewAsType(source, R.id.edit_email, "field 'editEmail'", EditText.class);
    target.buttonSend = Utils.findRequiredViewAsType(source, R.id.button_send, "field 'buttonSend'", Button.class);
    target.customerBonusPanel = Utils.findRequiredView(source, R.id.customer_bonus_panel, "field 'customerBonusPanel'");
    target.textCustomerBonus = Utils.findRequiredViewAsType(source, R.id.text_bonus, "field 'textCustomerBonus'", TextView.class);
    target.textCustomerBonusLabel = Utils.findRequiredViewAsType(source, R.id.text_bonus_label, "field 'textCustomerBonusLabel'", TextView.class);
    target.ratingPanel = Utils.findRequiredView(source, R.id.rating_panel, "field 'ratingPanel'");
    // All three rating buttons call the same onClickRating and pass the clicked view, so the
    // activity must tell the buttons apart by the view it receives.
    view = Utils.findRequiredView(source, R.id.button_rating_bad, "field 'buttonRatingBad' and method 'onClickRating'");
    target.buttonRatingBad = view;
    viewRatingBad = view;
    // A DebouncingOnClickListener is used, so a rapid double tap does not run the handler twice.
    // The anonymous class captures target, which is why unbind() removes it.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickRating(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.button_rating_neutral, "field 'buttonRatingNeutral' and method 'onClickRating'");
    target.buttonRatingNeutral = view;
    viewRatingNeutral = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickRating(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.button_rating_good, "field 'buttonRatingGood' and method 'onClickRating'");
    target.buttonRatingGood = view;
    viewRatingGood = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickRating(v);
      }
    });
    target.adVideoView = Utils.findRequiredViewAsType(source, R.id.ad_video_view, "field 'adVideoView'", PlayerView.class);
    target.adImageView = Utils.findRequiredViewAsType(source, R.id.ad_image_view, "field 'adImageView'", ImageView.class);
    target.mainPanel = Utils.findRequiredView(source, R.id.panel_main, "field 'mainPanel'");
    // The advertisement panel serves both as a field and as a click target; its handler takes no
    // view argument.
    view = Utils.findRequiredView(source, R.id.panel_advertisement, "field 'advertisementPanel' and method 'onClickAdPanel'");
    target.advertisementPanel = view;
    viewAdvertisementPanel = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickAdPanel();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_close_panel, "field 'buttonClosePanel' and method 'onClickClosePanel'");
    target.buttonClosePanel = view;
    viewClosePanel = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickClosePanel();
      }
    });
    // The first-screen layout is bound only for its click handler, so the activity has no field
    // for it and the only reference lives in viewFirstScreen.
    view = Utils.findRequiredView(source, R.id.layout_first_screen, "method 'onClickScreen'");
    viewFirstScreen = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickScreen();
      }
    });
  }

  /**
   * The target is read and cleared before any field is touched, so a second call throws
   * IllegalStateException instead of dereferencing views that are already null.
   */
  @Override
  public void unbind() {
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields means the activity no longer holds views after unbinding.
    target.textTotalPrice = null;
    target.discountPanel = null;
    target.textDiscount = null;
    target.listCheckout = null;
    target.shippingInfo = null;
    target.textShippingPrice = null;
    target.salesPersonPanel = null;
    target.textShopName = null;
    target.textSellerName = null;
    target.customerInfoPanel = null;
    target.textCustomerName = null;
    target.editPhoneNumber = null;
    target.editEmail = null;
    target.buttonSend = null;
    target.customerBonusPanel = null;
    target.textCustomerBonus = null;
    target.textCustomerBonusLabel = null;
    target.ratingPanel = null;
    target.buttonRatingBad = null;
    target.buttonRatingNeutral = null;
    target.buttonRatingGood = null;
    target.adVideoView = null;
    target.adImageView = null;
    target.mainPanel = null;
    target.advertisementPanel = null;
    target.buttonClosePanel = null;

    // Each listener captures the activity, so removing it breaks the path from the view back to
    // the released activity; the local reference is then dropped too.
    viewRatingBad.setOnClickListener(null);
    viewRatingBad = null;
    viewRatingNeutral.setOnClickListener(null);
    viewRatingNeutral = null;
    viewRatingGood.setOnClickListener(null);
    viewRatingGood = null;
    viewAdvertisementPanel.setOnClickListener(null);
    viewAdvertisementPanel = null;
    viewClosePanel.setOnClickListener(null);
    viewClosePanel = null;
    viewFirstScreen.setOnClickListener(null);
    viewFirstScreen = null;
  }
}
