/*
 * Shows the signed-in user's referral code, builds a share message around it, and renders the
 * referral terms as HTML in a WebView. onCreateView inflates the layout and stores the code label,
 * WebView and share button in fields, and onActivityCreated then fills them, so it relies on those
 * fields already being set. The share text and the terms both read the referEarnSettings object
 * from the session's org response and name credits with the org's credits alias. A JSONException
 * in the share path only drops the reward sentence, but in the terms path it leaves the WebView
 * unloaded.
 */
package com.galridex.reader.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galridex.learn.reader.R;
import com.galridex.reader.utility.SessionUtility;

import org.json.JSONException;
import org.json.JSONObject;

public class OffersFragment extends Fragment{


    private WebView mWebView;

    private TextView mReferralCodeTextView;

    private Button mShareButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.refer_n_earn_fragment, container,false);


        mReferralCodeTextView = v.findViewById(R.id.refral_code);

        mWebView = v.findViewById(R.id.webview);
        // The terms HTML loaded below is also passed as UTF-8, so both settings agree on the
        // encoding.
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");

        mShareButton = v.findViewById(R.id.more_options_button);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        getActivity().setTitle("Refer & Earn");

        final SessionUtility session = SessionUtility.getInstance(getActivity());

        // The share text reads the code back from this label, so whatever is shown here is what
        // gets shared.
        mReferralCodeTextView.setText(session.getUserInfoByStringKey("referCode"));


        // This is read once and captured by the click listener, so every tap uses the alias as it
        // was when the activity was created.
        final String  orgCreditsAlias = session.getOrgCreditsAlias();

        // Each tap rebuilds the whole message from scratch: a greeting with the code and app name,
        // at most one referee reward sentence, and then the store link.
        mShareButton.setOnClickListener((View v) -> {

                StringBuilder builder = new StringBuilder();
                builder.append("Hi! Use my refer code ");
                builder.append(mReferralCodeTextView.getText());
                builder.append(" to download ");
                builder.append(getString(R.string.app_name));
                builder.append(" app. ");


                try {

                    // The settings are read again on each tap, and a missing referEarnSettings key
                    // throws, which skips straight to the link.
                    JSONObject referEarnJSONObj = session.getOrgResponseJson().getJSONObject("referEarnSettings");

                    // The two-reward sentence needs both referee amounts above zero; otherwise the
                    // single-reward branches below name whichever amount is above zero. For example,
                    // signup 50 and purchase 0 gives the sign-up sentence.
                    if(referEarnJSONObj.has("newSignup") && referEarnJSONObj.has("firstTransaction")
                            && referEarnJSONObj.getJSONObject("newSignup").getInt("referee") > 0
                            && referEarnJSONObj.getJSONObject("firstTransaction").getInt("referee") > 0) {
                        JSONObject newSignupObj = referEarnJSONObj.getJSONObject("newSignup");
                        JSONObject firstTransactionObj = referEarnJSONObj.getJSONObject("firstTransaction");

                        if(newSignupObj.getInt("referee") > 0 && firstTransactionObj.getInt("referee") > 0) {
                            builder.append("You will get ");
                            // For example, with signup 50, purchase 100 and alias Coins, this
                            // reads "You will get 50 Coins on sign-up and 100 Coins on first
                            // successful purchase."
                            builder.append(newSignupObj.getInt("referee"));
                            builder.append(" ");
                            builder.append(orgCreditsAlias);
                            builder.append(" on sign-up and ");
                            builder.append(firstTransactionObj.getInt("referee"));
                            builder.append(" ");
                            builder.append(orgCreditsAlias);
                            builder.append(" on first successful purchase. ");

                        }
                    } else if(referEarnJSONObj.has("newSignup") && referEarnJSONObj.getJSONObject("newSignup").getInt("referee") > 0) {
                        JSONObject newSignupObj = referEarnJSONObj.getJSONObject("newSignup");

                        if(newSignupObj.getInt("referee") > 0) {
                            builder.append("You will get ");
                            builder.append(newSignupObj.getInt("referee"));
                            builder.append(" ");
                            builder.append(orgCreditsAlias);
                            builder.append(" on sign-up. ");
                        }

                    } else if(referEarnJSONObj.has("firstTransaction")) {
                        JSONObject firstTransactionObj = referEarnJSONObj.getJSONObject("firstTransaction");

                        if(firstTransactionObj.getInt("referee") > 0) {
                            builder.append("You will get ");
                            builder.append(firstTransactionObj.getInt("referee"));
                            builder.append(" ");
                            builder.append(orgCreditsAlias);
                            builder.append(" on first successful purchase. ");
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The link is built from the packageName string resource and is appended even when
                // the reward JSON failed to parse.
                String playStoreLink = "https://play.google.com/store/apps/details?id=" +
                        getResources().getString(R.string.packageName);
                builder.append("App download link - " + playStoreLink);

                // An implicit ACTION_SEND of type text/plain lets the system offer any app that
                // accepts shared text.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);

                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        builder.toString());
                sendIntent.setType("text/plain");
                getActivity().startActivity(sendIntent);
            });

        try {
            JSONObject referEarnJSONObj = session.getOrgResponseJson().getJSONObject("referEarnSettings");

            StringBuilder builder = new StringBuilder();
            // maxReferralCount is read with getInt, so if it is absent the whole block throws and
            // nothing is loaded.
            builder
                    .append("<html><body><p><b class=>Terms &amp; Conditions</b></p>"
                    + "<ul >"
                    + "<li style=\"margin-top: 15px;\">You can refer <b>MAXIMUM " + referEarnJSONObj.getInt("maxReferralCount") + "</b> friends.</li>"
                    + "<li style=\"margin-top: 15px;\">Each friend has to signup from a unique device/browser.</li>"
            );


            // optInt turns a missing or non-numeric amount into 0, so the sign-up item opens only
            // when at least one amount is above zero. For example, referrer 20 and referee 0 with
            // alias Coins gives "Once your friend sign-up:You get 20 Coins."
            if(referEarnJSONObj.has("newSignup")) {

                JSONObject newSignupObj = referEarnJSONObj.getJSONObject("newSignup");

                if(newSignupObj.optInt("referrer", 0) > 0 || newSignupObj.optInt("referee", 0) > 0) {
                    builder.append("<li style=\"margin-top: 15px;\"><b>Once your friend sign-up:</b>");
                }

                if(newSignupObj.optInt("referrer", 0) > 0) {
                    builder.append("You get <b>");
                    builder.append(newSignupObj.getInt("referrer"));
                    builder.append("</b> ");
                    builder.append(orgCreditsAlias);
                    builder.append(".");
                }

                if(newSignupObj.optInt("referee", 0) > 0) {
                    builder.append("Your friend gets <b>");
                    builder.append(newSignupObj.getInt("referee"));
                    builder.append("</b> ");
                    builder.append(orgCreditsAlias);
                    builder.append(".</li>");
                }


            }

            // This follows the same pattern as the sign-up item, but for the friend's first
            // transaction.
            if(referEarnJSONObj.has("firstTransaction")) {
                JSONObject firstTransactionObj = referEarnJSONObj.getJSONObject("firstTransaction");

                if(firstTransactionObj.optInt("referrer", 0) > 0 || firstTransactionObj.optInt("referee", 0) > 0) {
                    builder.append("<li style=\"margin-top: 15px;\"><b>Once your friend makes first transaction:</b>");
                }

                if(firstTransactionObj.optInt("referrer", 0) > 0) {
                    builder.append("You get <b>");
                    builder.append(firstTransactionObj.getInt("referrer"));
                    builder.append("</b> ");
                    builder.append(orgCreditsAlias);
                    builder.append(".");
                }

                if(firstTransactionObj.optInt("referee", 0) > 0) {
                    builder.append("Your friend gets <b>");
                    builder.append(firstTransactionObj.getInt("referee"));
                    builder.append("</b> ");
                    builder.append(orgCreditsAlias);
                    builder.append(".</li>");
                }
            }

            // The base URL gives relative references in the HTML an origin to resolve against, and
            // a null history URL leaves the history entry at its default.
            mWebView.loadDataWithBaseURL("https://learn.platform.example/readerapi/", builder.toString(), "text/html", "UTF-8", null);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

}
