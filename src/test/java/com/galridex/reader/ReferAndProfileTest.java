/*
 * Tests the Refer & Earn and Profile tabs of HomeScreenActivity, which each test opens through the
 * GO_TO_TAB extra after storing a session. The organisation JSON decides what shows.
 * referEarnSettings drives the terms HTML and the reward sentence in the share text, and
 * creditsAlias names the currency. walletSupport makes the profile fetch a balance from the
 * server, and without it the wallet row is hidden.
 */
package com.galridex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.PurchaseHistoryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ReferAndProfileTest {

    /**
     * The email carries the organisation id as a prefix ("o1_"), and the phone is empty.
     */
    private static final String USER = "{\"_id\":\"u1\",\"fname\":\"Asha\",\"phone\":\"\",\"email\":\"o1_asha@example.com\",\"referCode\":\"ASHA42\"}";
    /**
     * Rewards: signup 10 to the referrer and 20 to the referee, first transaction 0 and 30. The
     * share text quotes the referee amounts 20 and 30.
     */
    private static final String REFER = "\"referEarnSettings\":{\"maxReferralCount\":5,"
            + "\"newSignup\":{\"referrer\":10,\"referee\":20},\"firstTransaction\":{\"referrer\":0,\"referee\":30}}";

    /**
     * The session must be stored before this call, since the activity reads it during setup.
     */
    private HomeScreenActivity open(String tab) {
        return Robolectric.buildActivity(HomeScreenActivity.class, new Intent().putExtra("GO_TO_TAB", tab)).setup().get();
    }

    @Test
    public void referAndEarnShowsCodeTermsAndSharesReward() {
        TestSession.store(USER, "{\"_id\":\"o1\",\"creditsAlias\":\"Coins\"," + REFER + "}");
        HomeScreenActivity home = open("Refer & Earn");
        assertEquals("ASHA42", ((TextView) home.findViewById(R.id.refral_code)).getText().toString());
        ShadowWebView web = shadowOf((WebView) home.findViewById(R.id.webview));
        String terms = web.getLastLoadDataWithBaseURL().data;
        // The first-transaction check looks only for the friend's 30; the referrer's share there
        // is 0.
        assertTrue(terms.contains("MAXIMUM 5</b> friends"));
        assertTrue(terms.contains("You get <b>10</b> Coins.Your friend gets <b>20</b> Coins.</li>"));
        assertTrue(terms.contains("Your friend gets <b>30</b> Coins."));

        // This button starts an ACTION_SEND share rather than a menu.
        home.findViewById(R.id.more_options_button).performClick();
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Hi! Use my refer code ASHA42 to download Galridex Reader app. You will get 20 Coins on sign-up and "
                        + "30 Coins on first successful purchase. App download link - "
                        + "https://play.google.com/store/apps/details?id=com.galridex.learn.reader",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void referAndEarnWithoutSettingsStillSharesTheLink() {
        TestSession.store(USER, "{\"_id\":\"o1\"}");
        HomeScreenActivity home = open("Refer & Earn");
        // Without settings no terms page is loaded, and the share text drops the reward sentence
        // but keeps the download link.
        assertNull(shadowOf((WebView) home.findViewById(R.id.webview)).getLastLoadDataWithBaseURL());
        home.findViewById(R.id.more_options_button).performClick();
        assertTrue(shadowOf(home).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("Galridex Reader app. App download link - https://play.google.com/store/apps/details?id=com.galridex.learn.reader"));
    }

    @Test
    public void profileShowsUserAndWalletBalanceFromServer() throws Exception {
        try (TestServer server = new TestServer()) {
            // The balance shown comes from the transaction's balance field (85), not its amount;
            // the request asks for limit 1 and skip 0.
            server.on("GET users/wallet/transactions/get", 200, "{\"data\":[{\"amount\":-5,\"balance\":85}]}");
            TestSession.store(USER, "{\"_id\":\"o1\",\"walletSupport\":true,\"creditsAlias\":\"Coins\"}");
            HomeScreenActivity home = open("Profile");
            assertEquals("Asha", ((TextView) home.findViewById(R.id.my_profile_name)).getText().toString());
            // The email is shown without the "o1_" prefix, and an empty phone hides its view.
            assertEquals("asha@example.com", ((TextView) home.findViewById(R.id.my_profile_email)).getText().toString());
            assertEquals(View.GONE, home.findViewById(R.id.my_profile_phone).getVisibility());
            assertEquals("Version 1.0", ((TextView) home.findViewById(R.id.version_label)).getText().toString());

            TextView balance = home.findViewById(R.id.my_wallet_balance);
            // The balance arrives asynchronously: the loop polls up to 500 × 20 ms, about 10
            // seconds, idling the looper each time until the view becomes visible.
            for (int i = 0; i < 500 && balance.getVisibility() != View.VISIBLE; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("85 Coins", balance.getText().toString());
            TestServer.Request request = server.made("GET users/wallet/transactions/get").get(0);
            assertEquals("1", request.params.get("limit"));
            assertEquals("0", request.params.get("skip"));
        }
    }

    @Test
    public void profileWithoutWalletHidesItAndLinksOpenScreens() {
        TestSession.store(USER, "{\"_id\":\"o1\"}");
        HomeScreenActivity home = open("Profile");
        // Without walletSupport the wallet row and its separator are both GONE.
        assertEquals(View.GONE, home.findViewById(R.id.my_wallet_view).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.wallet_seperator).getVisibility());
        // The purchase history row opens PurchaseHistoryActivity.
        home.findViewById(R.id.purchase_history_view).performClick();
        assertEquals(PurchaseHistoryActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
