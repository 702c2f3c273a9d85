/*
 * Runs a full-screen customer display that mirrors a point-of-sale terminal over Bluetooth.
 * PosMessage objects arrive through the EventBus on the main thread and handlePosMessage routes
 * each action: it fills the checkout list and totals, shows shop and customer details, switches
 * between the idle first screen, a thank-you dialog and ad panels, and drives app updates. Replies
 * such as customer email and phone, a rating, or a shop-info or config request are built as
 * PosMessage, turned into JSON by Gson and sent through BTConnectionManager. Lifecycle order
 * matters: onCreate binds views and loads preferences, onStart subscribes before connecting,
 * onResume reloads background and ad settings and arms a 30-second web-page timer, onPause cancels
 * that timer and frees the video player, and onStop disconnects and unsubscribes.
 */
package com.obsavik.sami.wifi_bt_display.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.gson.Gson;
import com.obsavik.sami.wifi_bt_display.GenericFileProvider;
import com.obsavik.sami.wifi_bt_display.R;
import com.obsavik.sami.wifi_bt_display.adapter.CategoryListAdapter;
import com.obsavik.sami.wifi_bt_display.bus.EventBus;
import com.obsavik.sami.wifi_bt_display.bus.events.BluetoothStateEvent;
import com.obsavik.sami.wifi_bt_display.bus.events.PosConnectionEvent;
import com.obsavik.sami.wifi_bt_display.connection.BTConnectionManager;
import com.obsavik.sami.wifi_bt_display.connection.protocol.PosMessage;
import com.obsavik.sami.wifi_bt_display.connection.protocol.PosMessageCodec;
import com.obsavik.sami.wifi_bt_display.model.CategoryItems;
import com.obsavik.sami.wifi_bt_display.model.DataShare;
import com.obsavik.sami.wifi_bt_display.model.DisplayConstants;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import no.obsavik.mobile.pos.data.Decimal;
import no.obsavik.mobile.pos.data.Discount;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Fields marked with BindView are filled by ButterKnife.bind in onCreate, and the rest are looked
 * up in bindViews, which runs right after, so no view field can be used before onCreate has
 * finished.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    @BindView(R.id.button_send)
    Button buttonSend;
    private RelativeLayout firstScreenLayout;
    @BindView(R.id.edit_email)
    EditText editEmail;
    @BindView(R.id.edit_mobile_number)
    EditText editPhoneNumber;
    private TextView versionText;
    private Button displayOptionButton;
    /**
     * The adapter is created in bindViews but only attached to listCheckout in updateCheckout, so
     * the list stays empty until the first order arrives.
     */
    private CategoryListAdapter checkoutAdapter;
    /**
     * Holds a copy of the last order's lines so that updateCheckout can find which row changed
     * when the next order arrives.
     */
    private ArrayList<CategoryItems> checkoutItems;
    @BindView(R.id.list_checkout)
    ListView listCheckout;
    @BindView(R.id.text_total)
    TextView textTotalPrice;
    @BindView(R.id.text_discount)
    TextView textDiscount;
    @BindView(R.id.text_shipping_total)
    TextView textShippingPrice;
    @BindView(R.id.text_customer_name)
    TextView textCustomerName;
    @BindView(R.id.text_bonus)
    TextView textCustomerBonus;
    @BindView(R.id.text_bonus_label)
    TextView textCustomerBonusLabel;
    private TextView actionStateText;
    private WebView webView;
    private Button buttonMenu;
    /**
     * Created anew for each update-start message and dismissed when an install message arrives.
     */
    private ProgressDialog updateDialog;
    /**
     * The message, connection and Bluetooth-state subscriptions exist only between onStart and
     * onStop.
     */
    private Subscription messageSubscription;
    private Subscription connectionSubscription;
    /**
     * Holds the pending 30-second timer that reveals the web page. It is null when no timer is
     * pending.
     */
    private Subscription webLoadSubscription;
    @BindView(R.id.text_shop_name)
    TextView textShopName;
    @BindView(R.id.text_sales_person_name)
    TextView textSellerName;
    /**
     * After the first payment this keeps pointing at the last thank-you dialog, so showScreen must
     * check isShowing and not just test it for null.
     */
    private AlertDialog thanksDialog;
    private Subscription bluetoothStateSubscription;
    @BindView(R.id.rating_panel)
    View ratingPanel;
    @BindView(R.id.button_rating_bad)
    View buttonRatingBad;
    @BindView(R.id.button_rating_neutral)
    View buttonRatingNeutral;
    @BindView(R.id.button_rating_good)
    View buttonRatingGood;
    @BindView(R.id.customer_info_panel)
    View customerInfoPanel;
    @BindView(R.id.customer_bonus_panel)
    View customerBonusPanel;
    @BindView(R.id.discount_panel)
    View discountPanel;
    @BindView(R.id.shipping_total)
    View shippingInfo;
    @BindView(R.id.panel_advertisement)
    View advertisementPanel;
    @BindView(R.id.panel_main)
    View mainPanel;
    @BindView(R.id.button_close_panel)
    View buttonClosePanel;
    private SimpleExoPlayer adPlayer;
    @BindView(R.id.ad_video_view)
    PlayerView adVideoView;
    @BindView(R.id.ad_image_view)
    ImageView adImageView;
    @BindView(R.id.sales_person_panel)
    View salesPersonPanel;
    private ImageView backgroundImage;

    static {
        // Running this in a static initializer sets AppCompat's vector-from-resources switch
        // before any instance inflates a layout that uses vector drawables.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * The address of the chosen bonded device, read from preferences with an empty default. Empty
     * means no device has been picked, and connectIfReady then asks the user to pick one.
     */
    private String btDeviceAddress;
    /**
     * Created with the activity and reused across start and stop cycles. connectIfReady starts it,
     * connectDevice points it at a device, and onStop or a finishing onDestroy disconnects it.
     */
    private BTConnectionManager btConnectionManager = new BTConnectionManager("Obsavik-Display", new PosMessageCodec());
    private SharedPreferences preferences;
    /**
     * Read from preferences with BT_Option as the default. Only BT_Option triggers any behaviour
     * in the code here.
     */
    public int displayOption;
    /**
     * Filled from a customer message and zeroed by resetCustomer. updateCustomerInfo shows the
     * bonus only when it is above zero.
     */
    private double customerBonus = 0.0;
    private String customerName = null;
    /**
     * Runs the delayed close of the thank-you dialog. updateScreenState and onDestroy clear all
     * its pending callbacks.
     */
    private Handler handler;
    /**
     * Refreshed in onResume by loadAdSettings. adType and adPath are only overwritten while ads
     * are enabled, so when ads are off they keep their earlier values.
     */
    private boolean adEnabled = false;
    private String adPath = null;
    private int adType = -1;
    /**
     * Set only by a config message that carries a non-empty URL. Until then hasAdvertisingUrl is
     * false and scheduleWebLoad never arms a timer.
     */
    private String advertisingUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window flag is applied before setContentView so the layout is first laid out without
        // the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//set screen always on
        // Must run before loadSettings, because bindViews, reached through it, calls methods on
        // the ButterKnife-bound edit fields and panels.
        ButterKnife.bind(this);
        loadSettings();
    }

    private void loadSettings() {
        preferences = getSharedPreferences(DisplayConstants.Pref_name, Context.MODE_PRIVATE);
        displayOption = preferences.getInt(DisplayConstants.Pref_Option_Key, DisplayConstants.BT_Option);
        btDeviceAddress = preferences.getString(DisplayConstants.Pref_BtDevice_Address_Key, "");
        // bindViews assigns versionText, so the version text can only be set after this call.
        bindViews();
        // The version shown is the fixed string "1.1", formatted into the app_version resource.
        versionText.setText(getString(R.string.app_version, "1.1"));
        handler = new Handler();

    }

    /**
     * Called from onResume, so changes made in SettingsActivity take effect on return. The
     * close-panel button, which brings the ad back, is visible only while ads are enabled.
     */
    private void loadAdSettings() {
        adEnabled = preferences.getBoolean(DisplayConstants.Pref_Ad_Enabled_Key, false);
        if (adEnabled) {
            adType = preferences.getInt(DisplayConstants.Pref_Ad_Type_Key, -1);
            adPath = preferences.getString(DisplayConstants.Pref_Ad_Key, null);
            buttonClosePanel.setVisibility(View.VISIBLE);
        } else {
            buttonClosePanel.setVisibility(View.GONE);
        }
    }

    /**
     * Only the Bluetooth option is acted on. With no saved address the status text asks for a
     * device, and otherwise the manager is started and handed this activity.
     */
    private void connectIfReady(int displayOption) {
        if (displayOption == DisplayConstants.BT_Option) {
            if (TextUtils.isEmpty(btDeviceAddress)) {
                setConnectionState(DisplayConstants.Select_BtDevice);
            } else {
                btConnectionManager.start(this);
            }
        }

    }

    /**
     * Bind Views
     * Called after setting content View
     */

    private void bindViews() {
        versionText = findViewById(R.id.text_version);
        buttonMenu = findViewById(R.id.btn_menu);
        // Email and phone entry stay disabled until an order arrives and enableInputs runs.
        // resetCustomer disables them again after each sale.
        editEmail.setEnabled(false);
        editPhoneNumber.setEnabled(false);
        firstScreenLayout = findViewById(R.id.layout_first_screen);
        actionStateText = findViewById(R.id.text_action_state);
        displayOptionButton = findViewById(R.id.btn_display_sel_option);
        checkoutAdapter = new CategoryListAdapter(this);
        checkoutItems = new ArrayList<>();
        backgroundImage = findViewById(R.id.img_background);
        webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // Returning false lets the WebView handle the navigation itself, so links open inside the
        // display and are not passed to a browser app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        });
        new DataShare().init(this);
        // Keeps the soft keyboard hidden whenever the window gains focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // A tap lists bonded devices and a long press opens the system Bluetooth settings. Both
        // act only when the Bluetooth option is selected.
        displayOptionButton.setOnClickListener((view) -> {
            if (displayOption == DisplayConstants.BT_Option) showBluetoothDevices(view);
        });
        displayOptionButton.setOnLongClickListener(view -> {
            if (displayOption == DisplayConstants.BT_Option) {
                startActivityForResult(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS), 0);
            }
            return true;

        });
        // The send button and the keyboard's send action both pass the current email and phone
        // text to sendEmailAndPhone.
        buttonSend.setOnClickListener(view -> sendEmailAndPhone(editEmail.getText().toString(), editPhoneNumber.getText().toString()));
        buttonMenu.setOnClickListener((view) -> showSettingsMenu(view));
        setOptionButtonBackground();
        // At startup the name is null and the bonus is 0, so this shows the email and phone panel
        // and hides the bonus.
        updateCustomerInfo();
        editEmail.setOnEditorActionListener((textView, i, keyEvent) -> {
            if (i == EditorInfo.IME_ACTION_SEND) {
                sendEmailAndPhone(editEmail.getText().toString(), editPhoneNumber.getText().toString());
                return true;
            }
            // Any other editor action returns false, so the default handling for that action still
            // runs.
            return false;
        });

    }

    /**
     * Runs on every onResume. When a custom image is enabled its stored path is loaded as a file
     * URI, and otherwise the bundled first-screen drawable is used.
     */
    private void updateBackground() {
        boolean bkImageEnabled = preferences.getBoolean(DisplayConstants.Pref_Bg_Image_Enabled_Key, false);
        if (bkImageEnabled) {
            String bkImagePath = preferences.getString(DisplayConstants.Pref_Bg_Image_Key, null);
            backgroundImage.setImageURI(Uri.parse("file://" + bkImagePath));
        } else {
            backgroundImage.setImageResource(R.drawable.img_first_screen);
        }
    }

    /**
     * Clears all three buttons and then selects the one matching 1, 2 or 3, so only one looks
     * selected. Any other value selects none but is still sent as the rating.
     */
    private void selectRating(int rating) {
        buttonRatingBad.setSelected(false);
        buttonRatingNeutral.setSelected(false);
        buttonRatingGood.setSelected(false);
        switch (rating) {
            case 1:
                buttonRatingBad.setSelected(true);
                break;
            case 2:
                buttonRatingNeutral.setSelected(true);
                break;
            case 3:
                buttonRatingGood.setSelected(true);
                break;
        }
        // Calls come from click handlers already on the UI thread, where runOnUiThread runs the
        // action at once.
        runOnUiThread(() -> {
            sendRating(rating);
        });

    }

    private void setOptionButtonBackground() {
        runOnUiThread(() -> displayOptionButton.setBackgroundResource(R.drawable.bluetooth_button));
    }

    /**
     * Uses reflection to reach PopupMenu's private mPopup helper and call setForceShowIcon(true),
     * so the menu icons are drawn. If the field or method can't be found, the failure is only
     * logged and the menu shows without icons.
     */
    private void showSettingsMenu(View v) {
        final PopupMenu popup = new PopupMenu(MainActivity.this, v);
        popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());
        try {
            Field field = PopupMenu.class.getDeclaredField("mPopup");
            field.setAccessible(true);
            Object menuPopupHelper = field.get(popup);
            Class<?> classPopupHelper = menuPopupHelper.getClass();
            Method setForceIcons = classPopupHelper.getDeclaredMethod("setForceShowIcon", boolean.class);
            setForceIcons.invoke(menuPopupHelper, true);
        } catch (Exception e) {
            Log.w(TAG, "error forcing menu icons to show", e);
        }
        popup.show();
        // The listener is attached right after show(), before any item can be tapped. Only the
        // settings item does anything, and every click is reported as handled.
        popup.setOnMenuItemClickListener((item) -> {
            if (item.getItemId() == R.id.settings) {
                startActivity(new Intent(this, SettingsActivity.class));
            }
            return true;
        });


    }

    /**
     * Builds a popup of bonded devices in which each item's id is its index in the devices list,
     * and the click listener uses that index to get the device back. With no bonded devices the
     * menu is never shown, and with Bluetooth off only the status text changes.
     */
    private void showBluetoothDevices(View view) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        List<BluetoothDevice> devices = new ArrayList<>();
        if (bluetoothAdapter.isEnabled()) {
            devices.addAll(bluetoothAdapter.getBondedDevices());
            PopupMenu popupMenu = new PopupMenu(MainActivity.this, view);
            if (devices.size() > 0) {
                for (int i = 0; i < devices.size(); i++) {
                    popupMenu.getMenu().add(1, i, 1, devices.get(i).getName());
                }
                popupMenu.show();
            }
            popupMenu.setOnMenuItemClickListener((MenuItem itm) -> {
                connectDevice(devices.get(itm.getItemId()));
                // Marking the state disconnected returns the display to the first screen until a
                // connection event reports the new link as connected.
                setConnectionState(DisplayConstants.Disconnected);
                // Saving the address lets connectIfReady reconnect to this device on every later
                // onStart.
                btDeviceAddress = devices.get(itm.getItemId()).getAddress();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(DisplayConstants.Pref_BtDevice_Address_Key, btDeviceAddress);
                editor.apply();
                return true;
            });
        } else {
            setConnectionState(DisplayConstants.BtNotEnable);
        }
    }

    public void connectDevice(BluetoothDevice device) {
        btConnectionManager.connect(device);
    }

    /**
     * Sends the string as given. Every caller in this class passes a PosMessage serialised to JSON
     * by Gson.
     */
    public void sendText(String message) {
        btConnectionManager.sendMessage(message);
    }


    /**
     * On Start: connects and subscribes to POS messages,
     * connection events and Bluetooth state events.
     */

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        // Any earlier subscription is dropped before a new one is made, so a repeated onStart
        // cannot deliver each message twice.
        if (messageSubscription != null) messageSubscription.unsubscribe();
        // observeOn(mainThread) lets handlePosMessage change views directly.
        messageSubscription = EventBus.getInstance()
                .ofType(PosMessage.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((message) -> {
                    handlePosMessage(message);
                });

        if (connectionSubscription != null) connectionSubscription.unsubscribe();
        connectionSubscription = EventBus.getInstance()
                .ofType(PosConnectionEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((PosConnectionEvent connectionEvent) -> {
                    Log.d(TAG, "Connection event: " + connectionEvent.isConnected());
                    if (connectionEvent.isConnected()) {
                        setConnectionState(DisplayConstants.Connected);
                    } else {
                        setConnectionState(DisplayConstants.Disconnected);
                    }

                });
        if (bluetoothStateSubscription != null) bluetoothStateSubscription.unsubscribe();
        bluetoothStateSubscription = EventBus.getInstance()
                .ofType(BluetoothStateEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((BluetoothStateEvent bluetoothStateEvent) -> {
                    // Only state codes 1 and 2 change the status text, and other codes are
                    // ignored.
                    switch (bluetoothStateEvent.state) {
                        case 1:
                            setConnectionState(DisplayConstants.BtNotEnable);
                            break;
                        case 2:
                            setConnectionState(DisplayConstants.Select_BtDevice);
                            break;
                    }

                });
        // Connect once subscribed: the bus only delivers to subscribers present when posting.
        connectIfReady(displayOption);

    }

    /**
     * On Stop: disconnects and unsubscribes from the events.
     */

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        // The link is dropped whenever the activity leaves the foreground. The next onStart
        // reconnects through connectIfReady.
        btConnectionManager.disconnect();
        if (messageSubscription != null) messageSubscription.unsubscribe();
        if (connectionSubscription != null) connectionSubscription.unsubscribe();
        if (bluetoothStateSubscription != null) bluetoothStateSubscription.unsubscribe();
        super.onStop();
    }

    /**
     * Runs on the main thread because of the subscription set up in onStart. Actions not listed
     * here are ignored.
     */
    private void handlePosMessage(PosMessage message) {
        int action = message.getAction();
        Log.d(TAG, "Handle pos message: " + message.getAction());
        switch (action) {
            case PosMessage.ACTION_INFO:
                textShopName.setText(message.getShopName());
                textSellerName.setText(message.getSalesPerson());
                if (TextUtils.isEmpty(message.getSalesPerson())) {
                    // INVISIBLE, not GONE, keeps the panel's space in the layout when no
                    // salesperson is named.
                    salesPersonPanel.setVisibility(View.INVISIBLE);
                } else {
                    salesPersonPanel.setVisibility(View.VISIBLE);
                }
                break;
            case PosMessage.ACTION_ORDER:
                // An order with no lines is ignored entirely. This also guarantees updateCheckout
                // never sees an empty list.
                if (!message.getLines().isEmpty()) {
                    // A new order cancels any pending web-page timer, so the page cannot cover the
                    // checkout.
                    cancelWebLoad();
                    runOnUiThread(() -> {
                        updateCheckout(message.getLines());
                        // Asks the terminal for shop info while either name is blank. If no
                        // salesperson is ever named, the request goes out with every order.
                        if (textShopName.getText().toString().isEmpty() || textSellerName.getText().toString().isEmpty()) {
                            requestShopInfo();
                        }
                        // The order of steps matters: the list and totals are filled before
                        // updateScreenState hides the first screen and shows the main or ad panel.
                        updateTotals(message);
                        enableInputs();
                        updateScreenState();
                    });
                }
                break;
            case PosMessage.ACTION_CONFIG:
                firstScreenLayout.setVisibility(View.VISIBLE);
                if (message.useRating()) {
                    ratingPanel.setVisibility(View.VISIBLE);
                } else {
                    ratingPanel.setVisibility(View.INVISIBLE);
                }
                // An empty URL leaves the previous advertisingUrl in place.
                if (!TextUtils.isEmpty(message.getAdvertisingUrl())) {
                    advertisingUrl = message.getAdvertisingUrl();
                    scheduleWebLoad();
                }
                // A config request is always sent back after config arrives, whether or not it
                // carried a URL.
                sendAdvertisementRequest();
                break;
            case PosMessage.ACTION_PAYMENT:
                // Payment shows the thank-you dialog and then, after a delay, the first screen.
                // The web-page timer is armed again so the page can appear while the display is
                // idle.
                showScreen(DisplayConstants.FirstScreenAppearAction_Payed);
                resetCustomer();
                scheduleWebLoad();
                break;
            case PosMessage.ACTION_RESET:
                showScreen(DisplayConstants.FirstScreenAppearAction_RemovedAllProduct);
                resetCustomer();
                scheduleWebLoad();
                break;
            case PosMessage.ACTION_CUSTOMER:
                customerBonus = message.getBonus();
                customerName = message.getCustomer();
                updateCustomerInfo();
                break;
            case PosMessage.ACTION_UPDATE:
                if (message.isUpdateStarted()) {
                    showUpdateDialog();
                }
                break;
            case PosMessage.ACTION_INSTALL:
                // A reset message is sent to the terminal before the installer starts and the
                // update dialog is closed.
                sendInitMessage();
                if (updateDialog != null) updateDialog.dismiss();
                installApk(message.getFilePath());
                break;
        }
    }

    /**
     * Example: a name with bonus 0 shows the bonus panel but hides the bonus value and label. An
     * empty name shows the email and phone panel and clears both fields.
     */
    private void updateCustomerInfo() {
        textCustomerName.setText(customerName);
        if (customerBonus > 0) {
            textCustomerBonus.setText(String.valueOf(customerBonus));
            textCustomerBonus.setVisibility(View.VISIBLE);
            textCustomerBonusLabel.setVisibility(View.VISIBLE);
        } else {
            textCustomerBonus.setVisibility(View.GONE);
            textCustomerBonusLabel.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(customerName)) {
            customerInfoPanel.setVisibility(View.VISIBLE);
            customerBonusPanel.setVisibility(View.GONE);
            editEmail.setText("");
            editPhoneNumber.setText("");
        } else {
            customerInfoPanel.setVisibility(View.GONE);
            customerBonusPanel.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Sends a bare reset action with no other data, serialised by Gson.
     */
    private void sendInitMessage() {
        PosMessage message = new PosMessage.Builder(PosMessage.ACTION_RESET).build();
        Gson gson = new Gson();
        String messageJson = gson.toJson(message);
        sendText(messageJson);
    }

    /**
     * Non-cancelable and indeterminate, so the display stays blocked until an install message
     * dismisses it.
     */
    private void showUpdateDialog() {
        updateDialog = new ProgressDialog(this);
        updateDialog.setIndeterminate(true);
        updateDialog.setMessage(getString(R.string.dialog_update_app_message));
        updateDialog.setCancelable(false);
        updateDialog.setCanceledOnTouchOutside(false);
        updateDialog.show();
    }

    /**
     * Picks the row to scroll to and stores it in the static DataShare.newId. With equal lengths
     * this is the first index where name, price, quantity, discounts, VAT, seller or component
     * count differ. With different lengths it is the last index of the new list, and with no
     * earlier lines it is 0. Example: old 3 lines and new 4 gives 3, while qty changing 1→2 on the
     * second of 3 lines gives 1.
     */
    private void updateCheckout(List<CategoryItems> lines) {
        if (checkoutItems.size() != 0) {
            if (checkoutItems.size() == lines.size()) {
                for (int i = 0; i < checkoutItems.size(); i++) {
                    if (!checkoutItems.get(i).m_name.equals(lines.get(i).m_name)) {
                        DataShare.newId = i;
                        break;
                    }
                    if (checkoutItems.get(i).m_price != lines.get(i).m_price) {
                        DataShare.newId = i;
                        break;
                    }
                    if (checkoutItems.get(i).m_qty != lines.get(i).m_qty) {
                        DataShare.newId = i;
                        break;
                    }
                    if (checkoutItems.get(i).m_discount_amount != lines.get(i).m_discount_amount) {
                        DataShare.newId = i;
                        break;
                    }
                    if (checkoutItems.get(i).m_discount_percent != lines.get(i).m_discount_percent) {
                        DataShare.newId = i;
                        break;
                    }
                    if (checkoutItems.get(i).m_vat_percent != lines.get(i).m_vat_percent) {
                        DataShare.newId = i;
                        break;
                    }
                    if (!TextUtils.equals(checkoutItems.get(i).m_sellername, lines.get(i).m_sellername)) {
                        DataShare.newId = i;
                        break;
                    }
                    // Components are compared only by count, with null counted as 0, so a change
                    // inside a component with the same count is not detected.
                    if ((checkoutItems.get(i).m_components == null ? 0 : checkoutItems.get(i).m_components.size())
                            != (lines.get(i).m_components == null ? 0 : lines.get(i).m_components.size())) {
                        DataShare.newId = i;
                        break;
                    }
                }
            } else {
                if (checkoutItems.size() < lines.size()) {
                    DataShare.newId = lines.size() - 1;
                } else {
                    DataShare.newId = lines.size() - 1;
                }

            }
        } else {
            DataShare.newId = 0;
        }

        // If no field differed, newId keeps the value from the previous order. The adapter is
        // reattached on every order.
        checkoutAdapter.setItems(lines);
        listCheckout.setAdapter(checkoutAdapter);
        listCheckout.setSelection(DataShare.newId);
        // A copy is stored so that later changes to the message's list cannot alter the baseline
        // for the next comparison.
        checkoutItems = new ArrayList<>(lines);

    }

    /**
     * The four send helpers are synchronized on this activity, so their message building and
     * sending never overlap with each other.
     */
    public synchronized void requestShopInfo() {
        PosMessage message = new PosMessage.Builder(PosMessage.ACTION_INFO).build();
        Gson gson = new Gson();
        String messageJson = gson.toJson(message);
        sendText(messageJson);

    }

    private synchronized void sendEmailAndPhone(String email, String phone) {
        PosMessage message = new PosMessage.Builder(PosMessage.ACTION_CUSTOMER).withEmailAndPhone(email, phone).build();
        Gson gson = new Gson();
        String messageJson = gson.toJson(message);
        sendText(messageJson);

    }

    /**
     * Sends an empty config action. handlePosMessage sends it each time config arrives.
     */
    private synchronized void sendAdvertisementRequest() {
        PosMessage message = new PosMessage.Builder(PosMessage.ACTION_CONFIG).build();
        Gson gson = new Gson();
        String messageJson = gson.toJson(message);
        sendText(messageJson);
    }

    private synchronized void sendRating(int rating) {
        PosMessage message = new PosMessage.Builder(PosMessage.ACTION_RATING).withRating(rating).build();
        Gson gson = new Gson();
        String messageJson = gson.toJson(message);
        sendText(messageJson);
    }

    /**
     * The shown total is the sum of sumPrice minus the sum of sumDiscount over all lines. Example:
     * one line at price 10, qty 2 with a type-1 discount amount of -3 gives total 20 and discount
     * 3, so 17 is shown and the discount text starts with a minus.
     */
    private void updateTotals(PosMessage message) {
        Decimal total = Decimal.ZERO;
        Decimal totalDiscount = Decimal.ZERO;
        for (int i = 0; i < message.getLines().size(); i++) {
            CategoryItems categoryItems = message.getLines().get(i);
            total = total.add(sumPrice(categoryItems));
            totalDiscount = totalDiscount.add(sumDiscount(categoryItems));
        }
        Decimal totalAmount = total.subtract(totalDiscount);
        textTotalPrice.setText(totalAmount.toString());
        if (!totalDiscount.isZero()) {
            discountPanel.setVisibility(View.VISIBLE);
            textDiscount.setText("-" + totalDiscount.toString());

        } else {
            // The discount panel is made INVISIBLE, keeping its space, while the shipping row
            // below is removed with GONE.
            discountPanel.setVisibility(View.INVISIBLE);
        }
        if (message.shippingPrice > 0) {
            textShippingPrice.setText("+" + Decimal.valueOf(message.shippingPrice).toString());
            shippingInfo.setVisibility(View.VISIBLE);
        } else {
            shippingInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Sums the price of a line and of its components.
     */

    private Decimal sumPrice(CategoryItems categoryItems) {
        Decimal price = Decimal.valueOf(categoryItems.m_price * categoryItems.m_qty);
        if (categoryItems.m_components != null) {
            for (CategoryItems category : categoryItems.m_components) {
                price = price.add(sumPrice(category));
            }
        }
        return price;
    }

    /**
     * Sums the discount of a line and of its components.
     * Discount type 1 is a fixed amount, type 0 a percentage.
     */

    private Decimal sumDiscount(CategoryItems categoryItems) {
        Decimal discount = Decimal.ZERO;
        if (categoryItems.m_discount_type == 1) {
            discount = Decimal.valueOf(categoryItems.m_discount_amount).abs();
        } else {
            if (categoryItems.m_discount_type == 0) {
                Decimal price = Decimal.valueOf(categoryItems.m_price * categoryItems.m_qty);
                discount = Discount.calculateAmount(price, Decimal.valueOf(categoryItems.m_discount_percent)).abs();
            } else {
                return discount;
            }
        }
        if (categoryItems.m_components != null) {
            for (CategoryItems category : categoryItems.m_components) {
                discount = discount.add(sumDiscount(category));
            }
        }
        return discount;
    }

    /**
     * Clears the customer state and disables email and phone until the next order. It doesn't call
     * updateCustomerInfo, so the customer-info panel keeps its current visibility.
     */
    private void resetCustomer() {
        customerBonus = 0.0;
        customerName = null;
        textCustomerName.setText("");
        editEmail.setText("");
        editPhoneNumber.setText("");
        editEmail.setEnabled(false);
        editPhoneNumber.setEnabled(false);
        textCustomerBonus.setText("");
        editEmail.setVisibility(View.VISIBLE);
        editPhoneNumber.setVisibility(View.VISIBLE);
        buttonSend.setVisibility(View.VISIBLE);
        customerBonusPanel.setVisibility(View.INVISIBLE);
    }

    private void enableInputs() {
        editEmail.setEnabled(true);
        editPhoneNumber.setEnabled(true);
    }

    /**
     * Each case goes through runOnUiThread, which runs at once on the UI thread and posts
     * otherwise. Disconnected also returns to the first screen and clears the customer. Unknown
     * states are ignored.
     */
    public void setConnectionState(int state) {
        switch (state) {
            case DisplayConstants.Connected:
                runOnUiThread(() -> actionStateText.setText(R.string.connected_aPos));
                break;
            case DisplayConstants.Disconnected:
                runOnUiThread(() -> {
                    actionStateText.setText(R.string.disconnected_aPos);
                    showScreen(DisplayConstants.FirstScreenAppearAction_Disconnected);
                    resetCustomer();
                });
                break;
            case DisplayConstants.Select_BtDevice:
                runOnUiThread(() -> actionStateText.setText(R.string.select_bt_device));
                break;
            case DisplayConstants.BtNotEnable:
                runOnUiThread(() -> actionStateText.setText(R.string.bluetooth_not_enable));
                break;
        }
    }

    /**
     * Runs after each non-empty order. Clearing the handler cancels a pending thank-you close, so
     * that runnable cannot bring the first screen back over the new order. Panels switch only when
     * the first screen was showing, which means the first order of a sale.
     */
    private void updateScreenState() {
        if (thanksDialog != null) thanksDialog.dismiss();
        handler.removeCallbacksAndMessages(null);
        if (webView.getVisibility() == View.VISIBLE) {
            webView.setVisibility(View.GONE);
        }
        if (firstScreenLayout.getVisibility() == View.VISIBLE) {
            firstScreenLayout.setVisibility(View.INVISIBLE);
            if (adEnabled) {
                mainPanel.setVisibility(View.GONE);
                advertisementPanel.setVisibility(View.VISIBLE);
                // With adType -1, the default when the preference is absent, neither case runs:
                // the ad panel shows with whatever image or video state it last had.
                switch (adType) {
                    case DisplayConstants.AD_TYPE_IMAGE:
                        adVideoView.setVisibility(View.GONE);
                        adImageView.setVisibility(View.VISIBLE);
                        adImageView.setImageURI(Uri.parse("file://" + adPath));
                        break;
                    case DisplayConstants.AD_TYPE_VIDEO:
                        // The player is built on first use after each onPause releases it, and
                        // otherwise it is rewound and resumed.
                        if (adPlayer == null) {
                            initAdPlayer();
                        } else {
                            adPlayer.seekTo(0L);
                            adPlayer.setPlayWhenReady(true);
                        }
                        adVideoView.setVisibility(View.VISIBLE);
                        adImageView.setVisibility(View.GONE);
                        break;
                }


            } else {
                mainPanel.setVisibility(View.VISIBLE);
                advertisementPanel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds an ExoPlayer with adaptive track selection and hides its on-screen controls. The
     * video URI is read from the same preference key as adPath. REPEAT_MODE_ALL loops the ad until
     * it is paused or released.
     */
    private void initAdPlayer() {
        BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        ExoTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory();
        TrackSelector trackSelector =
                new DefaultTrackSelector(videoTrackSelectionFactory);
        adPlayer = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).setBandwidthMeter(bandwidthMeter).build();
        adVideoView.setPlayer(adPlayer);
        adVideoView.setUseController(false);
        String videoUrl = preferences.getString(DisplayConstants.Pref_Ad_Key, null);
        // Util.getUserAgent builds the HTTP user agent from the given application name and the
        // library version.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "Cover"), null);
        ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(videoUrl));
        adPlayer.prepare(videoSource);
        adPlayer.seekTo(0L);
        adPlayer.setRepeatMode(Player.REPEAT_MODE_ALL);
        adPlayer.setPlayWhenReady(true);
    }

    /**
     * Any playing video ad is paused first. A payment hides everything behind the thank-you dialog
     * for DelayTime and then restores the first screen. For an empty cart, the first screen is
     * shown at once unless that dialog is open, in which case the pending delayed close restores
     * it.
     */
    private void showScreen(final int id) {
        if (adEnabled && adPlayer != null && adType == DisplayConstants.AD_TYPE_VIDEO) {
            adPlayer.setPlayWhenReady(false);
        }
        switch (id) {
            case DisplayConstants.FirstScreenAppearAction_Payed:
                showThanksDialog();
                webView.setVisibility(View.GONE);
                firstScreenLayout.setVisibility(View.INVISIBLE);
                handler.postDelayed(() -> {
                    thanksDialog.dismiss();
                    Log.d(TAG, "Show first screen 1");
                    firstScreenLayout.setVisibility(View.VISIBLE);
                    resetCustomer();
                }, DisplayConstants.DelayTime);
                break;
            case DisplayConstants.FirstScreenAppearAction_RemovedAllProduct:
                if (thanksDialog != null) {
                    if (!thanksDialog.isShowing()) {
                        Log.d(TAG, "Show first screen 2");
                        firstScreenLayout.setVisibility(View.VISIBLE);
                        resetCustomer();
                    }
                } else {
                    Log.d(TAG, "Show first screen 3");
                    firstScreenLayout.setVisibility(View.VISIBLE);
                    resetCustomer();
                }
                break;
            case DisplayConstants.FirstScreenAppearAction_Disconnected:
                Log.d(TAG, "Show first screen 4");
                firstScreenLayout.setVisibility(View.VISIBLE);
                resetCustomer();
                break;
        }
    }

    /**
     * Copies the shop name currently on screen into a new dialog that the user can't cancel. It
     * closes only through the delayed runnable in showScreen or through updateScreenState.
     */
    private void showThanksDialog() {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View thanksMessage = layoutInflater.inflate(R.layout.thanks_buying_dialog, null);
        TextView tvThanks = thanksMessage.findViewById(R.id.thanks_paying_company_name);
        tvThanks.setText(textShopName.getText().toString());
        AlertDialog.Builder thanksDialogBuilder = new AlertDialog.Builder(this);
        thanksDialogBuilder.setView(thanksMessage);
        thanksDialogBuilder.setCancelable(false);
        thanksDialog = thanksDialogBuilder.create();
        thanksDialog.setCanceledOnTouchOutside(false);
        thanksDialog.setCancelable(false);
        thanksDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Requests the storage permission with request code 2 when it has not been granted. The
        // grant arrives later, asynchronously.
        checkStoragePermission(true, 2);
        scheduleWebLoad();
        updateBackground();
        loadAdSettings();
    }

    @Override
    protected void onDestroy() {
        // Drops the pending thank-you close so it can't touch views after destruction. The
        // Bluetooth link is closed only when the activity is finishing, not when it is recreated.
        handler.removeCallbacksAndMessages(null);
        if (isFinishing()) {
            btConnectionManager.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first hides a visible web page, and only otherwise asks whether to exit. Hiding the
        // page does not arm the timer again.
        if (webView.getVisibility() == View.VISIBLE) {
            webView.setVisibility(View.GONE);
        } else {
            android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(this);
            dialog.setTitle(R.string.dialog_title);
            dialog.setMessage(R.string.dialog_message);
            dialog.setPositiveButton(R.string.dialog_button_yes, (di, i) -> finish());
            dialog.setNegativeButton(R.string.dialog_button_cancel, (di, i) -> di.cancel());
            dialog.show();
        }
    }

    /**
     * Hands the APK to the system installer through a content URI from GenericFileProvider. The
     * read grant lets the installer open that URI, and NEW_TASK starts it in its own task.
     */
    private void installApk(String path) {
        Intent promptInstall = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        promptInstall.putExtra(Intent.EXTRA_ALLOW_REPLACE, true);
        promptInstall.setDataAndType(GenericFileProvider.getUriForPath(this, path), "application/vnd.android.package-archive");
        promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        this.startActivity(promptInstall);
    }

// Web View


    private void scheduleWebLoad() {
        if (webView.getVisibility() == View.GONE && isNetworkConnected() && hasAdvertisingUrl()) {
            cancelWebLoad();
            webLoadSubscription = Observable.timer(30L, TimeUnit.SECONDS, Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((l) -> {
                        loadWebPage();
                    });
        }
    }

    private boolean isNetworkConnected() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo net_info = connManager.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo returns null and this returns false.
        return net_info != null && net_info.isConnected();
    }

    /**
     * The page stays on top until the next order calls updateScreenState or Back hides it.
     */
    private void loadWebPage() {
        webView.loadUrl(advertisingUrl);
        webView.setVisibility(View.VISIBLE);
    }

    private boolean hasAdvertisingUrl() {
        return !TextUtils.isEmpty(advertisingUrl);
    }

    /**
     * Nulling the field makes repeated calls harmless.
     */
    private void cancelWebLoad() {
        if (webLoadSubscription != null) {
            webLoadSubscription.unsubscribe();
            webLoadSubscription = null;
        }
    }

    // Ad Player

    @Override
    protected void onPause() {
        // A pending web timer is dropped and the video player is released. onResume arms the timer
        // again, and the next order rebuilds the player.
        cancelWebLoad();
        releaseAdPlayer();
        super.onPause();
    }

    private void releaseAdPlayer() {
        if (adPlayer != null) {
            adPlayer.stop();
            adPlayer.release();
            adVideoView.setPlayer(null);
            adPlayer = null;
        }
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it returns false and, if
     * request is true, starts the system permission prompt. TargetApi only tells lint which API
     * level to assume.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private boolean checkStoragePermission(boolean request, int requestCode) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.d("Permissions", "Permissions needed");
            if (request) {
                Log.d("Permissions", "Permissions request");
                ActivityCompat.requestPermissions(this, new
                        String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            return false;
        }
        Log.d("Permissions", "Permissions OK");
        return true;
    }

    /**
     * Maps the bad, neutral and good buttons to ratings 1, 2 and 3.
     */
    @OnClick({R.id.button_rating_bad, R.id.button_rating_good, R.id.button_rating_neutral})
    public void onClickRating(View view) {
        switch (view.getId()) {
            case R.id.button_rating_bad:
                selectRating(1);
                break;
            case R.id.button_rating_neutral:
                selectRating(2);
                break;
            case R.id.button_rating_good:
                selectRating(3);
                break;
        }
    }

    @OnClick(R.id.panel_advertisement)
    public void onClickAdPanel() {
        advertisementPanel.setVisibility(View.GONE);
        mainPanel.setVisibility(View.VISIBLE);
        if (adPlayer != null) adPlayer.setPlayWhenReady(false);

    }

    @OnClick(R.id.button_close_panel)
    public void onClickClosePanel() {
        advertisementPanel.setVisibility(View.VISIBLE);
        mainPanel.setVisibility(View.GONE);
        if (adPlayer != null) adPlayer.setPlayWhenReady(true);
    }

    @OnClick(R.id.layout_first_screen)
    public void onClickScreen() {
    }

}
