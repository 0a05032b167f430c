/*
 * Runs a two-step checkout screen for the shopping cart. The first page collects name, email,
 * phone, organisation-defined custom profile fields and, for INR, a state. The second page shows
 * the payable amount after an optional promo code and applicable credits. The cart total is summed
 * once in onCreate, and the payable amount (mAmount) is then changed by the credits toggle, by the
 * coupon task and by the credits task. Each of these refreshes the payable-amount text. Proceeding
 * saves profile data and a pre-transaction record on the server, then opens either a
 * gateway-specific payment activity or, for a zero amount, the post-payment screen.
 */
package com.galridex.reader.activity;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.ShoppingCartOrderEntity;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity holds all checkout state in fields that the UI thread and its AsyncTasks read and
 * write, so the background tasks see whatever the form and the amounts hold when they run.
 */
public class BillingDetailsActivity extends AppCompatActivity{

	private ApplicationLevel mApp;
	private SessionUtility mPrefs;
	View dummy_view;
	private TextInputLayout mInputLayoutBillingEmail, mInputLayoutName, mInputLayoutPhoneNumber;
	private EditText mEmailEditText, mFirstNameEditText, mPhoneEditText,
	mGstinName, mGstinNumber, mGstinAddress;
	private ShoppingCartFragment mCart;
	private LinearLayout mTotalAmountLayout, mOfferAmountLayout, mPromocodeLayout;
	private TextView mTotalAmountText, mOfferAmountText, mPayableAmountText, mInstructionLabelTextView;
	private TextView mPromoCodeMessageText;
	private CheckBox mCreditsCheckBox, mGSTINCheckbox;
	private EditText mApplyPromoCode;
	private Button mApplyPromoCodeButton;

	/**
	 * mOrderId is created only when the proceed button passes its checks. mGstState stays null
	 * unless the INR state step ran, and the pre-transaction payload checks for that null.
	 */
	private String mOrderId, mCurrencySymbol = "", mCurrencyCode, mCountryCode, mGstState, mCreditsRemark;
	/**
	 * mTotalWoPromoAmount is the plain cart sum and is not changed after onCreate. mAmount starts
	 * equal to it and is then replaced by the coupon total and reduced or increased by credits, so
	 * it can go below zero; the display and the payload clamp it to 0.
	 */
	private Double mAmount, mTotalWoPromoAmount;
	/**
	 * mCreditsApplicable is the credit count shown in the label and sent as creditsUsed.
	 * mCreditsValue is the money amount subtracted from mAmount.
	 */
	private long mCreditsApplicable;
	private double mCreditsValue;
	private Double mOfferDiscount;
	private String mPromoCode = "", mPromoCodeId = "";
	/**
	 * isPromoCodeSupported is overwritten from the organisation settings in onCreate.
	 * isCreditsUsed tracks whether mCreditsValue is currently deducted from mAmount.
	 */
	private boolean isPromoCodeSupported = true, isCreditsUsed, isTenDigitValidation, mCustomFieldFlag;
	private Toolbar mToolbar;
	private int mYear, mMonth, mDay;
	/**
	 * UpdatedItemsUserData only ever receives gstState here, and it is the userData sent to the
	 * profile endpoint before the pre-transaction call. userData is the full stored user JSON,
	 * edited by the Next handler.
	 */
	private JSONObject UpdatedItemsUserData, userData;
	private LinearLayout mInnerContainer, mCreditsContainer, mGSTLayout, mStateLayout;
	private TextView mCreditsValueText, mCreditsLabelText, mCreditsRemarkText;
	private Spinner mStatesSpinner;

	/**
	 * The field holds the running credits task, so a new request can cancel the previous one.
	 */
	private GetApplicableCredits mGetApplicableCredits;
	private String paymentGateway;
	/**
	 * A single dialog shared by the save and coupon tasks. Each task creates it only when it is
	 * null, and each task's onPostExecute nulls it again.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Pattern "#.00" always shows two decimals; for example 350.5 is shown as 350.50.
	 */
	DecimalFormat numberFormat;

	/**
	 * Sets the numeric defaults before onCreate, so the cart sum in onCreate starts from 0.0 and
	 * the boxed Doubles are never null when they are unboxed.
	 */
	public BillingDetailsActivity() {
		mOfferDiscount = 0.0;
		mAmount = 0.0;
		mTotalWoPromoAmount = 0.0;
		isTenDigitValidation = false;
		mCustomFieldFlag = false;
		UpdatedItemsUserData = new JSONObject();
		mCreditsApplicable = 0;
		mCreditsValue = 0.0;
		isCreditsUsed = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_billing_details2);
		mToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		if(getSupportActionBar() != null) {
			getSupportActionBar().setTitle(getString(R.string.billing_details));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}

		mApp = ApplicationLevel.getInstance();
		mPrefs = SessionUtility.getInstance(this);
		mCurrencySymbol = mPrefs.getCurrencySymbol();
		// An empty stored symbol falls back to the app's default currency symbol resource.
		if (mCurrencySymbol.isEmpty()) {
			mCurrencySymbol = getResources().getString(R.string.currency_symbol);
		}
		mCurrencyCode = mPrefs.getCurrencyCode();

		// Course platforms keep the gateway in their own preference, while other builds read it
		// from the organisation info. A null or empty value later blocks the Next step with an
		// alert.
		if (mPrefs.isCoursePlatform()){
			paymentGateway = mPrefs.getPaymentGateway();
		} else {
			paymentGateway = mPrefs.getOrganizationInfoByString("paymentGateway");
		}
		isPromoCodeSupported = mPrefs.getBooleanFromOrgByTag("promoCodeSupport");

		dummy_view = findViewById(R.id.dummy_view);
		mEmailEditText = findViewById(R.id.billing_email);
		mFirstNameEditText = findViewById(R.id.first_name);
		mApplyPromoCode = findViewById(R.id.discount_coupon_editText);
		mApplyPromoCodeButton = findViewById(R.id.apply_discount_coupon_button);
		mTotalAmountText = findViewById(R.id.total_amount_text);
		mOfferAmountText = findViewById(R.id.offer_amount_text);
		mPayableAmountText = findViewById(R.id.total_payable_amount_text);
		mPromoCodeMessageText = findViewById(R.id.promo_code_message);
		mInstructionLabelTextView = findViewById(R.id.instruction_label);

		mTotalAmountLayout = findViewById(R.id.total_amount_layout);
		mOfferAmountLayout = findViewById(R.id.offer_amount_layout);
		mPromocodeLayout = findViewById(R.id.promocode_layout);
		mPhoneEditText = findViewById(R.id.phone_number);

