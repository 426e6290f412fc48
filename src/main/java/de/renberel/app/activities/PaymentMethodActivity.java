/*
 * Runs a multi-page payment-method dialog inside one activity, where each page is a view and its
 * R.id serves as the page key held in mPage. gotoPage shows that one page, tracks it, and sets the
 * continue button's state and label and the screen orientation. onClick drives the flow: country
 * and currency (cocu), then method selection (spm), then either the PayPal/ClickandBuy options
 * page (cbpp1) or the voucher page, then a wait page. While the wait page shows, a
 * PaymentMethodSetter sends its request on Controller.THREAD_POOL. Its handleResult or
 * handleUnauthorized posts back through mHandler to show the result page or to return to the page
 * saved in mPageBackFromWaitOrResult. Closing from the result page hands the chosen billing
 * country and currency back to the caller.
 */
package de.renberel.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import de.renberel.app.RenbeRelApp;
import de.renberel.app.controllers.Controller;
import de.renberel.app.controllers.ProgressViewController;
import de.renberel.app.util.AbsCommAsync;
import de.renberel.app.util.AppWebViewClient;
import de.renberel.app.util.IOUtils;
import de.renberel.appcenter.R;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to its own views in every role it implements: clicks, country spinner selections, radio
 * changes, and key and text events from the voucher field. Each callback therefore decides what to
 * do from the view it gets or from mPage.
 */
public class PaymentMethodActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener, View.OnKeyListener, TextWatcher {

    private static final String TAG = PaymentMethodActivity.class.getSimpleName();

    /**
     * Intent extra keys. bco and bcu are also sent as POST parameter names in getPostParams, and
     * bco, bcu and abm name the values returned to the caller or read from the voucher response.
     */
    public static final String INTENT_KEY_COUNTRIES = "cs";
    
    public static final String INTENT_KEY_BILLING_COUNTRY_ID = "bco";
    
    public static final String INTENT_KEY_BILLING_CURRENCY = "bcu";

    public static final String INTENT_KEY_ALLOWED_PAYMENT_METHODS = "apm";
    
    public static final String INTENT_KEY_ACCOUNT_BALANCE_MICROS = "abm";

    /**
     * Payment method codes. Each is offered only if it appears in the allowed list, and it is sent
     * as the pm parameter.
     */
    protected static final String PAYMENT_METHOD_VOUCHER = "voucher";
    
    protected static final String PAYMENT_METHOD_PAYPAL_PREPAID = "paypal_pre";
    
    protected static final String PAYMENT_METHOD_CREDIT_CARD = "cc";

    protected static final String PAYMENT_METHOD_CLICK_AND_BUY = "clickandbuy";

    /**
     * Prepaid amounts in micros for the PayPal amount spinner, which lists them in this order so
     * its position indexes this array directly. For JPY each value is multiplied by 100, e.g.
     * 5000000 becomes 500000000.
     */
    private static final long[] PREPAID_AMOUNTS = new long[] { 5000000, 10000000, 20000000, 50000000, 100000000 };

    /**
     * Created with the activity, so it is bound to the main looper; runnables that
     * PaymentMethodSetter posts here change views on that thread.
     */
    protected final Handler mHandler = new Handler();

    protected RenbeRelApp mRenbeRelApp;

    protected ProgressViewController mProgressViewController;

    /**
     * R.id of the page shown now, 0 until the first gotoPage. PaymentMethodSetter checks it to
     * drop responses once the user has left the wait page.
     */
    protected int mPage = 0;

    /**
     * Page to go back to from the wait or result page, and after a rejected login. It is set just
     * before each switch to the wait page, so it is never 0 when read.
     */
    protected int mPageBackFromWaitOrResult = 0;

    // cocu page
    protected String mAppId;

    protected String mDownloadSource;

    /**
     * Comes from the intent or from the country page, and getPostParams reads it when the request
     * is built, so the value current at that moment is sent.
     */
    protected String mBillingCountryId;

    protected String mBillingCurrency;

    /**
     * Parsed from the intent only when billing info was not passed in. Each entry has id, n (shown
     * in the spinner) and cu (one currency or a comma-separated list).
     */
    protected JSONArray mCountries;

    private Button mBackButton;

    private Spinner mCountrySpinner;

    private Button mContinueButton;

