/*
 * Runs a one-item checkout. onCreate reads the cart item from the launching intent and fills
 * fields with currency, user contact and GST state from session preferences, then starts a
 * background task that reads those fields. The task builds a pre-transaction JSON record, adding
 * the books and assessments or the courses fetched for a package item, and posts it to the server.
 * On success, startPaymentActivity opens the payment screen matching the stored gateway name; a
 * failed step in the task shows an error toast and closes this screen.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.ShoppingCartOrderEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleClickCheckoutActivity extends AppCompatActivity {
    /**
     * Created once per screen, so the saved pre-transaction record and the payment screen carry
     * the same order id.
     */
    private String mOrderId;
    private String paymentGateway;
    /**
     * Parsed from the item subtotal; sent both as TXNAMOUNT in the record and as the payable total
     * to the payment screen.
     */
    private Double mAmount = 0.0;
    private String mItemJsonObj, mItemId, mItemType;
    private SessionUtility mPrefs;
    private String mCurrencySymbol = "";
    private String mCurrencyCode;
    /**
     * These stay empty unless the user is logged in, and empty strings are then sent in the
     * record.
     */
    String email = "", firstName = "";
    String phone = "";
    private ApplicationLevel mApp;
    private String mCountryCode;
    String mGstState = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_click_checkout);
        this.mApp = ApplicationLevel.getInstance();
        this.mPrefs = SessionUtility.getInstance(this);
        this.mOrderId = Utility.createOrderID();
        this.paymentGateway = mPrefs.getPaymentGateway();
        // The launching intent must carry a ShoppingCartOrderEntity under "ITEM", or the next line
        // fails on a null item.
        ShoppingCartOrderEntity mItemObj = (ShoppingCartOrderEntity) getIntent().getSerializableExtra("ITEM");
        mItemJsonObj = mItemObj.getItemJsonObject();
        mItemId = mItemObj.getItemId();
        mItemType = mItemObj.getItemType();
        mCurrencySymbol = mPrefs.getCurrencySymbol();
        // An empty session symbol falls back to the symbol from app resources.
        if(mCurrencySymbol.isEmpty()) {
            mCurrencySymbol = getResources().getString(R.string.currency_symbol);
        }
        mCurrencyCode = mPrefs.getCurrencyCode();
        // The subtotal must be a parseable number; parseDouble throws otherwise and nothing here
        // catches it.
        mAmount = Double.parseDouble(mItemObj.getSubTotal());
        if (mPrefs.isLoggedIn()) {
            try {
                // A malformed stored user throws here and skips the whole block, so GST state,
                // name, phone and email all stay empty.
                JSONObject user = new JSONObject(mPrefs.getUser());
                if(user.has("gstState")){
                    mGstState = user.getString("gstState");
                }
                firstName = mPrefs.getUserInfoByStringKey("fname");
                phone = mPrefs.getUserInfoByStringKey("phone");
                email = mPrefs.getUseremailWithoutAlias();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // mCountryCode stays null unless required, which keeps countryCode out of the record and
        // COUNTRY_CODE off the payment intent.
        if (mPrefs.isCountryCodeRequired()) {
            mCountryCode = mPrefs.getCountryCode();
        }
        // The thread pool executor runs this task in parallel instead of on AsyncTask's serial
        // default executor.
        new SavePreTransactionDetailOnServer().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reports its outcome as the string "true" or "false"; productInfo is set in doInBackground
     * and read back in onPostExecute.
     */
    private class SavePreTransactionDetailOnServer extends AsyncTask<Void, Void, String> {

        private String productInfo;
        ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

        @Override
        protected String doInBackground(Void... voids) {

            JSONObject txnInfo = new JSONObject();
            Map<String, String> mPostData = new HashMap<>();
            JSONArray items = new JSONArray();

            try {

                // An empty or missing item JSON fails before any network call.
                if (mItemJsonObj == null || mItemJsonObj.isEmpty()) {
                    return "false";
                }

                // Package items are expanded: without course support the item gets "books" and
                // "assessments" arrays from two GET calls, with it a "courses" array, each read
                // from the response's "data" field. Other item types are sent as they are.
                if (mItemType.contains("package")) {
                    if (!mPrefs.hasCourseSupport()) {
                        response = ApiClient.doGetRequest("/packages/" + mItemId + "/books", mPostData);
                        // Besides the status, the body is checked for session-expiry texts; the
                        // assessments call below checks the status only.
                        if (response.getStatusCode() != 200 || response.getResponse().equals("Session time out") || response.getResponse().equals("Auth token do not match")) {
                            return "false";
                        }
                        JSONObject booksObject = new JSONObject(response.getResponse());
                        JSONArray books = booksObject.getJSONArray("data");
                        JSONObject itemObject = new JSONObject(mItemJsonObj);
                        itemObject.put("books", books);
                        response = ApiClient.doGetRequest("/packages/" + mItemId + "/assessments", mPostData);
                        if (response.getStatusCode() != 200) {
                            return "false";
                        }
                        JSONObject assessmentObject = new JSONObject(response.getResponse());
                        JSONArray assessments = assessmentObject.getJSONArray("data");
                        itemObject.put("assessments", assessments);
                        items.put(itemObject);
                    } else {
                        response = ApiClient.doGetRequest("/packages/" + mItemId + "/courses", mPostData);
                        if (response.getStatusCode() != 200 || response.getResponse().equals("Session time out") || response.getResponse().equals("Auth token do not match")) {
                            return "false";
                        }
                        JSONObject coursesObject = new JSONObject(response.getResponse());
                        JSONArray courses = coursesObject.getJSONArray("data");
                        JSONObject itemObject = new JSONObject(mItemJsonObj);
                        itemObject.put("courses", courses);
                        items.put(itemObject);
                    }
                } else {
                    items.put(new JSONObject(mItemJsonObj));
                }

                // Computed before the record is built; an item without a title throws here and the
                // task fails.
                productInfo = getProductInfo(items);
                txnInfo.put("userEmail", email);
                txnInfo.put("userPhone", phone);
                txnInfo.put("userName", firstName);
                txnInfo.put("userId", mApp.getLoggedInUserId());
                txnInfo.put("ORDERID", mOrderId);
                txnInfo.accumulate("items", items);
                txnInfo.put("PAYMENTMODE", "NA");
                txnInfo.put("TXNID", "NA");
                txnInfo.put("RESPCODE", "123456");
                txnInfo.put("RESPMSG", "Initiated Payment");
                txnInfo.put("CHANNELID", "WAP");
                txnInfo.put("TXNAMOUNT", mAmount);
                txnInfo.put("paymentGateway", paymentGateway);
                // "HH" is the 24-hour clock, so 14:05 and 02:05 format apart without an AM/PM
                // marker.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // SimpleDateFormat uses the device's default time zone, so TXNDATE is local time.
                txnInfo.put("TXNDATE", formatter.format(new Date()));
                txnInfo.put("orgId", mApp.getOrgId());
                // The record is saved before payment, marked as not yet processed.
                txnInfo.put("isOrderProcessed", false);
                if (mCountryCode != null) {
                    txnInfo.put("countryCode", mCountryCode);
                }
                if (mCurrencyCode != null) {
                    txnInfo.put("currencyCode", mCurrencyCode);
                }
                String affiliateJson = mPrefs.getAffiliateJson();
                // A stored affiliate entry within the 24 hours must hold "affCode", or getString
                // throws and the whole task fails.
                if(!affiliateJson.isEmpty()){
                    JSONObject affJson = new JSONObject(affiliateJson);
                    // The affiliate code is sent only within 24 hours of its stored timestamp. For
                    // example, 30 hours gives 108,000,000 ms / 3,600,000 = 30, so the stored code
                    // is reset instead, as is one stored without a timestamp.
                    long timeDifference = System.currentTimeMillis()-affJson.optLong("timeStamp");
                    long hours = timeDifference/(1000 * 60 * 60);
                    if(hours<24){
                        txnInfo.put("affiliateCode",affJson.getString("affCode"));
                    }else{
                        mPrefs.resetAffiliateJson();
                    }

                }
                if (mGstState != null && !mGstState.isEmpty()) {
                    txnInfo.put("placeOfSupply", mGstState);
                }

            } catch (Exception e) {
                e.printStackTrace();
                return "false";
            }
            // Reset so that if the POST throws, the check below cannot see a 200 left over from an
            // earlier package GET and report success.
            response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            mPostData.clear();
            // The whole record goes as one form field, "transaction", holding the JSON text.
            mPostData.put("transaction", txnInfo.toString());
            try {
                response = ApiClient.doPostRequest("/pretransactions", mPostData);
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

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Success opens the payment screen; failure toasts and closes, so the user never stays
            // on this screen after the task.
            if (result.equals("true")) {
                startPaymentActivity(productInfo);
            } else {
                Toast.makeText(SingleClickCheckoutActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * Builds a payment label from the first item's title: characters other than letters, digits
     * and spaces are dropped, the rest cut to 90 characters, and " + n" added for extra items. For
     * example "C++ Basics!" with 3 items gives "C Basics + 2". A title left blank gets "Online
     * Course Payment" appended after any remaining spaces.
     */
    private String getProductInfo(JSONArray productsArray) throws JSONException {

        final String TITLE_KEY = "title";
        final String PRODUCT_INFO_NONE = "Online Course Payment";
        final String PLUS_DELIMITER = " + ";
        final String REGEX = "[^A-Za-z0-9 ]";
        final int PRODUCT_INFO_MAX_LENGTH = 90;

        StringBuilder productInfo = new StringBuilder("");

        // Throws JSONException on an empty array or a missing title, which the caller's catch
        // turns into a failed task.
        String pTitle = productsArray.getJSONObject(0).getString(TITLE_KEY);
        pTitle = pTitle.replaceAll(REGEX, "");

        if (pTitle.length() > PRODUCT_INFO_MAX_LENGTH) {
            pTitle = pTitle.substring(0, PRODUCT_INFO_MAX_LENGTH);
        }

        productInfo.append(pTitle);

        if (productInfo.toString().trim().isEmpty()) {
            // if product info is empty
            productInfo.append(PRODUCT_INFO_NONE);

        } else if (productsArray.length() > 1) {
            int plus = productsArray.length() - 1;
            productInfo.append(PLUS_DELIMITER + plus);
        }

        return productInfo.toString();
    }

    /**
     * Picks the payment screen from the stored gateway name. "payumoney" is matched
     * case-sensitively, the others ignoring case. An unknown name shows an alert and returns
     * without finishing so the dialog stays visible; a null or empty name starts nothing but still
     * closes the screen.
     */
    private void startPaymentActivity(String productInfo) {

        Intent intent = null;

        if (paymentGateway != null && paymentGateway.length() > 0) {

            if (paymentGateway.equals("payumoney")) {

                intent = new Intent(this, PayuActivity.class);

            } else if (paymentGateway.equalsIgnoreCase("payuza")) {

                intent = new Intent(this, PayuZaActivity.class);

            } else if (paymentGateway.equalsIgnoreCase("razorpay")) {

                intent = new Intent(this, RazorPayActivity.class);

            } else if (paymentGateway.equalsIgnoreCase("paytm")) {

                intent = new Intent(this, PaytmActivity.class);

            }   else if (paymentGateway.equalsIgnoreCase("instamojo")) {

                intent = new Intent(this, InstamojoPayActivity.class);

            }   else if (paymentGateway.equalsIgnoreCase("paypal")) {

                intent = new Intent(this, PayPalActivity.class);

            } else if(paymentGateway.equalsIgnoreCase("traknpay")) {
                intent = new Intent(this, TrackAndPayActivity.class);
            } else if(paymentGateway.equalsIgnoreCase("paystack")) {

                intent = new Intent(this, PayStackActivity.class);

            } else if(paymentGateway.equalsIgnoreCase("stripe")){

                intent = new Intent(this, StripeActivity.class);

            } else if(paymentGateway.equalsIgnoreCase("ccavenue")){

                intent = new Intent(this, CcAvenueActivity.class);
                // Only the ccavenue screen is given the country code.
                if(mCountryCode != null){
                    intent.putExtra("COUNTRY_CODE", mCountryCode);
                }

            } else {
                Utility.alertdialog(this, getString(R.string.error), getString(R.string.payment_gateway_support_alert));
                return;
            }
        }

        if (intent != null) {
            // logged in user
            if (mPrefs.isLoggedIn()) {
                intent.putExtra("EMAIL_ID", email);
                intent.putExtra("NAME", firstName);
                intent.putExtra("PHONE_NUMBER", phone);

            } else {

                intent.putExtra("EMAIL_ID", "");
                intent.putExtra("NAME", "");
                intent.putExtra("PHONE_NUMBER", "");
            }

            intent.putExtra("ORDER_ID", mOrderId);
            // The promo extras carry no discount, so the payable total equals the item subtotal.
            intent.putExtra("PROMO_DISCOUNT", 0.0);
            intent.putExtra("PROMO_CODE", "");
            intent.putExtra("PROMO_CODE_ID", "");
            intent.putExtra("TOTAL_PAYABLE_AMOUNT", mAmount);
            intent.putExtra("CURRENCY_SYMBOL", mCurrencySymbol);
            intent.putExtra("PRODUCT_INFO", productInfo);

            startActivity(intent);
        }
        // Finishing after starting the payment screen means going back from it does not return
        // here.
        finish();
    }
}