		mGSTLayout = findViewById(R.id.gstin_layout);
		mInnerContainer = findViewById(R.id.inner_container);
		mCreditsContainer = findViewById(R.id.credits_container);
		mCreditsValueText = findViewById(R.id.credits_amount);
		mCreditsLabelText = findViewById(R.id.credits_label);
		mCreditsCheckBox = findViewById(R.id.credits_checkbox);
		mGstinName = findViewById(R.id.gstin_name);
		mGstinNumber = findViewById(R.id.gstin_number);
		mGstinAddress = findViewById(R.id.gstin_address);
		mCreditsRemarkText = findViewById(R.id.credits_remarks);
		mStateLayout = findViewById(R.id.states_list_container);
		mStatesSpinner = findViewById(R.id.state_spinner);
		Button mProceedToPaymentButton = findViewById(R.id.payment_button);
		mGSTINCheckbox = findViewById(R.id.gstin_checkbox);
		ViewFlipper mViewFlipper = findViewById(R.id.view_flipper);
		Button mNextButton = findViewById(R.id.next_button);
		Button mPrevButton = findViewById(R.id.prev_button);

		mInputLayoutBillingEmail = findViewById(R.id.input_layout_billing_email);
		mInputLayoutName = findViewById(R.id.input_layout_first_name);
		mInputLayoutPhoneNumber = findViewById(R.id.input_layout_phone_number);

		// Each watcher re-validates its own field on every edit, so the error under a field clears
		// as soon as it becomes non-empty.
		mFirstNameEditText.addTextChangedListener(
				new MyTextWatcher(mFirstNameEditText));
		mEmailEditText.addTextChangedListener(
				new MyTextWatcher(mEmailEditText));
		mPhoneEditText.addTextChangedListener(
				new MyTextWatcher(mPhoneEditText));

		// The GST block is shown only when the organisation enables it, and its three inputs
		// toggle with the checkbox. The proceed handler checks these inputs only while the box is
		// ticked.
		if (mPrefs.getBooleanFromOrgByTag("invoiceUserGSTSupport")) {
			mGSTLayout.setVisibility(View.VISIBLE);
			mGSTINCheckbox.setOnClickListener(view -> {
				if (((CheckBox)view).isChecked()) {
					mGstinName.setVisibility(View.VISIBLE);
					mGstinNumber.setVisibility(View.VISIBLE);
					mGstinAddress.setVisibility(View.VISIBLE);
				} else {
					mGstinName.setVisibility(View.GONE);
					mGstinNumber.setVisibility(View.GONE);
					mGstinAddress.setVisibility(View.GONE);
				}
			});
		} else {
			mGSTLayout.setVisibility(View.GONE);
		}

		mCart = ShoppingCartFragment.getInstance();
		// Subtotals are parsed as strings and added; for example "100.00" and "250.50" give
		// mAmount 350.5. mTotalWoPromoAmount keeps this sum for coupon and credit requests.
		if(mCart.getCartItems().size() > 0){
			for(ShoppingCartOrderEntity item : mCart.getCartItems()) {
				mAmount = mAmount + Double.parseDouble(item.getSubTotal());
			}
			mTotalWoPromoAmount = mAmount;
		} else {
			// An empty cart shows an error and finishes the activity, but the rest of onCreate
			// still runs on this instance.
			Toast.makeText(this, getString(R.string.error_message), Toast.LENGTH_LONG).show();
			finish();
		}

		// With promo support off, the coupon input is hidden and mPromoCode stays "", so no promo
		// fields are sent.
		if(isPromoCodeSupported)
			mPromocodeLayout.setVisibility(View.VISIBLE);
		else
			mPromocodeLayout.setVisibility(View.GONE);

		mOfferAmountLayout.setVisibility(View.GONE);
		mTotalAmountLayout.setVisibility(View.GONE);
		if(mPrefs.isCoursePlatform()) {
			mInstructionLabelTextView.setText(getResources().getString(R.string.succesful_purchase_remark_courses));
		} else {
			mInstructionLabelTextView.setText(getResources().getString(R.string.succesful_purchase_remark));
		}
		// numberFormat must be created before setPayableAmountText, which formats with it whenever
		// mAmount is positive.
		numberFormat =  new DecimalFormat("#.00");
		setPayableAmountText();

		// Focus moves to a placeholder view so that no input grabs focus or opens the keyboard
		// when the screen opens.
		dummy_view.requestFocus();
		mEmailEditText.setText(mPrefs.getUseremailWithoutAlias());
		// The billing email comes from the session and cannot be focused, so the user cannot edit
		// it here.
		mEmailEditText.setFocusable(false);
		mPhoneEditText.setText(mPrefs.getUserInfoByStringKey("phone"));
		// The ten-digit phone rule is switched on only when the package name resource contains a
		// fixed substring.
		if(getResources().getString(R.string.packageName).contains("exampleacademy"))
			isTenDigitValidation = true;
		else
			isTenDigitValidation = false;

		// A phone that the organisation requires to be verified, and that the user has verified,
		// is locked against edits.
		if(mPrefs.getBooleanFromOrgByTag("userMobileVerify") &&
				mPrefs.getBooleanFromUserJson("phoneVerified")) {
			mPhoneEditText.setEnabled(false);
		}
		mFirstNameEditText.setText(mPrefs.getUserInfoByStringKey("fname"));

		TextView mCheckoutMessageTextView = findViewById(R.id.checkout_message);
		String mCheckoutMessage = mPrefs.getOrganizationInfoByString("msgOnCheckout");
		if(!mCheckoutMessage.isEmpty()) {
			mCheckoutMessageTextView.setText(mCheckoutMessage);
		}