    /**
     * True when both country and currency came with the intent. The country page is then skipped,
     * its spinner is never set up, and back on the method page closes the activity.
     */
    private boolean mBasicBillingInfoInitiallySet;

    // spm page
    private String mAllowedPaymentMethods;

    /**
     * Bundle.getLong yields 0 when the extra is missing, so a missing balance counts as not
     * negative.
     */
    private long mAccountBalanceMicros;

    /**
     * Holds only the allowed method radios. onCheckedChanged keeps at most one of them checked,
     * and gotoPage reads them to enable continue.
     */
    private ArrayList<RadioButton> mRadios;

    private RadioButton mRadioVoucher;

    private RadioButton mRadioPayPalPre;

    private RadioButton mRadioCreditCard;

    private RadioButton mRadioClickandBuy;

    private Button mClickandBuyInfoButton;

    // cbpp1 page
    private boolean mPayPal;

    private Spinner mAmountSpinner;

    /**
     * Currency the amount spinner was last filled for, so gotoPage rebuilds the spinner only when
     * the billing currency has changed since then.
     */
    private String mAmountSpinnerCurrency;

    /**
     * Method chosen on the spm page, read again on cbpp1 and when picking the result message.
     * Choosing the voucher does not set it.
     */
    String mSelectedPaymentMethod;
    
    // voucher page

    protected EditText mVoucherTextField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences settings = getApplication().getSharedPreferences("Preferences", MODE_PRIVATE);
        boolean darkSkin = settings.getBoolean("ds", false);
        // A pending skin change (dsjc) flips the stored dark-skin choice for this screen.
        boolean skinJustChanged = settings.getBoolean("dsjc", false);
        if (skinJustChanged) {
            darkSkin = !darkSkin;
        }
        // A stored theme_resid overrides both defaults; the dark flag only picks the fallback
        // theme.
        if (darkSkin) {
            setTheme(settings.getInt("theme_resid", R.style.AppCenterDarkTheme));
        } else {
            setTheme(settings.getInt("theme_resid", R.style.AppCenterDefaultTheme));
        }

        setContentView(R.layout.payment_method);

        mRenbeRelApp = (RenbeRelApp) getApplication();

        mProgressViewController = new ProgressViewController(this, mHandler, R.id.spm_waitIcon, -1, -1);

        // getExtras() is used without a null check, so the launching intent must carry extras.
        mBillingCountryId = getIntent().getExtras().getString(INTENT_KEY_BILLING_COUNTRY_ID);
        mBillingCurrency = getIntent().getExtras().getString(INTENT_KEY_BILLING_CURRENCY);

        mBasicBillingInfoInitiallySet = mBillingCountryId != null && mBillingCurrency != null;

        mAppId = getIntent().getExtras().getString("appId");
        mDownloadSource = getIntent().getExtras().getString("downloadsource");
        
        mBackButton = (Button) findViewById(R.id.backButton);
        mBackButton.setOnClickListener(this);

        // Country page only: fills the spinner with names and preselects the entry whose id equals
        // the device locale's country code. With no match the first country is chosen; with
        // several matches the last one wins.
        if (!mBasicBillingInfoInitiallySet) {
            String countriesStr = getIntent().getExtras().getString(INTENT_KEY_COUNTRIES);
            try {
                mCountries = new JSONArray(countriesStr);
            } catch (JSONException ex) {
                // A country list that cannot be parsed aborts creation instead of showing an empty
                // spinner.
                throw new RuntimeException(ex);
            }

            mCountrySpinner = (Spinner) findViewById(R.id.countrySpinner);
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
            int defaultSelection = 0;
            int numCountries = mCountries.length();
            String thisCountry = Locale.getDefault().getCountry();
            for (int i = 0; i < numCountries; ++i) {
                try {
                    JSONObject country = mCountries.getJSONObject(i);
                    String countryId = country.getString("id");
                    String countryName = country.getString("n");
                    adapter.add(countryName);
                    if (countryId.equals(thisCountry)) {
                        defaultSelection = i;
                    }
                } catch (JSONException ex) {
                    // A country lacking id or n is logged and left out of the spinner, while the
                    // loop index keeps counting.
                    Log.e(TAG, "Error", ex);
                }
            }
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mCountrySpinner.setAdapter(adapter);
            mCountrySpinner.setSelection(defaultSelection);
            // Selection changes go to onItemSelected, which shows either the single currency or a
            // currency spinner for that country.
            mCountrySpinner.setOnItemSelectedListener(this);
        }

