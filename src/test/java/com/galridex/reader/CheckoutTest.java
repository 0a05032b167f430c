/*
 * Robolectric tests of the two checkout paths. The first is a single-item purchase that posts a
 * pre-transaction straight from SingleClickCheckoutActivity. The second is the cart flow through
 * BillingDetailsActivity's details page, totals, promo codes and credits. Each test seeds the
 * session with TestSession.store, registers canned replies on a TestServer with on(), drives the
 * activity, then reads back what was sent with made() and which activity was started next.
 * pretransaction() is the shared check that exactly one pre-transaction was posted with a current
 * 24-hour TXNDATE. setUp shifts the default time zone and tearDown puts it back, so both must wrap
 * every test.
 */
package com.galridex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.BillingDetailsActivity;
import com.galridex.reader.activity.PaytmActivity;
import com.galridex.reader.activity.PostPaymentActivity;
import com.galridex.reader.activity.RazorPayActivity;
import com.galridex.reader.activity.SingleClickCheckoutActivity;
import com.galridex.reader.entities.ShoppingCartOrderEntity;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.utility.SessionUtility;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    /**
     * User JSON in single quotes, which org.json's parser accepts; its email is what the gateway
     * intent is expected to carry as EMAIL_ID.
     */
    private static final String USER = "{'_id':'u1','fname':'Asha','email':'asha@example.com','phone':'9000000001'}";
    /**
     * Captured when the test instance is built, before setUp replaces the default, so tearDown can
     * restore it.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // AsyncTask work runs in place; its onPostExecute still waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A zone where it is now 15:xx, so a 12-hour TXNDATE would read 03:xx.
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset is worked from the UTC hour. At 10 UTC it gives (15-10+24)%24 = 5, so
        // GMT+05:00 and local 15:xx. At 20 UTC it gives 19, so GMT+19:00, which is again 15:xx
        // local. The +24 keeps the remainder from going negative.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+%02d:00", (15 - hour + 24) % 24)));
    }

    @After
    public void tearDown() {
        // Restoring the zone before closing the server means later tests in the same JVM get the
        // real default even if close throws.
        TimeZone.setDefault(zone);
        server.close();
    }

    /**
     * Organisation JSON with a fixed id and rupee symbol. The extra text is spliced after the last
     * field, so it must begin with a comma or be empty.
     */
    private static String org(String extra) {
        return "{'_id':'o1','currencySymbol':'₹'" + extra + "}";
    }

    /**
     * Requires exactly one recorded POST to pretransactions and parses its transaction parameter.
     * TXNDATE is read with the 24-hour HH pattern. Under the 15:xx zone from setUp, a 12-hour
     * value such as 03:xx would parse twelve hours off and fail the two-minute window.
     */
    private JSONObject pretransaction() throws Exception {
        List<TestServer.Request> posts = server.made("POST pretransactions");
        assertEquals(1, posts.size());
        JSONObject txn = new JSONObject(posts.get(0).params.get("transaction"));
        long txnTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(txn.getString("TXNDATE")).getTime();
        assertTrue(txn.getString("TXNDATE"), Math.abs(System.currentTimeMillis() - txnTime) < 120_000);
        return txn;
    }

    /**
     * Launch intent for the single-click screen, carrying the purchased item under ITEM; the
     * subtotal is passed as a string.
     */
    private static Intent item(String id, String type, String json, String subTotal) {
        return new Intent().putExtra("ITEM", new ShoppingCartOrderEntity(id, type, json, subTotal));
    }

    /**
     * A book bought alone: the pre-transaction's ORDERID, amount and gateway must match what is
     * handed to RazorPayActivity, and the checkout screen finishes once the gateway is opened.
     */
    @Test
    public void singleClickPostsPreTransactionThenOpensGateway() throws Exception {
        TestSession.store(USER, org(",'paymentGateway':'razorpay'"));
        server.on("POST pretransactions", 200, "{}");
        SingleClickCheckoutActivity activity = Robolectric.buildActivity(SingleClickCheckoutActivity.class,
                item("b1", "books", "{'_id':'b1','title':'C++ Basics!'}", "250")).setup().get();

        JSONObject txn = pretransaction();
        Intent gateway = shadowOf(activity).getNextStartedActivity();
        assertEquals(RazorPayActivity.class.getName(), gateway.getComponent().getClassName());
        assertEquals(txn.getString("ORDERID"), gateway.getStringExtra("ORDER_ID"));
        assertEquals(250.0, gateway.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0), 0);
        // The product info is the title "C++ Basics!" with its plus signs and exclamation mark
        // removed.
        assertEquals("C Basics", gateway.getStringExtra("PRODUCT_INFO"));
        assertEquals("asha@example.com", gateway.getStringExtra("EMAIL_ID"));
        assertEquals(250.0, txn.getDouble("TXNAMOUNT"), 0);
        assertEquals("razorpay", txn.getString("paymentGateway"));
        assertTrue(activity.isFinishing());
    }

    /**
     * A package is expanded before checkout: its books and assessments are fetched and nested into
     * the first transaction item, and a paytm organisation routes to PaytmActivity.
     */
    @Test
    public void singleClickPackageCarriesBooksAndAssessments() throws Exception {
        TestSession.store(USER, org(",'paymentGateway':'paytm'"));
        server.on("GET packages/p1/books", 200, "{'data':[{'_id':'b1'}]}")
                .on("GET packages/p1/assessments", 200, "{'data':[{'_id':'a1'}]}")
                .on("POST pretransactions", 200, "{}");
        SingleClickCheckoutActivity activity = Robolectric.buildActivity(SingleClickCheckoutActivity.class,
                item("p1", "packages", "{'_id':'p1','title':'Starter pack'}", "99.5")).setup().get();

        JSONObject pack = pretransaction().getJSONArray("items").getJSONObject(0);
        assertEquals("b1", pack.getJSONArray("books").getJSONObject(0).getString("_id"));
        assertEquals("a1", pack.getJSONArray("assessments").getJSONObject(0).getString("_id"));
        assertEquals(PaytmActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Two launches in one test: a failed pre-transaction, then a gateway name the app does not
     * handle.
     */
    @Test
    public void singleClickFailureOrUnknownGatewayOpensNoGateway() {
        TestSession.store(USER, org(",'paymentGateway':'razorpay'"));
        server.on("POST pretransactions", 500, "{}");
        Intent book = item("b1", "books", "{'title':'Book'}", "10");
        SingleClickCheckoutActivity failed = Robolectric.buildActivity(SingleClickCheckoutActivity.class, book).setup().get();
        // A 500 reply ends in the generic error toast and a finishing activity, with no gateway
        // started.
        assertEquals(failed.getString(R.string.error_message), ShadowToast.getTextOfLatestToast());
        assertTrue(failed.isFinishing());
        assertNull(shadowOf(failed).getNextStartedActivity());

        // Re-storing the session and re-registering the route with 200 leaves the unknown gateway
        // name as the only cause of the second outcome.
        TestSession.store(USER, org(",'paymentGateway':'barter'"));
        server.on("POST pretransactions", 200, "{}");
        SingleClickCheckoutActivity unknown = Robolectric.buildActivity(SingleClickCheckoutActivity.class, book).setup().get();
        // The unknown gateway only raises an alert; unlike the failure case, the screen stays
        // open.
        assertEquals(unknown.getString(R.string.payment_gateway_support_alert),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(unknown).getNextStartedActivity());
        assertFalse(unknown.isFinishing());
    }

    @Test
    public void singleClickUnreadablePackageStopsButUndatedAffiliateCodeIsDropped() throws Exception {
        TestSession.store(USER, org(",'paymentGateway':'razorpay'"));
        // The books lookup answers with plain text instead of JSON, so the package cannot be
        // expanded and the flow stops with the error toast before any pre-transaction is posted.
        server.on("GET packages/p1/books", 200, "Service unavailable").on("POST pretransactions", 200, "{}");
        SingleClickCheckoutActivity failed = Robolectric.buildActivity(SingleClickCheckoutActivity.class,
                item("p1", "packages", "{'_id':'p1','title':'Pack'}", "10")).setup().get();
        assertEquals(failed.getString(R.string.error_message), ShadowToast.getTextOfLatestToast());
        assertTrue(server.made("POST pretransactions").isEmpty());
        assertNull(shadowOf(failed).getNextStartedActivity());

        // Second half: a user with only gstState, whose value must come through as the
        // transaction's placeOfSupply.
        TestSession.store("{'_id':'u1','gstState':'Kerala'}", org(",'paymentGateway':'razorpay'"));
        // Session obtained from the first activity's context before the affiliate write, then read
        // after the second checkout.
        SessionUtility session = SessionUtility.getInstance(failed);
        // Writes an affiliate record with a code but no date straight into the session
        // preferences. The pre-transaction must omit affiliateCode, and the stored affiliate JSON
        // must be cleared to an empty string.
        failed.getSharedPreferences("galridex_session", 0).edit().putString("AFFILIATE", "{'affCode':'AFF1'}").commit();
        SingleClickCheckoutActivity activity = Robolectric.buildActivity(SingleClickCheckoutActivity.class,
                item("b1", "books", "{'_id':'b1','title':'Book'}", "10")).setup().get();
        JSONObject txn = pretransaction();
        assertEquals("Kerala", txn.getString("placeOfSupply"));
        assertFalse(txn.has("affiliateCode"));
        assertEquals("", session.getAffiliateJson());
        assertEquals(RazorPayActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Opens the cart checkout with two books totalling 100 + 150.50 = 250.50. The cart list
     * belongs to the ShoppingCartFragment singleton, so it is cleared first; otherwise items left
     * by an earlier test would change every total.
     */
    private BillingDetailsActivity billing(String orgExtra) {
        TestSession.store(USER, org(",'paymentGateway':'paytm','promoCodeSupport':true" + orgExtra));
        List<ShoppingCartOrderEntity> cart = ShoppingCartFragment.getInstance().getCartItems();
        cart.clear();
        cart.add(new ShoppingCartOrderEntity("b1", "books", "{'_id':'b1','title':'Algebra'}", "100"));
        cart.add(new ShoppingCartOrderEntity("b2", "books", "{'_id':'b2','title':'Geometry'}", "150.50"));
        return Robolectric.buildActivity(BillingDetailsActivity.class).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Clicks, then drains the main looper, so handlers, posted replies and dialogs raised by the
     * click have run before the caller asserts.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Message of the most recently shown alert dialog. If a click raises none, the previous
     * dialog's message comes back, so callers check for a message that differs from the last one.
     */
    private static String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void billingShowsCartTotalLessCredits() {
        // With no credits reply registered, the total is the plain cart sum, and the amount sent
        // to the credits query is 250.5.
        BillingDetailsActivity plain = billing("");
        assertEquals("₹250.50", text(plain, R.id.total_payable_amount_text));
        assertEquals("250.5", server.made("GET transactions/credits/applicable/get").get(0).params.get("amount"));

        // creditsValue 10.0 comes off the total: 250.50 - 10 = 240.50. The credits checkbox starts
        // applied, so the first click removes the credit and the second restores it.
        server.on("GET transactions/credits/applicable/get", 200, "{'creditsApplicable':20,'creditsValue':10.0}");
        BillingDetailsActivity activity = billing("");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.credits_container).getVisibility());
        assertEquals("₹240.50", text(activity, R.id.total_payable_amount_text));
        click(activity, R.id.credits_checkbox);
        assertEquals("₹250.50", text(activity, R.id.total_payable_amount_text));
        click(activity, R.id.credits_checkbox);
        assertEquals("₹240.50", text(activity, R.id.total_payable_amount_text));
    }

    @Test
    public void billingPromoCode() {
        // Empty code, rejected code, then accepted code, all on one screen.
        BillingDetailsActivity activity = billing("");
        EditText code = activity.findViewById(R.id.discount_coupon_editText);
        click(activity, R.id.apply_discount_coupon_button);
        assertEquals(activity.getString(R.string.enter_coupon_code), ShadowToast.getTextOfLatestToast());

        // A reply with valid false shows the server's error text in red and leaves the total
        // untouched.
        server.on("POST promocodes/OLD20/redeem", 200, "{'valid':false,'error':'Code expired'}");
        code.setText("OLD20");
        click(activity, R.id.apply_discount_coupon_button);
        TextView message = activity.findViewById(R.id.promo_code_message);
        assertEquals("Code expired", message.getText().toString());
        assertEquals(activity.getColor(R.color.red), message.getCurrentTextColor());
        assertEquals("₹250.50", text(activity, R.id.total_payable_amount_text));

        // For the accepted code, the server's total 225.45 (250.50 less the 25.05 discount) is
        // shown less the 10.0 credits, giving 215.45; total_amount_text keeps the undiscounted
        // 250.50. Only the re-registered credits reply has monetaryValue, so the remarks line
        // proves credits are fetched again after redeeming.
        server.on("POST promocodes/SAVE10/redeem", 200, "{'valid':true,'_id':'pc1','total':225.45,'discount':25.05}")
                .on("GET transactions/credits/applicable/get", 200, "{'creditsApplicable':20,'creditsValue':10.0,'monetaryValue':'0.5'}");
        // The space is stripped before the code goes into the request path, which is why the reply
        // is registered under SAVE10.
        code.setText("SAVE 10");
        click(activity, R.id.apply_discount_coupon_button);
        assertEquals("250.5", server.made("POST promocodes/SAVE10/redeem").get(0).params.get("amount"));
        assertEquals(activity.getString(R.string.promocode_success_msg), message.getText().toString());
        assertEquals(activity.getColor(R.color.galridex_green), message.getCurrentTextColor());
        assertEquals("₹250.50", text(activity, R.id.total_amount_text));
        assertEquals("₹25.05", text(activity, R.id.offer_amount_text));
        assertEquals("₹215.45", text(activity, R.id.total_payable_amount_text));
        assertEquals("1 credit = ₹0.5", text(activity, R.id.credits_remarks));
    }

    /**
     * One profile field marked isPartOfCheckout, which the billing page renders as an input tagged
     * with its key, city.
     */
    private static final String CITY = ",'userProfileFields':[{'key':'city','displayName':'City','isPartOfCheckout':true,'type':'text'}]";

    /**
     * Fills the city field and picks a state by spinner position, then presses next.
     */
    private static void next(Activity a, String city, int state) {
        ((EditText) a.findViewById(R.id.inner_container).findViewWithTag("city")).setText(city);
        ((Spinner) a.findViewById(R.id.state_spinner)).setSelection(state);
        click(a, R.id.next_button);
    }

    @Test
    public void billingNextRefusesIncompleteDetails() throws Exception {
        BillingDetailsActivity activity = billing(CITY);
        ViewFlipper flipper = activity.findViewById(R.id.view_flipper);
        // Position 0 of the state spinner is the prompt entry, so selecting it counts as no state
        // chosen.
        assertEquals("*Select State", ((Spinner) activity.findViewById(R.id.state_spinner)).getSelectedItem());
        EditText name = activity.findViewById(R.id.first_name), email = activity.findViewById(R.id.billing_email);

        // Each case below repairs the previous one and leaves exactly one field invalid: name,
        // then email, then city, then state. All of them keep the flipper on its first child.
        name.setText("");
        next(activity, "Pune", 21);
        assertEquals(0, flipper.getDisplayedChild());
        name.setText("Asha K");
        email.setText("asha@");
        next(activity, "Pune", 21);
        assertEquals(activity.getString(R.string.valid_email_id_alert),
                String.valueOf(((TextInputLayout) activity.findViewById(R.id.input_layout_billing_email)).getError()));
        email.setText("asha@example.com");
        next(activity, "", 21);
        // The missing-field alert names the field by its display name with a leading space, "
        // City".
        assertEquals(activity.getString(R.string.please_enter_post_parameter, " City"), alert());
        next(activity, "Pune", 0);
        assertEquals(activity.getString(R.string.valid_state_alert), alert());
        assertEquals(0, flipper.getDisplayedChild());

        // Position 21 is the entry the app saves as Maharashtra. A successful next moves to the
        // second page and writes gstState and city into the stored user.
        next(activity, "Pune", 21);
        assertEquals(1, flipper.getDisplayedChild());
        JSONObject saved = new JSONObject(SessionUtility.getInstance(activity).getUser());
        assertEquals("Maharashtra", saved.getString("gstState"));
        assertEquals("Pune", saved.getString("city"));
    }

    /**
     * Paying from the second page must post the profile before the pre-transaction; the order is
     * checked by position in the server's request log.
     */
    @Test
    public void billingPayPostsProfileThenPreTransactionAndOpensGateway() throws Exception {
        server.on("POST users/u1/profile", 200, "{}").on("POST pretransactions", 200, "{}");
        BillingDetailsActivity activity = billing(CITY);
        next(activity, "Pune", 21);
        click(activity, R.id.payment_button);

        int profile = server.requests.indexOf(server.made("POST users/u1/profile").get(0));
        assertTrue(profile >= 0 && profile < server.requests.indexOf(server.made("POST pretransactions").get(0)));
        JSONObject txn = pretransaction();
        assertEquals("Maharashtra", txn.getString("placeOfSupply"));
        // Both cart books become transaction items, and the product info shows the first title
        // followed by the count of the rest.
        assertEquals(2, txn.getJSONArray("items").length());
        Intent gateway = shadowOf(activity).getNextStartedActivity();
        assertEquals(PaytmActivity.class.getName(), gateway.getComponent().getClassName());
        assertEquals(txn.getString("ORDERID"), gateway.getStringExtra("ORDER_ID"));
        assertEquals(250.5, gateway.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0), 0);
        assertEquals("Algebra + 1", gateway.getStringExtra("PRODUCT_INFO"));
    }

    /**
     * Credits worth 300.0 exceed the 250.50 cart, so nothing is left to pay. No gateway opens, and
     * PostPaymentActivity is started directly with success and an amount of 0.
     */
    @Test
    public void billingNothingLeftToPayOpensPostPayment() {
        server.on("POST users/u1/profile", 200, "{}").on("POST pretransactions", 200, "{}")
                .on("GET transactions/credits/applicable/get", 200, "{'creditsApplicable':600,'creditsValue':300.0}");
        BillingDetailsActivity activity = billing(CITY);
        next(activity, "Pune", 21);
        click(activity, R.id.payment_button);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostPaymentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("success", next.getStringExtra("RESPONSE"));
        assertEquals(0.0, next.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", -1), 0);
        assertTrue(activity.isFinishing());
    }
}