		// Custom fields come from userProfileFields. Only entries marked isPartOfCheckout are
		// built, and phone is skipped because it has its own input. Each generated view is tagged
		// with the field key so the Next handler can find it with findViewWithTag.
		try {
			userData = new JSONObject(mPrefs.getUser());
			JSONObject jsonObject = mPrefs.getOrgResponseJson();
			if(jsonObject.has("userProfileFields")) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				JSONArray jsonArray = jsonObject.getJSONArray("userProfileFields");
				// Dynamic fields share one width from the login-screen integer resource, a 40dp
				// height and a 25px top margin.
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Utility.dipToPixels(
						this, this.getResources().getInteger(R.integer.login_screen_editbox_width)),
						Utility.dipToPixels(this, 40));
				layoutParams.setMargins(0, 25, 0, 0);
				for(int i = 0; i < jsonArray.length(); i++) {
					JSONObject userField = jsonArray.getJSONObject(i);
					if(userField.optBoolean("isPartOfCheckout", false) && !userField.getString("key").equalsIgnoreCase("phone")) {
						// Setting this flag is what makes the Next handler walk userProfileFields
						// again and collect values from the generated views.
						mCustomFieldFlag = true;
						if(userField.has("type") && userField.getString("type").equalsIgnoreCase("list")) {
							LinearLayout spinnerLayout = (LinearLayout) inflater.inflate(R.layout.dynamic_spinner, null);
							spinnerLayout.setLayoutParams(layoutParams);
							Spinner spinner = spinnerLayout.findViewById(R.id.list_spinner);
							spinner.setTag(userField.getString("key"));
							JSONArray listValues = userField.getJSONArray("listValues");
							// The spinner label list is built from the display name and the list
							// values. The Next handler treats a selection whose text equals the
							// display name as no choice made.
							List labels = Utility.getSpinnerData(userField.getString("displayName"), listValues);
							ArrayAdapter dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
							dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							spinner.setAdapter(dataAdapter);
							if(userData.has(userField.getString("key"))) {
								// A saved value preselects its matching label through
								// Utility.getIndexOfItemInList.
								spinner.setSelection(Utility.getIndexOfItemInList(userData.getString(userField.getString("key")), labels));
							}
							mInnerContainer.addView(spinnerLayout);
						} else {
							if(userField.has("type") && userField.getString("type").equalsIgnoreCase("radio")) {
								LinearLayout radioButtonContainer = (LinearLayout) inflater.inflate(R.layout.dynamic_radio_button_container, null);
								LinearLayout.LayoutParams radioButtonLayoutParam = new LinearLayout.LayoutParams(Utility.dipToPixels(
										this, this.getResources().getInteger(R.integer.login_screen_editbox_width)),
										LinearLayout.LayoutParams.WRAP_CONTENT);
								radioButtonLayoutParam.setMargins(0, 25, 0, 20);
								radioButtonContainer.setLayoutParams(radioButtonLayoutParam);
								TextView radioButtonLabel = radioButtonContainer.findViewById(R.id.radio_button_label);
								radioButtonLabel.setText(userField.getString("displayName"));
								RadioGroup radioGroup = radioButtonContainer.findViewById(R.id.radio_group);
								radioGroup.setTag(userField.getString("key"));
								// Radio options are built one button per listValues entry. The
								// button whose text matches the saved value, ignoring case, starts
								// checked.
								boolean userDataFromPrefs = false;
								if (userData.has(userField.getString("key"))) {
									userDataFromPrefs = true;
								}
								JSONArray radioButtonValues = userField.getJSONArray("listValues");
								for(int j=0; j<radioButtonValues.length(); j++) {
									RadioButton button = new RadioButton(this);
									// Each button needs a real id so that getCheckedRadioButtonId
									// and findViewById can return the checked button during
									// validation.
									button.setId(View.generateViewId());
									button.setText(radioButtonValues.getString(j));
									if (userDataFromPrefs && radioButtonValues.getString(j).equalsIgnoreCase(userData.getString(userField.getString("key")))){
										button.setChecked(true);
									}
									radioGroup.addView(button);
								}
								mInnerContainer.addView(radioButtonContainer);
							} else {
								EditText text = (EditText)inflater.inflate(R.layout.dynamic_edit_text, null);
								text.setLayoutParams(layoutParams);
								text.setTag(userField.getString("key"));
								// Only type "number" gets a numeric keyboard; every other type,
								// date included, uses plain text input.
								if(userField.getString("type").equalsIgnoreCase("number")) {
									text.setInputType(InputType.TYPE_CLASS_NUMBER);
								} else {
									text.setInputType(InputType.TYPE_CLASS_TEXT);
								}
								// A non-empty saved value fills the field; otherwise the display
								// name is shown as a hint.
								if(userData.has(userField.getString("key")) && !userData.getString(userField.getString("key")).isEmpty()) {
									text.setText(userData.getString(userField.getString("key")));
								} else {
									text.setHint(userField.getString("displayName"));
								}
								// Date fields cannot be focused, so a tap opens a picker seeded
								// with today's date instead of the keyboard.
								if (userField.getString("type").equalsIgnoreCase("date")) {
									text.setFocusable(false);
									text.setOnClickListener(v -> {
										// Get Current Date
										final Calendar calendar = Calendar.getInstance();
										mYear = calendar.get(Calendar.YEAR);
										mMonth = calendar.get(Calendar.MONTH);
										mDay = calendar.get(Calendar.DAY_OF_MONTH);
										DatePickerDialog datePickerDialog = new DatePickerDialog(BillingDetailsActivity.this, new DatePickerDialog.OnDateSetListener() {
											@Override
											public void onDateSet(DatePicker view, int year,
																  int monthOfYear, int dayOfMonth) {
												// DatePicker months are zero-based, so 1 is added
												// and values below 10 get a leading zero; for
												// example month index 2 and day 5 give "03" and
												// "05", written as year-03-05.
												String month = (monthOfYear+1) < 10 ? "0"+(monthOfYear+1) : ""+(monthOfYear+1);
												String day = (dayOfMonth < 10)? "0" + dayOfMonth : ""+dayOfMonth;
												text.setText(year + "-" + month + "-" + day);
											}
										}, mYear, mMonth, mDay);
										datePickerDialog.show();
									});
								}
								mInnerContainer.addView(text);
							}
						}
					}
				}
			}

			// The state picker appears only for INR. A saved gstState is preselected through
			// getStateIndex, which falls back to the first entry when no name matches.
			if(mCurrencyCode.equals("INR")) {
				mStateLayout.setVisibility(View.VISIBLE);
				if (userData.has("gstState")) {
					mStatesSpinner.setSelection(getStateIndex(userData.getString("gstState")));
				}
			} else {
				mStateLayout.setVisibility(View.GONE);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// mCountryCode stays null unless required, and every later use checks for that null.
		if (mPrefs.isCountryCodeRequired())
			mCountryCode = mPrefs.getCountryCode();

		// Credits are requested in the background, and when they arrive their value is subtracted
		// from mAmount in the task's onPostExecute.
		getApplicableCredits();

		// Ticking subtracts the credit value and unticking adds it back. For example, with a
		// payable of 500 and credits worth 50, ticking shows 450 and unticking shows 500 again.
		mCreditsCheckBox.setOnClickListener(view -> {
			if (((CheckBox)view).isChecked()) {
				mAmount = mAmount - mCreditsValue;
				isCreditsUsed = true;
			} else {
				mAmount = mAmount + mCreditsValue;
				isCreditsUsed = false;
			}
			setPayableAmountText();
		});

		mApplyPromoCodeButton.setOnClickListener(view -> {
			// All spaces are stripped from the code, so "SAVE 10" is sent as "SAVE10". An empty
			// result only shows a toast.
			mPromoCode = mApplyPromoCode.getText().toString().replaceAll(" ", "");
			if(mPromoCode.length() > 0) {
				if(Utility.isInternetConnected(this)) {
					// hide keyboard
					View focusedView = this.getCurrentFocus();
					if (focusedView != null) {
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
					}
					applyCoupon();
				} else {
					Toast.makeText(this, getString(R.string.no_internet_connection),
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, getString(R.string.enter_coupon_code),
						Toast.LENGTH_LONG).show();
			}
		});

		// Viewflipper Code

		mPrevButton.setOnClickListener(view -> {
			// set the animation type to ViewFlipper
			mViewFlipper.setInAnimation(this, android.R.anim.slide_in_left);
			// The back button uses the reverse slide animations from the Next step.
			mViewFlipper.setOutAnimation(this, android.R.anim.slide_out_right);
			// Show the previous screen
			mViewFlipper.showPrevious();
		});

		// Validation runs in a fixed order: gateway present, name, phone length rule, email, then
		// phone non-empty. Each failure returns early and leaves the page in place.
		mNextButton.setOnClickListener(view -> {
				if(paymentGateway != null && !paymentGateway.isEmpty()) {
					if (mFirstNameEditText.getText().toString().isEmpty()) {
						requestFocus(mFirstNameEditText);
						return;
					}
					String mInfoEmail = mEmailEditText.getText().toString();
					String mInfoPhone = mPhoneEditText.getText().toString();
					String emptyFields = "";
					mInfoPhone = mInfoPhone.replaceAll(" ", "");

					// With the ten-digit rule on, a number starting with "+91" must be 13
					// characters long ("+91" plus ten digits), and any other number must be
					// exactly 10. Spaces were already removed.
					if ((isTenDigitValidation && mInfoPhone.startsWith("+91") && mInfoPhone.length()!=13) ||
							(isTenDigitValidation && !mInfoPhone.startsWith("+91") && mInfoPhone.length()!=10)) {
						mInputLayoutPhoneNumber.setError(getString(R.string.valid_10_digit_phone_number_alert));
						requestFocus(mPhoneEditText);
						return;
					}
					if (!Utility.isValidEmail(mInfoEmail)) {
						mInputLayoutBillingEmail.setError(getString(R.string.valid_email_id_alert));
						requestFocus(mEmailEditText);
						return;
					}
					if (mInfoPhone.isEmpty()) {
						mInputLayoutPhoneNumber.setError(getString(R.string.valid_phone_number_alert));
						requestFocus(mPhoneEditText);
						return;
					}
					// Name and phone are written to userData, which is saved to preferences, and
					// to tempData. tempData is filled but not read afterwards in this method.
					try {
						JSONObject tempData = new JSONObject();
						userData.put("phone", mPhoneEditText.getText().toString());
						userData.put("fname", mFirstNameEditText.getText().toString());
						tempData.put("phone", mPhoneEditText.getText().toString());
						tempData.put("fname", mFirstNameEditText.getText().toString());
						// Each checkout field's view is found by its key tag. Empty text, a
						// spinner left on its display-name label, or a radio group with nothing
						// checked is added to emptyFields instead of being stored.
						if(mCustomFieldFlag) {
							JSONArray jsonArray = mPrefs.getOrgResponseJson().getJSONArray("userProfileFields");
							for(int i = 0; i < jsonArray.length(); i++) {
								JSONObject userField = jsonArray.getJSONObject(i);
								if(userField.optBoolean("isPartOfCheckout", false) && !userField.getString("key").equalsIgnoreCase("phone")) {
									View userFieldView = mInnerContainer.findViewWithTag(userField.getString("key"));
									if(userFieldView != null && userFieldView instanceof EditText) {
										EditText field = (EditText)userFieldView;
										if(field.getText().length() > 0) {
											userData.put(userField.getString("key"), field.getText());
											tempData.put(userField.getString("key"), field.getText());
										} else {
											emptyFields = emptyFields + ", " + userField.getString("displayName");
										}
									} else if(userFieldView != null && userFieldView instanceof Spinner) {
										Spinner spinner = (Spinner)userFieldView;
										if(spinner.getSelectedItem().toString().equalsIgnoreCase(userField.getString("displayName"))) {
											emptyFields = emptyFields + ", " + userField.getString("displayName");
										} else {
											userData.put(userField.getString("key"), spinner.getSelectedItem().toString());
											tempData.put(userField.getString("key"), spinner.getSelectedItem().toString());
										}
									} else if(userFieldView != null && userFieldView instanceof RadioGroup) {
											RadioGroup radioGroup = (RadioGroup)userFieldView;
											RadioButton radioButton = radioGroup.findViewById(
													radioGroup.getCheckedRadioButtonId());
											if (radioButton != null) {
												userData.put(userField.getString("key"), radioButton.getText().toString());
												tempData.put(userField.getString("key"), radioButton.getText().toString());
											} else {
												emptyFields = emptyFields + ", " + userField.getString("displayName");
											}
									}
								}
							}
							// emptyFields starts with ", ", so substring(1) removes only the
							// comma; for example ", Age, City" becomes " Age, City" in the
							// message.
							if(emptyFields.length() != 0) {
								String message = getString(R.string.please_enter_post_parameter, emptyFields.substring(1));
								Utility.alertdialog(this, getString(R.string.error), message);
								return;
							}
						}
						if(mCurrencyCode.equals("INR")) {
							// The first state entry must read "*Select State" for this check to
							// catch an unselected state.
							if (mStatesSpinner.getSelectedItem().toString().equalsIgnoreCase("*Select State")) {
								Utility.alertdialog(this, getString(R.string.error), getString(R.string.valid_state_alert));
								return;
							}
							mGstState = mStatesSpinner.getSelectedItem().toString();
							userData.put("gstState", mGstState);
							tempData.put("gstState", mGstState);
						}
						// The merged user JSON is stored locally before the page advances. A
						// JSONException skips the save but still moves to the next page.
						mPrefs.saveUserInPrefs(userData.toString());
					} catch (JSONException e) {}
					// The Next step uses the app's own right-to-left slide animations.
					mViewFlipper.setInAnimation(this, R.anim.slide_in_right);
					mViewFlipper.setOutAnimation(this, R.anim.slide_out_left);
					mViewFlipper.showNext();
				} else {
					Utility.alertdialog(this, getString(R.string.error), getString(R.string.no_payment_gateway_alert));
				}
		});

		mProceedToPaymentButton.setOnClickListener(view -> {
				// With GST invoicing on and the box ticked, all three GST inputs must be filled,
				// checked in the order number, company name, address. Otherwise the save task
				// starts straight away.
				if(mPrefs.getBooleanFromOrgByTag("invoiceUserGSTSupport") && mGSTINCheckbox.isChecked()) {
					if (mGstinNumber.getText().toString().isEmpty()) {
						Toast.makeText(BillingDetailsActivity.this,
								getString(R.string.valid_gstin_alert), Toast.LENGTH_SHORT)
								.show();
					} else if (mGstinName.getText().toString().isEmpty()) {
						Toast.makeText(BillingDetailsActivity.this, getString(R.string.valid_company_name_alert),
								Toast.LENGTH_SHORT).show();
					} else if (mGstinAddress.getText().toString().isEmpty()) {
						Toast.makeText(BillingDetailsActivity.this, getString(R.string.valid_company_address_alert),
								Toast.LENGTH_SHORT).show();
					} else {
						// A new order id is made on each proceed attempt, before the task reads it
						// in doInBackground.
						mOrderId = Utility.createOrderID();
						new SavePreTransactionDetailOnServer().execute();
					}
				} else {
					mOrderId = Utility.createOrderID();
					new SavePreTransactionDetailOnServer().execute();
				}
		});

		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Billing Detail Screen");
		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);
	}

	/**
	 * Zero and negative amounts both display as symbol plus "0", so an amount pushed below zero by
	 * credits is never shown.
	 */
	private void setPayableAmountText() {
		if (mAmount > 0)
			mPayableAmountText.setText( mCurrencySymbol + numberFormat.format(mAmount));
		else
			mPayableAmountText.setText( mCurrencySymbol + "0");
	}

	/**
	 * Matching ignores case and stops at the first hit. No match returns 0, which selects the
	 * first entry of state_list.
	 */
	private int getStateIndex(String state) {
		int index = 0;
		String []mStatesList = getResources().getStringArray(R.array.state_list);
		for(int i=0; i<mStatesList.length; i++) {
			if(mStatesList[i].equalsIgnoreCase(state)) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * The dialog is dismissed when the screen pauses, but the reference is kept, so a task that is
	 * still running can show the same dialog again.
	 */
	public void onPause() {
		super.onPause();
		if(progressDialog != null)
			progressDialog.dismiss();
	}

	/**
	 * The reference is dropped before the superclass teardown; the tasks' onPostExecute checks for
	 * null before dismissing.
	 */
	public void onDestroy() {
		progressDialog = null;
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Builds the order payload from the cart, updates the user profile and posts the
	 * pre-transaction record. The result is passed as the string "true" or "false", and
	 * onPostExecute reads that string to decide what happens next.
	 */
	private class SavePreTransactionDetailOnServer extends AsyncTask<Void, Void, String> {
		private String productInfo;
		/**
		 * The response starts with the null status code, so if the profile request throws, the
		 * status check after it fails and the task returns "false".
		 */
		ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
		@Override
		protected void onPreExecute() {
			// The dialog is reused if it already exists and is shown only if it is not already
			// showing, so overlapping tasks do not stack dialogs.
			if(progressDialog == null) {
				progressDialog = new ProgressDialog(BillingDetailsActivity.this);
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(getResources().getString(R.string.initiating_payment));
			}
			if(!progressDialog.isShowing())
				progressDialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			JSONObject obj = new JSONObject();
			Map<String, String> postParam = new HashMap<>();
			List<ShoppingCartOrderEntity> list = ShoppingCartFragment.getInstance().getCartItems();
			JSONArray jsonArray = new JSONArray();
			try {
				for (ShoppingCartOrderEntity shoppingCartOrderEntity : list) {
					if (shoppingCartOrderEntity.getItemJsonObject() != null && shoppingCartOrderEntity.getItemJsonObject().length() > 0) {

						// Package items are expanded with their contents: courses when the org has
						// course support, otherwise books followed by assessments. Replies with
						// status 200 but a session-timeout or token-mismatch body are treated as
						// failures.
						if (shoppingCartOrderEntity.getItemType().contains("package")) {
							if (mPrefs.hasCourseSupport()) {
								response = ApiClient.doGetRequest("/packages/" + shoppingCartOrderEntity.getItemId() + "/courses", postParam);
								if (response.getStatusCode() == 200 && !response.getResponse().equals("Session time out") &&
										!response.getResponse().equals("Auth token do not match")) {
									JSONObject responseObj = new JSONObject(response.getResponse());
									JSONArray courseArray = responseObj.getJSONArray("data");// get array of all course in this package.
									JSONObject packageObject = new JSONObject(shoppingCartOrderEntity.getItemJsonObject());
									packageObject.put("courses", courseArray);
									jsonArray.put(packageObject);
								} else {
									return "false";
								}
							} else {
								response = ApiClient.doGetRequest("/packages/" + shoppingCartOrderEntity.getItemId() + "/books", postParam);
								if (response.getStatusCode() == 200 && !response.getResponse().equals("Session time out")
										&& !response.getResponse().equals("Auth token do not match")) {
									JSONObject responseObj = new JSONObject(response.getResponse());
									JSONArray bookArray = responseObj.getJSONArray("data");// get array of all book in this package.
									JSONObject packageObject = new JSONObject(shoppingCartOrderEntity.getItemJsonObject());
									packageObject.put("books", bookArray);
									response = ApiClient.doGetRequest("/packages/" + shoppingCartOrderEntity.getItemId() + "/assessments", postParam);
									if (response.getStatusCode() == 200) {
										packageObject.put("assessments", new JSONObject(response.getResponse()).getJSONArray("data"));
										jsonArray.put(packageObject);
									} else {
										return "false";
									}
								} else {
									return "false";
								}
							}
						} else {
							jsonArray.put(new JSONObject(shoppingCartOrderEntity.getItemJsonObject()));
						}
					} else {
						return "false";
					}
				}
				// productInfo reads the first item's title, so an empty cart array throws here,
				// and the catch below returns "false".
				productInfo = getProductInfo(jsonArray);
				obj.put("userEmail", mEmailEditText.getText().toString());
				obj.put("userPhone", mPhoneEditText.getText().toString());
				obj.put("userName", mFirstNameEditText.getText().toString());
				obj.put("ORDERID", mOrderId);
				// accumulate on a new key stores the array as is, the same as put would.
				obj.accumulate("items", jsonArray);
				obj.put("PAYMENTMODE", "NA");
				obj.put("TXNID", "NA");
				obj.put("RESPCODE", "123456");
				obj.put("RESPMSG", "Initiated Payment");
				obj.put("CHANNELID", "WAP");
				// A zero or negative mAmount is sent as 0.0, matching what the screen shows.
				if (mAmount > 0)
					obj.put("TXNAMOUNT", mAmount);
				else
					obj.put("TXNAMOUNT", 0.0);
				obj.put("paymentGateway", paymentGateway);
				obj.put("TXNDATE", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
				obj.put("orgId", mApp.getOrgId());
				obj.put("userId", mApp.getLoggedInUserId());
				obj.put("isOrderProcessed", false);
				// Promo fields are sent only after a successful coupon, because a failed coupon
				// resets mPromoCode to "".
				if(mPromoCode.length() > 0) {
					obj.put("promocode", mPromoCode);
					obj.put("promocodeId", mPromoCodeId);
					obj.put("promoDiscount", mOfferDiscount.toString());
					if (mAmount > 0)
						obj.put("totalWOPromo", mAmount.toString());
					else
						obj.put("totalWOPromo", "0.0");
				}
				// Credits are reported only while the checkbox leaves them applied and their value
				// is positive.
				if (isCreditsUsed && mCreditsValue > 0.0) {
					obj.put("creditsUsed", mCreditsApplicable);
					obj.put("creditsValue", mCreditsValue);
				}
				if (mCountryCode != null)
					obj.put("countryCode", mCountryCode);
				if(mCurrencyCode != null)
					obj.put("currencyCode", mCurrencyCode);
				String mAffCodeJson = mPrefs.getAffiliateJson();
				if (!mAffCodeJson.isEmpty()) {
					JSONObject jsonObject = new JSONObject(mAffCodeJson);
					// Age is computed in whole hours by integer division; for example, 30 hours is
					// not under 24, so the stored affiliate code is dropped and not sent.
					long mTimeStampInHrs = (System.currentTimeMillis() - jsonObject.optLong("timeStamp"))/(60*60*1000);
					// Check whether aff code expired or not
					if (mTimeStampInHrs < 24) {
						obj.put("affiliateCode", jsonObject.getString("affCode"));
					} else {
						// Reset affJson
						mPrefs.resetAffiliateJson();
					}
				}
				// The chosen state goes to the transaction as placeOfSupply and to the profile
				// update as gstState.
				if (mGstState != null) {
					obj.put("placeOfSupply", mGstState);
					UpdatedItemsUserData.put("gstState", mGstState);
				}
				// GST details are sent as a JSON string, not as a nested object.
				if (mPrefs.getBooleanFromOrgByTag("invoiceUserGSTSupport") && mGSTINCheckbox.isChecked()) {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("gstin", mGstinNumber.getText().toString());
					jsonObject.put("gstcompany", mGstinName.getText().toString());
					jsonObject.put("gstaddress", mGstinAddress.getText().toString());
					obj.put("userGSTDetails", jsonObject.toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "false";
			}
			// The profile update runs first. The pre-transaction post happens only if that update
			// returns 200.
			try {
				postParam.put("userData", UpdatedItemsUserData.toString());
				response = ApiClient.doPostRequest("/users/" + mApp.getLoggedInUserId() + "/profile", postParam);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (response.getStatusCode() == 200) {
				// The response is reset so that an exception from the second post cannot leave the
				// 200 from the profile update standing.
				response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
				postParam.clear();
				postParam.put("transaction", obj.toString());
				try {
					response = ApiClient.doPostRequest("/pretransactions", postParam);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (response.getStatusCode() == 200) {
					return "true";
				} else {
					return "false";
				}
			} else {
				return "false";
			}
		}

		@Override
		protected void onPostExecute(String isSavedData) {
			super.onPostExecute(isSavedData);
			if(progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			if (isSavedData.equals("true")) {
				// When credits or a coupon bring the amount to zero or below, no gateway runs;
				// PostPaymentActivity gets a success response and a zero total.
				if (mAmount > 0) {
					startPaymentActivity(productInfo);
				} else {
					String mInfoEmail = mEmailEditText.getText().toString();
					String mInfoName = mFirstNameEditText.getText().toString();
					String mInfoPhone = mPhoneEditText.getText().toString();
					mInfoPhone = mInfoPhone.replaceAll(" ", "");
					String message = getString(R.string.payment_success_msg2, mCurrencySymbol);
					Intent intent = new Intent(BillingDetailsActivity.this, PostPaymentActivity.class);
					intent.putExtra("ORDER_ID", mOrderId);
					intent.putExtra("RESPONSE", "success");
					intent.putExtra("MESSAGE", message);
					intent.putExtra("PROMO_CODE", mPromoCode);
					intent.putExtra("PROMO_CODE_ID", mPromoCodeId);
					intent.putExtra("PROMO_DISCOUNT", mOfferDiscount);
					if (mAmount > 0) {
						intent.putExtra("TOTAL_PAYABLE_AMOUNT", mAmount);
						intent.putExtra("SUB_TOTAL", mCurrencySymbol + String.valueOf(mAmount));
					} else {
						intent.putExtra("TOTAL_PAYABLE_AMOUNT", 0.0);
						intent.putExtra("SUB_TOTAL", mCurrencySymbol + "0");
					}
					intent.putExtra("EMAIL_ID", mInfoEmail);
					intent.putExtra("FIRST_NAME", mInfoName);
					intent.putExtra("PHONE_NUMBER", mInfoPhone);
					intent.putExtra("PAYMENT_GATEWAY", paymentGateway);
					startActivity(intent);
					finish();
				}

			} else {
				Toast.makeText(BillingDetailsActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}

	/**
	 * One watcher type serves three inputs and picks its validator by the watched view's id.
	 */
	private class MyTextWatcher implements TextWatcher {

		private View view;
		private MyTextWatcher(View view) {
			this.view = view;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		/**
		 * Ids not listed are ignored. Each validator also requests focus on failure, so clearing a
		 * field pulls focus back to it.
		 */
		public void afterTextChanged(Editable editable) {
			switch (view.getId()) {
				case R.id.first_name:
					validateFirstName();
					break;
				case R.id.billing_email:
					validateEmail();
					break;
				case R.id.phone_number:
					validatePhone();
					break;
			}
		}
	}

	/**
	 * Cancelling asks the previous task to stop, and the new task runs on the thread-pool
	 * executor, so it does not queue behind other serial AsyncTasks.
	 */
	private void getApplicableCredits() {
		if (mGetApplicableCredits != null )
			mGetApplicableCredits.cancel(true);
		mGetApplicableCredits = new GetApplicableCredits();
		mGetApplicableCredits.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Validates mPromoCode against the server using the pre-promo cart total. On success it
	 * replaces mAmount with the server's total and fetches credits again for that new amount.
	 */
	private void applyCoupon() {
		new AsyncTask<Void,Void,String>() {
			String res = "";
			boolean isCouponSuccessful = false;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if(progressDialog == null) {
					progressDialog = new ProgressDialog(BillingDetailsActivity.this);
					progressDialog.setCancelable(false);
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setMessage(getString(R.string.applying_coupon));
				}

				if(!progressDialog.isShowing()){
					progressDialog.show();
				}
			}

			@Override
			protected String doInBackground(Void... voids) {
				ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
				Map<String, String> postParam = new HashMap<>();
				JSONArray jsonArray = new JSONArray();
				try {
					for(ShoppingCartOrderEntity shoppingCartOrderEntity : mCart.getCartItems()) {

						// Only an item type equal to "packages" is expanded here, always into
						// books and assessments. Other items send their stored JSON.
						if (shoppingCartOrderEntity.getItemType().equals("packages")) {
							response = ApiClient.doGetRequest("/packages/" + shoppingCartOrderEntity.getItemId() + "/books", postParam);
							if (response.getStatusCode() == 200 && !response.getResponse().equals("Session time out") && !response.getResponse().equals("Auth token do not match")) {
								JSONObject responseObj = new JSONObject(response.getResponse());
								JSONArray bookArray = responseObj.getJSONArray("data");// get array of all book in this package.
								JSONObject packageObject = new JSONObject(shoppingCartOrderEntity.getItemJsonObject());
								packageObject.put("books",bookArray);
								response = ApiClient.doGetRequest("/packages/"+shoppingCartOrderEntity.getItemId()+"/assessments",postParam);
								if(response.getStatusCode() == 200 ){
									packageObject.put("assessments", new JSONObject(response.getResponse()).getJSONArray("data"));
									jsonArray.put(packageObject);
								} else {
									return "false";
								}
							} else {
								return "false";
							}
						} else {
							jsonArray.put(new JSONObject(shoppingCartOrderEntity.getItemJsonObject()));
						}
					}
					// The coupon is checked against mTotalWoPromoAmount, so the discount applies
					// to the plain cart sum and not to an amount already reduced by credits.
					postParam.put("itemsData",jsonArray.toString());
					postParam.put("amount",mTotalWoPromoAmount.toString());
					postParam.put("currencyCode", mCurrencyCode);
					response = ApiClient.doPostRequest("promocodes/" + mPromoCode + "/redeem",postParam);
					// The body is parsed before the status check; a non-JSON body throws, and the
					// catch leaves res as "" and isCouponSuccessful false.
					JSONObject resJson = new JSONObject(response.getResponse());
					if(response.getStatusCode() == 200) {
						if(resJson.optBoolean("valid",false)) {
							mPromoCodeId = resJson.getString("_id");
							// The server total overwrites mAmount, which drops any credit
							// deduction made earlier. onPostExecute subtracts credits again if the
							// new lookup returns a positive value.
							mAmount = resJson.getDouble("total");
							mOfferDiscount = resJson.getDouble("discount");
							isCouponSuccessful = true;
							res = getResources().getString(R.string.promocode_success_msg);
							postParam.clear();
							postParam.put("amount", mAmount.toString());
							postParam.put("currencyCode", mCurrencyCode);
							// Credits are looked up again for the discounted amount; a non-200
							// reply resets them to zero with remark "1".
							ServiceResponse creditsResponse = ApiClient.doGetRequest("transactions/credits/applicable/get", postParam);
							if(creditsResponse.getStatusCode() == 200) {
								JSONObject creditsJson = new JSONObject(creditsResponse.getResponse());
								mCreditsApplicable = creditsJson.getLong("creditsApplicable");
								mCreditsValue = creditsJson.getDouble("creditsValue");
								mCreditsRemark = creditsJson.optString("monetaryValue", "1");
							} else {
								mCreditsApplicable = 0;
								mCreditsValue = 0.0;
								mCreditsRemark = "1";
							}
						} else {
							isCouponSuccessful = false;
							res = resJson.optString("error",getResources().getString(R.string.error_message));
						}
					} else {
						isCouponSuccessful = false;
						res = getResources().getString(R.string.error_message);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return res;
			}

			@Override
			protected void onPostExecute(String res) {
				super.onPostExecute(res);
				if(progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				mPromoCodeMessageText.setText(res);
				if(isCouponSuccessful) {
					mTotalAmountText.setText(mCurrencySymbol +
							numberFormat.format(mTotalWoPromoAmount));
					mOfferAmountText.setText(mCurrencySymbol +
							numberFormat.format(mOfferDiscount));
					mPromoCodeMessageText.setTextColor(getResources().getColor(R.color.galridex_green));
					mPromocodeLayout.setVisibility(View.GONE);
					mOfferAmountLayout.setVisibility(View.VISIBLE);
					mTotalAmountLayout.setVisibility(View.VISIBLE);
					if (mCreditsValue > 0.0) {
						isCreditsUsed = true;
						mAmount = mAmount - mCreditsValue;
						mCreditsValueText.setText(mCurrencySymbol + mCreditsValue);
						mCreditsCheckBox.setChecked(true);
						mCreditsLabelText.setText(getString(R.string.credits_applicable, mCreditsApplicable));
						mCreditsRemarkText.setText(getResources().getString(R.string.credit_remark, mCurrencySymbol, mCreditsRemark));
						mCreditsRemarkText.setVisibility(View.VISIBLE);
						mCreditsContainer.setVisibility(View.VISIBLE);
						// The total row keeps showing the pre-promo cart sum, and the offer row
						// shows the discount.
						mTotalAmountText.setText(mCurrencySymbol + numberFormat.format(mTotalWoPromoAmount));
						mTotalAmountLayout.setVisibility(View.VISIBLE);
					} else {
						isCreditsUsed = false;
						mCreditsContainer.setVisibility(View.GONE);
						mCreditsRemarkText.setVisibility(View.GONE);
					}
					setPayableAmountText();
				} else {
					// Clearing the code keeps the pre-transaction payload and the payment extras
					// free of a rejected promo.
					mPromoCode = "";
					mPromoCodeMessageText.setTextColor(getResources().getColor(R.color.red));
				}
				// The input is emptied and focus returns to the placeholder in both outcomes.
				mApplyPromoCode.setText("");
				mApplyPromoCode.clearFocus();
				dummy_view.requestFocus();
				mPromoCodeMessageText.setVisibility(View.VISIBLE);
			}
		}.execute(null, null, null);
	}

	/**
	 * Checks only that the trimmed text is non-empty; the email format is checked separately with
	 * Utility.isValidEmail in the Next handler. Passing clears and disables the error line.
	 */
	private boolean validateEmail(){
		String email = mEmailEditText.getText().toString().trim();
		if(email.isEmpty()) {
			mInputLayoutBillingEmail.setError(getString(R.string.valid_email_id_alert));
			requestFocus(mEmailEditText);
			return false;
		}else {
			mInputLayoutBillingEmail.setError(null);
			mInputLayoutBillingEmail.setErrorEnabled(false);
		}
		return true;
	}

	/**
	 * Same pattern as validateEmail for the first name: an empty trimmed name sets the error and
	 * focuses the field.
	 */
	private boolean validateFirstName(){
		String firstName = mFirstNameEditText.getText().toString().trim();
		if(firstName.isEmpty() ) {
			mInputLayoutName.setError(getString(R.string.valid_name_alert));
			requestFocus(mFirstNameEditText);
			return false;
		}else{
			mInputLayoutName.setError(null);
			mInputLayoutName.setErrorEnabled(false);
		}
		return true;
	}

	/**
	 * Only emptiness is checked here; the ten-digit length rule lives in the Next handler.
	 */
	private boolean validatePhone(){
		String phone = mPhoneEditText.getText().toString().trim();
		if(phone.isEmpty()) {
			mInputLayoutPhoneNumber.setError(getString(R.string.valid_phone_number_alert));
			requestFocus(mPhoneEditText);
			return false;
		}else{
			mInputLayoutPhoneNumber.setError(null);
			mInputLayoutPhoneNumber.setErrorEnabled(false);
		}
		return true;
	}

	/**
	 * The soft keyboard is forced visible only if the view actually accepted focus.
	 */
	private void requestFocus(View view) {
		if (view.requestFocus()) {
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}

	/**
	 * Fetches credits for the cart by sending the same expanded item list the save task builds,
	 * with the pre-promo total, currency and optional country code. On success it applies the
	 * value to mAmount.
	 */
	private class GetApplicableCredits extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... voids) {
			ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
			Map<String, String> postParam = new HashMap<>();
			JSONArray jsonArray = new JSONArray();
			try {
				for(ShoppingCartOrderEntity shoppingCartOrderEntity : ShoppingCartFragment.getInstance().getCartItems()) {
					if (shoppingCartOrderEntity.getItemJsonObject() != null && shoppingCartOrderEntity.getItemJsonObject().length() > 0) {
						if (shoppingCartOrderEntity.getItemType().contains("package")) {
							if (mPrefs.hasCourseSupport()) {
								response = ApiClient.doGetRequest("/packages/" + shoppingCartOrderEntity.getItemId() + "/courses", postParam);
								if (response.getStatusCode() == 200 && !response.getResponse().equals("Session time out") &&
										!response.getResponse().equals("Auth token do not match")) {
									JSONObject responseObj = new JSONObject(response.getResponse());
									JSONArray courseArray = responseObj.getJSONArray("data");// get array of all course in this package.
									JSONObject packageObject = new JSONObject(shoppingCartOrderEntity.getItemJsonObject());
									packageObject.put("courses", courseArray);
									jsonArray.put(packageObject);
								} else {
									return "false";
								}
							} else {
								response = ApiClient.doGetRequest("/packages/" + shoppingCartOrderEntity.getItemId() + "/books", postParam);
								if (response.getStatusCode() == 200 && !response.getResponse().equals("Session time out") &&
										!response.getResponse().equals("Auth token do not match")) {
									JSONObject responseObj = new JSONObject(response.getResponse());
									JSONArray bookArray = responseObj.getJSONArray("data");// get array of all book in this package.
									JSONObject packageObject = new JSONObject(shoppingCartOrderEntity.getItemJsonObject());
									packageObject.put("books", bookArray);
									response = ApiClient.doGetRequest("/packages/" + shoppingCartOrderEntity.getItemId() + "/assessments", postParam);
									if (response.getStatusCode() == 200) {
										packageObject.put("assessments", new JSONObject(response.getResponse()).getJSONArray("data"));
										jsonArray.put(packageObject);
									} else {
										return "false";
									}
								} else {
									return "false";
								}
							}
						} else {
							jsonArray.put(new JSONObject(shoppingCartOrderEntity.getItemJsonObject()));
						}
					} else {
						return "false";
					}
				}
			} catch (Exception e) { return "false"; }
			// The request is made only after every cart item has expanded; any failure while
			// building the list returns "false" without asking the server.
			postParam.put("amount", mTotalWoPromoAmount.toString());
			postParam.put("currencyCode", mCurrencyCode);
			if (mCountryCode != null)
				postParam.put("countryCode", mCountryCode);
			postParam.put("items", jsonArray.toString());
			try {
				response = ApiClient.doGetRequest("transactions/credits/applicable/get", postParam);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The three credit fields are written on the background thread and read by
			// onPostExecute. monetaryValue defaults to "1" when it is absent.
			if (response.getStatusCode() == 200) {
				try {
					JSONObject responseObject = new JSONObject(response.getResponse());
					mCreditsApplicable = responseObject.getLong("creditsApplicable");
					mCreditsValue = responseObject.getDouble("creditsValue");
					mCreditsRemark = responseObject.optString("monetaryValue", "1");
					return "true";
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return "false";
		}

		@Override
		protected void onPostExecute(String res) {
			super.onPostExecute(res);
			// Positive credits are subtracted once and the checkbox is ticked to match, so
			// unticking later adds the same amount back. Zero credits hide the credits rows.
			if (res.equals("true")) {
				if (mCreditsValue > 0.0) {
					isCreditsUsed = true;
					mAmount = mAmount - mCreditsValue;
					mCreditsValueText.setText(mCurrencySymbol + mCreditsValue);
					mCreditsCheckBox.setChecked(true);
					mCreditsLabelText.setText(getString(R.string.credits_applicable, mCreditsApplicable));
					mCreditsContainer.setVisibility(View.VISIBLE);
					mCreditsRemarkText.setText(getResources().getString(R.string.credit_remark, mCurrencySymbol, mCreditsRemark));
					mCreditsRemarkText.setVisibility(View.VISIBLE);
					mTotalAmountText.setText(mCurrencySymbol + numberFormat.format(mTotalWoPromoAmount));
					setPayableAmountText();
					mTotalAmountLayout.setVisibility(View.VISIBLE);
				} else {
					isCreditsUsed = false;
					mCreditsContainer.setVisibility(View.GONE);
					mCreditsRemarkText.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Builds a short product label from the first item's title with everything except letters,
	 * digits and spaces removed, capped at 90 characters. For example, title "Intro: Java!" with 3
	 * items gives "Intro Java + 2". A blank result becomes "Online Course Payment" without any
	 * count.
	 */
	private String getProductInfo(JSONArray array) throws JSONException {
		StringBuilder builder = new StringBuilder();
		String title = array.getJSONObject(0).getString("title");
		title = title.replaceAll("[^A-Za-z0-9 ]", "");
		if (title.length() > 90)
			builder.append(title.substring(0, 90));
		else
			builder.append(title);
		if (builder.toString().trim().isEmpty()) {
			builder.append("Online Course Payment");
		} else {
			if (array.length() > 1) {
				builder.append(" + " + (array.length() - 1));
			}
		}
		return builder.toString();
	}

	/**
	 * Chooses the payment activity from the gateway string and passes the order, buyer and amount
	 * details to it.
	 */
	private void startPaymentActivity(String productInfo) {
		Intent i = null;
		String mInfoEmail = mEmailEditText.getText().toString();
		String mInfoName = mFirstNameEditText.getText().toString();
		String mInfoPhone = mPhoneEditText.getText().toString();
		mInfoPhone = mInfoPhone.replaceAll(" ", "");

		// Every gateway except the first is compared ignoring case; the first needs an exact
		// lowercase match. An unknown name shows an alert and returns, and a null or empty gateway
		// leaves i null, so nothing starts.
		if(paymentGateway != null && paymentGateway.length() > 0) {

			if (paymentGateway.equals("payumoney")) {
				i = new Intent(BillingDetailsActivity.this, PayuActivity.class);
			} else if (paymentGateway.equalsIgnoreCase("payuza")) {
				i = new Intent(BillingDetailsActivity.this, PayuZaActivity.class);
			} else if (paymentGateway.equalsIgnoreCase("razorpay")) {
				i = new Intent(BillingDetailsActivity.this, RazorPayActivity.class);
			} else if (paymentGateway.equalsIgnoreCase("paytm")) {
				i = new Intent(BillingDetailsActivity.this, PaytmActivity.class);
			} else if (paymentGateway.equalsIgnoreCase("instamojo")) {
				i = new Intent(BillingDetailsActivity.this, InstamojoPayActivity.class);
			} else if (paymentGateway.equalsIgnoreCase("paypal")) {
				i = new Intent(BillingDetailsActivity.this, PayPalActivity.class);
			} else if (paymentGateway.equalsIgnoreCase("traknpay")) {
				i = new Intent(BillingDetailsActivity.this, TrackAndPayActivity.class);
			} else if (paymentGateway.equalsIgnoreCase("paystack")) {
				i = new Intent(BillingDetailsActivity.this, PayStackActivity.class);
			} else if (paymentGateway.equalsIgnoreCase("stripe")) {
				i = new Intent(BillingDetailsActivity.this, StripeActivity.class);
			} else if (paymentGateway.equalsIgnoreCase("ccavenue")) {
				i = new Intent(BillingDetailsActivity.this, CcAvenueActivity.class);
				// Only this gateway receives the country code, and only when one was loaded.
				if (mCountryCode != null)
					i.putExtra("COUNTRY_CODE", mCountryCode);
			} else {
				Utility.alertdialog(this, getString(R.string.error),
						getString(R.string.payment_gateway_support_alert));
				return;
			}
		}

		// All gateway activities get the same extras; the amount passed is mAmount after promo and
		// credits.
		if(i != null) {
			i.putExtra("ORDER_ID", mOrderId);
			i.putExtra("EMAIL_ID", mInfoEmail);
			i.putExtra("NAME", mInfoName);
			i.putExtra("PHONE_NUMBER", mInfoPhone);
			i.putExtra("PROMO_CODE", mPromoCode);
			i.putExtra("PROMO_CODE_ID", mPromoCodeId);
			i.putExtra("TOTAL_PAYABLE_AMOUNT", mAmount);
			i.putExtra("PROMO_DISCOUNT", mOfferDiscount);
			i.putExtra("CURRENCY_SYMBOL", mCurrencySymbol);
			i.putExtra("PRODUCT_INFO", productInfo);
			startActivity(i);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()){
			case android.R.id.home:
				// The toolbar's up button behaves like the system back button.
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