        // Wrapping the list in semicolons lets enablePaymentMethod look for a code followed by ';'
        // even when it is last, e.g. "cc;voucher" becomes ";cc;voucher;". A missing extra becomes
        // ";null;", which matches no method here.
        mAllowedPaymentMethods = ";" + getIntent().getExtras().getString(INTENT_KEY_ALLOWED_PAYMENT_METHODS) + ";";
        mAccountBalanceMicros = getIntent().getExtras().getLong(INTENT_KEY_ACCOUNT_BALANCE_MICROS);
        
        TextView onlyPrepaidView = (TextView) findViewById(R.id.spm_onlyPrepaid);
        // A negative balance shows the notice that only prepaid methods apply, with the amount
        // formatted in the billing currency.
        if (mAccountBalanceMicros < 0) {
            onlyPrepaidView.setVisibility(View.VISIBLE);
            onlyPrepaidView.setText(getResources().getString(R.string.spm_onlyPrepaid,
                    IOUtils.printAmountInCurrency(mAccountBalanceMicros, mBillingCurrency)));
        } else {
            onlyPrepaidView.setVisibility(View.GONE);
        }

        // Each enablePaymentMethod call hides one method's views unless the method is allowed, and
        // wires up and registers the method when it is.
        mRadios = new ArrayList<RadioButton>();

        mRadioCreditCard = (RadioButton) findViewById(R.id.spm_cc);
        View mRadioCreditCardImg = findViewById(R.id.spm_cc_img);
        enablePaymentMethod(PAYMENT_METHOD_CREDIT_CARD, mRadioCreditCard, mRadioCreditCardImg, null);

        mRadioClickandBuy = (RadioButton) findViewById(R.id.spm_clickandbuy);
        View mRadioClickandBuyImg = findViewById(R.id.spm_clickandbuy_img);
        mClickandBuyInfoButton = (Button) findViewById(R.id.spm_clickandbuy_infoButton);
        mClickandBuyInfoButton.setOnClickListener(this);
        enablePaymentMethod(PAYMENT_METHOD_CLICK_AND_BUY, mRadioClickandBuy, mRadioClickandBuyImg, mClickandBuyInfoButton);

        mRadioPayPalPre = (RadioButton) findViewById(R.id.spm_paypal_pre);
        View mRadioPayPalPreImg = findViewById(R.id.spm_paypal_pre_img);
        enablePaymentMethod(PAYMENT_METHOD_PAYPAL_PREPAID, mRadioPayPalPre, mRadioPayPalPreImg, null);

        mRadioVoucher = (RadioButton) findViewById(R.id.spm_voucher);
        // The voucher radio has no image or info button, so both are passed as null.
        enablePaymentMethod(PAYMENT_METHOD_VOUCHER, mRadioVoucher, null, null);

        mContinueButton = (Button) findViewById(R.id.nextButton);
        mContinueButton.setOnClickListener(this);

        mVoucherTextField = (EditText) findViewById(R.id.spm_voucher_code);
        // Both listeners enable Redeem from the field's content: the key listener reacts to
        // hardware keys, and the text watcher reacts to any text change.
        mVoucherTextField.setOnKeyListener(this);
        mVoucherTextField.addTextChangedListener(this);

        // Starts on the method page when billing info came in, otherwise on the country page.
        gotoPage(mBasicBillingInfoInitiallySet ? R.id.payment_page_spm : R.id.payment_page_cocu);
    }

    /**
     * Sets the same visibility on the radio and on its optional image and info button. When the
     * method is allowed, it also tags the image and info button with the radio so onClick can
     * check it, and adds the radio to mRadios. A radio that is not allowed gets no listener and is
     * not in mRadios.
     */
    private void enablePaymentMethod(String paymentMethod, RadioButton radioButton, View image, View infoButton) {
        boolean paymentMethodEnabled = mAllowedPaymentMethods.contains(paymentMethod + ";");
        int visibility = (paymentMethodEnabled ? View.VISIBLE : View.GONE);
        radioButton.setVisibility(visibility);
        if (image != null) {
            image.setVisibility(visibility);
        }
        if (infoButton != null) {
            infoButton.setVisibility(visibility);
        }
        if (paymentMethodEnabled) {
            radioButton.setOnCheckedChangeListener(this);
            if (image != null) {
                image.setTag(radioButton);
                image.setOnClickListener(this);
            }
            if (infoButton != null) {
                infoButton.setTag(radioButton);
                infoButton.setOnClickListener(this);
            }
            mRadios.add(radioButton);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Hardware back walks the same page-by-page path as the on-screen back button instead of
        // closing the activity at once.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onClick(mBackButton);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Switches the visible page and resets everything that depends on it. Every page change must
     * go through here, since changing mPage alone updates nothing on screen. The page's resource
     * id is appended to the tracked path as a number.
     */
    protected void gotoPage(int page) {
        mPage = page;
        mRenbeRelApp.trackPageView("/apps/purchase/payment-dialog/page/" + page);

        // Afterwards exactly one of the six page views is visible; an id that matches none of them
        // hides them all.
        findViewById(R.id.payment_page_cocu).setVisibility(page == R.id.payment_page_cocu ? View.VISIBLE : View.GONE);
        findViewById(R.id.payment_page_spm).setVisibility(page == R.id.payment_page_spm ? View.VISIBLE : View.GONE);
        findViewById(R.id.payment_page_cbpp1).setVisibility(page == R.id.payment_page_cbpp1 ? View.VISIBLE : View.GONE);
        findViewById(R.id.payment_page_result)
                .setVisibility(page == R.id.payment_page_result ? View.VISIBLE : View.GONE);
        findViewById(R.id.payment_page_voucher).setVisibility(page == R.id.payment_page_voucher ? View.VISIBLE : View.GONE);
        findViewById(R.id.payment_page_wait).setVisibility(page == R.id.payment_page_wait ? View.VISIBLE : View.GONE);

        // The cbpp1 page and the result icon are filled for PayPal or ClickandBuy according to
        // mPayPal, which onClick sets before coming here.
        if (page == R.id.payment_page_cbpp1) {
            ImageView icon1 = (ImageView) findViewById(R.id.spm_cbpp1_icon);
            ImageView icon2 = (ImageView) findViewById(R.id.spm_result_icon);
            int iconRes = (mPayPal ? R.drawable.spm_paypal : R.drawable.spm_clickandbuy);
            icon1.setImageResource(iconRes);
            icon2.setImageResource(iconRes);
            icon2.setVisibility(View.VISIBLE);

            TextView intro1 = (TextView) findViewById(R.id.spm_cbpp_intro1);
            TextView intro2 = (TextView) findViewById(R.id.spm_cbpp_intro2);
            intro1.setText(mPayPal ? R.string.spm_paypal_intro1 : R.string.spm_clickandbuy_intro1);
            intro2.setText(mPayPal ? R.string.spm_paypal_intro2 : R.string.spm_clickandbuy_intro2);

            // JPY amounts are scaled by 100, the same factor onClick applies when the chosen
            // amount is sent.
            long factor = mBillingCurrency.equals("JPY") ? 100 : 1;

            mAmountSpinner = (Spinner) findViewById(R.id.spm_ccpp_amountSpinner);
            mAmountSpinner.setVisibility(mPayPal ? View.VISIBLE : View.GONE);
            // The amount spinner exists only for PayPal. It keeps its selection across visits
            // unless the currency changed, because only then is a new adapter set.
            if (mPayPal && !mBillingCurrency.equals(mAmountSpinnerCurrency)) {
                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
                for (int i = 0; i < PREPAID_AMOUNTS.length; ++i) {
                    adapter.add(IOUtils.printAmountInCurrency(PREPAID_AMOUNTS[i] * factor, mBillingCurrency));
                }
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mAmountSpinner.setAdapter(adapter);
                mAmountSpinnerCurrency = mBillingCurrency;
            }
        }

        // Continue on the method page starts enabled only if a radio is still checked from an
        // earlier visit.
        if (page == R.id.payment_page_spm) {
            boolean oneButtonChecked = false;
            for (RadioButton radio : mRadios) {
                if (radio.isChecked()) {
                    oneButtonChecked = true;
                    break;
                }
            }
            mContinueButton.setEnabled(oneButtonChecked);
        } else if (page == R.id.payment_page_wait) {
            mContinueButton.setEnabled(false);
        } else if (page == R.id.payment_page_voucher) {
            findViewById(R.id.spm_result_icon).setVisibility(View.GONE);
            mContinueButton.setEnabled(false);
        } else {
            // The country, cbpp1 and result pages always allow continue.
            mContinueButton.setEnabled(true);
        }

        mContinueButton.setText((page == R.id.payment_page_result ? R.string.button_close : 
            (page == R.id.payment_page_voucher ? R.string.spm_voucher_redeem : R.string.button_continue)));

        // Only the voucher page may rotate; every other page is locked to portrait.
        setRequestedOrientation(page == R.id.payment_page_voucher ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Handles back by the current page, and continue by mPage.
     */
    @Override
    public void onClick(View v) {
        if (v == mBackButton) {
            switch (mPage) {
            case R.id.payment_page_cocu:
                finish();
                break;
            case R.id.payment_page_spm:
                if (mBasicBillingInfoInitiallySet) {
                    finish();
                } else {
                    gotoPage(R.id.payment_page_cocu);
                }
                break;
            case R.id.payment_page_cbpp1:
                gotoPage(R.id.payment_page_spm);
                break;
            case R.id.payment_page_voucher:
                gotoPage(R.id.payment_page_spm);
                break;
            case R.id.payment_page_wait:
            // Returning from wait abandons a pending request in effect, because handleResult
            // ignores responses once mPage is no longer the wait page.
            case R.id.payment_page_result:
                gotoPage(mPageBackFromWaitOrResult);
                break;
            }
        } else if (v == mContinueButton && mPage == R.id.payment_page_cocu) {
            try {
                int selectedItemPosition = mCountrySpinner.getSelectedItemPosition();
                JSONObject country = mCountries.getJSONObject(selectedItemPosition);
                mBillingCountryId = country.getString("id");
                mBillingCurrency = country.getString("cu").trim();
                // A comma in cu means the country has several currencies, so the currency is taken
                // from the spinner that onItemSelected filled for this country; e.g. "EUR" is used
                // as it is.
                if (mBillingCurrency.indexOf(',') != -1) {
                    Spinner currencySpinner = (Spinner) findViewById(R.id.currencySpinner);
                    mBillingCurrency = (String) currencySpinner.getSelectedItem();
                }
                CheckBox currencyPreferationCheckBox = (CheckBox) findViewById(R.id.currencyPreferationCheckBox);
                // The checkbox is stored inverted as the show-original-currency preference.
                mRenbeRelApp.mPreferences.setShowOriginalCurrency(!currencyPreferationCheckBox.isChecked());
            } catch (JSONException ex) {
                throw new RuntimeException(ex);
            }
            gotoPage(R.id.payment_page_spm);
        } else if (v == mContinueButton && mPage == R.id.payment_page_spm) {
            // onCheckedChanged leaves at most one radio checked, so the order of these tests only
            // matters if that is broken.
            if (mRadioClickandBuy.isChecked()) {
                mPayPal = false;
                mSelectedPaymentMethod = PAYMENT_METHOD_CLICK_AND_BUY;
                gotoPage(R.id.payment_page_cbpp1);
            } else if (mRadioCreditCard.isChecked()) {
                mPayPal = false;
                mSelectedPaymentMethod = PAYMENT_METHOD_CREDIT_CARD;
                // credit card skips the cbpp1 page and continues directly from there
                mPage = R.id.payment_page_cbpp1;
                onClick(v);
            } else if (mRadioPayPalPre.isChecked()) {
                mPayPal = true;
                mSelectedPaymentMethod = PAYMENT_METHOD_PAYPAL_PREPAID;
                gotoPage(R.id.payment_page_cbpp1);
            } else if (mRadioVoucher.isChecked()) {
                gotoPage(R.id.payment_page_voucher);
            }

        } else if (v == mContinueButton && mPage == R.id.payment_page_cbpp1) {
            // Apart from credit card, nothing happens until the user picks to open locally or
            // externally. loc and ext choose the task name and whether the returned link is
            // opened.
            RadioGroup radios = (RadioGroup) findViewById(R.id.spm_cbpp_radios);
            int id = radios.getCheckedRadioButtonId();
            boolean loc = id == R.id.spm_cbpp_openLoc;
            boolean ext = id == R.id.spm_cbpp_openExt;
            if (mSelectedPaymentMethod.equals(PAYMENT_METHOD_CREDIT_CARD) || loc || ext) {
                TextView waitTextView = (TextView) findViewById(R.id.spm_waitText);
                // The PayPal text is used only for PayPal; credit card, with mPayPal false, shows
                // the ClickandBuy preparing text.
                waitTextView.setText(mPayPal ? R.string.spm_paypal_preparing : R.string.spm_clickandbuy_preparing);
                // Credit card never showed cbpp1, so back from the wait or result page goes to the
                // method page instead.
                if (mSelectedPaymentMethod.equals(PAYMENT_METHOD_CREDIT_CARD)) {
                    mPageBackFromWaitOrResult = R.id.payment_page_spm;
                } else {
                    mPageBackFromWaitOrResult = mPage;
                }
                gotoPage(R.id.payment_page_wait);

                if (mSelectedPaymentMethod.equals(PAYMENT_METHOD_PAYPAL_PREPAID)) {
                    long factor = mBillingCurrency.equals("JPY") ? 100 : 1;
                    // The spinner position picks the amount, e.g. position 2 in JPY sends 20000000
                    // * 100 = 2000000000.
                    long prepaidAmountMicros = PREPAID_AMOUNTS[mAmountSpinner.getSelectedItemPosition()] * factor;
                    Controller.THREAD_POOL.execute(new PaymentMethodSetter(PAYMENT_METHOD_PAYPAL_PREPAID, loc ? "prep-loc-pp-prepaid" : "prep-ext-pp-prepaid", loc,
                            prepaidAmountMicros));
                } else if (mSelectedPaymentMethod.equals(PAYMENT_METHOD_CLICK_AND_BUY)) {
                    Controller.THREAD_POOL.execute(new PaymentMethodSetter(PAYMENT_METHOD_CLICK_AND_BUY, loc ? "prep-loc-ec-auth" : "prep-ext-ec-auth",
                            loc, -1));
                } else if (mSelectedPaymentMethod.equals(PAYMENT_METHOD_CREDIT_CARD)) {
                    // Credit card always uses the local flow and also sends appId and
                    // downloadsource.
                    Controller.THREAD_POOL.execute(new PaymentMethodSetter(PAYMENT_METHOD_CREDIT_CARD, "prep-mob-wc-payment",
                            true, -1, mAppId, mDownloadSource));
                }
            }
        } else if (v == mContinueButton && mPage == R.id.payment_page_result) {
            // Hands the final country and currency back to the caller, under the same keys it
            // reads as input.
            Intent result = new Intent();
            Bundle extras = new Bundle();
            extras.putString(INTENT_KEY_BILLING_COUNTRY_ID, mBillingCountryId);
            extras.putString(INTENT_KEY_BILLING_CURRENCY, mBillingCurrency);
            result.putExtras(extras);
            setResult(RESULT_OK, result);
            finish();
        } else if (v == mContinueButton && mPage == R.id.payment_page_voucher) {
            String voucherCode = ((EditText) findViewById(R.id.spm_voucher_code)).getText().toString();

            TextView waitTextView = (TextView) findViewById(R.id.spm_waitText);
            waitTextView.setText(R.string.spm_voucher_redeeming);

            // Back from the wait or result page returns to the voucher page with its code still
            // entered, unless redemption succeeded.
            mPageBackFromWaitOrResult = mPage;
            gotoPage(R.id.payment_page_wait);
            // Unlike the other requests, the voucher constructor also tracks a page view for its
            // task.
            Controller.THREAD_POOL.execute(new PaymentMethodSetter(PAYMENT_METHOD_VOUCHER, "redeem", voucherCode));
        } else if (v == mClickandBuyInfoButton) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.spm_clickandbuy_info_title);
            alert.setView(View.inflate(this, R.layout.clickandbuy_info, null));
            alert.setNeutralButton(R.string.button_close, null);
            alert.show();
        } else if (v.getTag() instanceof RadioButton) {
            ((RadioButton) v.getTag()).setChecked(true);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        try {
            int selectedItemPosition = mCountrySpinner.getSelectedItemPosition();
            JSONObject country = mCountries.getJSONObject(selectedItemPosition);
            String currency = country.getString("cu").trim();
            boolean singleCurrency = currency.indexOf(',') == -1;

            TextView currencyText = (TextView) findViewById(R.id.currencyText);
            TextView currencyPrompt = (TextView) findViewById(R.id.currencyPrompt);
            Spinner currencySpinner = (Spinner) findViewById(R.id.currencySpinner);
            currencyText.setVisibility(singleCurrency ? View.VISIBLE : View.GONE);
            currencyPrompt.setVisibility(singleCurrency ? View.GONE : View.VISIBLE);
            currencySpinner.setVisibility(singleCurrency ? View.GONE : View.VISIBLE);

            if (singleCurrency) {
                currencyText.setText(getResources().getString(R.string.spm_currency) + ": " + currency);
            } else {
                final String[] currencies = currency.split(", ");
                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, currencies);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                currencySpinner.setAdapter(adapter);
            }

        } catch (JSONException ex) {
            // Bad JSON leaves the currency views as they were.
            Log.e(TAG, "Error", ex);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            for (RadioButton radio : mRadios) {
                if (buttonView != radio) {
                    radio.setChecked(false);
                }
            }
            mContinueButton.setEnabled(true);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Returning false lets the field still handle the key itself.
        mContinueButton.setEnabled(mVoucherTextField.getText().toString().length() > 0);
        return false;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Soft keyboards send no key events, so a change of the text enables Redeem as well.
        mContinueButton.setEnabled(s.length() > 0);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * One request to the app-spm query, carrying the method, task and billing data. There are
     * three constructors: one for link-based methods, one for credit card with app details, and
     * one for voucher redemption.
     */
    private class PaymentMethodSetter extends AbsCommAsync {

        private final String mPaymentMethod;

        private final String mTask;
        
        protected final boolean mLoc;

        /**
         * -1 means no amount, and getPostParams then leaves out pam.
         */
        private final long mPrepaidAmountMicros;

        private final String mVoucherCode;

        /**
         * Set only by the credit-card constructor; otherwise null, so appId and downloadsource are
         * left out of the request.
         */
        private String mAppId;

        private String mDownloadSource;

        public PaymentMethodSetter(String paymentMethod, String task, boolean loc, long prepaidAmountMicros) {
            // Gives AbsCommAsync the activity's app, handler and progress controller.
            super(PaymentMethodActivity.this.mRenbeRelApp, PaymentMethodActivity.this.mHandler,
                    PaymentMethodActivity.this.mProgressViewController, null);
            this.mPaymentMethod = paymentMethod;
            this.mTask = task;
            this.mLoc = loc;
            this.mPrepaidAmountMicros = prepaidAmountMicros;
            this.mVoucherCode = null;
        }

        public PaymentMethodSetter(String paymentMethod, String task, boolean loc, long prepaidAmountMicros, String appId, String downloadSource) {
            this(paymentMethod, task, loc, prepaidAmountMicros);
            mAppId = appId;
            mDownloadSource = downloadSource;
        }

        public PaymentMethodSetter(String paymentMethod, String task, String voucherCode) {
            super(PaymentMethodActivity.this.mRenbeRelApp, PaymentMethodActivity.this.mHandler,
                    PaymentMethodActivity.this.mProgressViewController, null);
            mRenbeRelApp.trackPageView("/apps/purchase/payment-dialog/set-payment-method/" + task);
            this.mPaymentMethod = paymentMethod;
            this.mTask = task;
            this.mLoc = false;
            this.mPrepaidAmountMicros = -1;
            this.mVoucherCode = voucherCode;
        }

        @Override
        protected String createQueryForURL(String httpsHost) {
            // The same query for every method and host; the requests differ only in their POST
            // parameters.
            return "app-spm";
        }

        @Override
        protected ArrayList<NameValuePair> getPostParams(String httpHost) {
            ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
            
            if (mAppId != null) {
                postParams.add(new BasicNameValuePair("appId", mAppId));
            }
            if (mDownloadSource != null) {
                postParams.add(new BasicNameValuePair("downloadsource", mDownloadSource));
            }

            postParams.add(new BasicNameValuePair("pm", mPaymentMethod));
            postParams.add(new BasicNameValuePair("task", mTask));
            // Billing country and currency are read from the activity when the parameters are
            // built, not when the request is created.
            postParams.add(new BasicNameValuePair(INTENT_KEY_BILLING_COUNTRY_ID, mBillingCountryId));
            postParams.add(new BasicNameValuePair(INTENT_KEY_BILLING_CURRENCY, mBillingCurrency));
            if (mPrepaidAmountMicros != -1) {
                postParams.add(new BasicNameValuePair("pam", String.valueOf(mPrepaidAmountMicros)));
            }
            if (mVoucherCode != null) {
                postParams.add(new BasicNameValuePair("vc", String.valueOf(mVoucherCode)));
            }

            return postParams;
        }

        @Override
        protected void handleResult(JSONObject jsonObject) throws Exception {

            // Drops the response when the activity is closing or the user has already left the
            // wait page, e.g. by pressing back.
            if (isFinishing() || mPage != R.id.payment_page_wait) {
                return;
            }

            final boolean clickandbuy = mPaymentMethod.equals(PAYMENT_METHOD_CLICK_AND_BUY);
            final boolean paypal = mPaymentMethod.equals(PAYMENT_METHOD_PAYPAL_PREPAID);
            final boolean voucher = mPaymentMethod.equals(PAYMENT_METHOD_VOUCHER);
            final boolean wirecard = mPaymentMethod.equals(PAYMENT_METHOD_CREDIT_CARD);

            // Link-based methods: in the local flow the returned link is handed to
            // AppWebViewClient.viewUriInBrowser; in the external flow only the success message is
            // shown.
            if (clickandbuy || paypal || wirecard) {
                int flags = 0;
                // Only credit card opens the link with FLAG_ACTIVITY_NEW_TASK.
                if (wirecard) {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK;
                }

                if (mLoc) {
                    AppWebViewClient.viewUriInBrowser(PaymentMethodActivity.this, Uri.parse(jsonObject.getString("link")), flags);
                }

                // The page switch is posted to mHandler so it runs on the activity's looper.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        int msgId;
                        if (mLoc) {
                            // The local message follows mSelectedPaymentMethod. Any other method
                            // counts as credit card, which also swaps the result icon for the card
                            // image.
                            if (mSelectedPaymentMethod.equals(PAYMENT_METHOD_CLICK_AND_BUY)) {
                                msgId = R.string.spm_clickandbuy_successLoc;
                            } else if (mSelectedPaymentMethod.equals(PAYMENT_METHOD_PAYPAL_PREPAID)) {
                                msgId = R.string.spm_paypal_successLoc;
                            } else {
                                msgId = R.string.spm_creditcard_successLoc;
                                ((ImageView) findViewById(R.id.spm_result_icon)).setImageResource(R.drawable.spm_cc);
                            }
                        } else {
                            // The external message picks PayPal or ClickandBuy from this request's
                            // method.
                            msgId = paypal ? R.string.spm_paypal_successExt : R.string.spm_clickandbuy_successExt;
                        }
                        TextView successMsgView = (TextView) findViewById(R.id.spm_result_successMsg);
                        successMsgView.setText(msgId);
                        gotoPage(R.id.payment_page_result);
                    }
                });
            } else if (voucher) {
                // Only the exact status OK counts as success. On success the new balance and its
                // currency are read from abm and bcu; otherwise the status text is shown after the
                // error label.
                String status = jsonObject.getString("status");
                final boolean ok = status.equals("OK");
                String message;
                if (ok) {
                    long accountBalanceMicros = jsonObject.getLong(INTENT_KEY_ACCOUNT_BALANCE_MICROS);
                    String currency = jsonObject.getString(INTENT_KEY_BILLING_CURRENCY);
                    message = getResources().getString(R.string.spm_voucher_success, IOUtils.printAmountInCurrency(accountBalanceMicros, currency));
                } else {
                    message = getResources().getString(R.string.error) + ":\n\n" + status;
                }
                final String messageText = message;

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            // Clearing the field fires afterTextChanged and disables continue, so
                            // this must come before gotoPage, which enables it again for the
                            // result page.
                            mVoucherTextField.setText("");
                        }
                        TextView successMsgView = (TextView) findViewById(R.id.spm_result_successMsg);
                        successMsgView.setText(messageText);
                        gotoPage(R.id.payment_page_result);
                    }
                });
            }
        }

        @Override
        protected void handleUnauthorized() {
            // On a rejected login, goes back to the page shown before the wait and shows the
            // unauthorized dialog, unless the activity is closing or the user has already left the
            // wait page.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing() && mPage == R.id.payment_page_wait) {
                        gotoPage(mPageBackFromWaitOrResult);
                        mRenbeRelApp.mAccountPrefs.showUnauthorizedDialog(true, PaymentMethodActivity.this, null);
                    }
                }
            });
        }

    }
}
