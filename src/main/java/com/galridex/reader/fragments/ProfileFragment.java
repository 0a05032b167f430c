/*
 * Shows the signed-in user's name, phone, email and avatar, plus the wallet balance for
 * wallet-enabled sessions, and opens a separate screen for each row. onCreateView reads the fields
 * from the session, loads the avatar through Glide, wires the click handlers and starts the
 * balance fetch. onResume rereads the three text fields so that changes made elsewhere appear on
 * return. LoadTransactionsTask fetches one wallet transaction in the background and passes its
 * balance to the UI thread through the mCredits field. The session field is set only in
 * onCreateView, so onResume and the task's onPostExecute depend on the view having been created
 * first.
 */
package com.galridex.reader.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.ChangePasswordActivity;
import com.galridex.reader.activity.MyWishListActivity;
import com.galridex.reader.activity.PurchaseHistoryActivity;
import com.galridex.reader.activity.RedeemCouponActivity;
import com.galridex.reader.activity.WalletTransactionsActivity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment {


    private ImageView mProfileImage;

    private TextView mProfileName;
    private TextView mProfilePhone;
    private TextView mProfileEmail;
    private TextView mWalletBalanceTextView;

    public ProgressDialog progressDialog;
    private SessionUtility session;

    /**
     * doInBackground writes this on a worker thread, and onPostExecute reads it on the UI thread
     * after that write has finished.
     */
    private long mCredits = 0;

    public static final String TAG = "ProfileActivity";

    /**
     * The task is kept here so that a fetch still running can be cancelled before a new one
     * starts.
     */
    private LoadTransactionsTask mLoadTransactionsTask;

    /**
     * This supplies the logged-in user id that goes into the avatar URL.
     */
    ApplicationLevel mApp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.profile_fragment, container, false);

        mApp = ApplicationLevel.getInstance();

        mProfileImage = v.findViewById(R.id.my_profile_pic);
        mProfileName = v.findViewById(R.id.my_profile_name);
        mProfileEmail = v.findViewById(R.id.my_profile_email);
        mProfilePhone = v.findViewById(R.id.my_profile_phone);
        mWalletBalanceTextView = v.findViewById(R.id.my_wallet_balance);

        LinearLayout walletView = v.findViewById(R.id.my_wallet_view);
        LinearLayout changePasswordView = v.findViewById(R.id.profile_change_password_view);
        LinearLayout redeemCouponView = v.findViewById(R.id.redeem_coupon_view);
        LinearLayout purchaseHistoryView = v.findViewById(R.id.purchase_history_view);
        LinearLayout wishlistContainer = v.findViewById(R.id.wishlist_container);

        TextView textView = v.findViewById(R.id.version_label);
        // getString and Utility.getAppVersion both need an attached activity, so the label is
        // filled only while one exists.
        if(getActivity() != null) {
            textView.setText(getString(R.string.version_label, Utility.getAppVersion(getActivity())));
        }

        session = SessionUtility.getInstance(getActivity());



        // Empty values hide the field here; onResume shows it again once it holds a value.
        if(session.getUserInfoByStringKey("fname").length() > 0){
            mProfileName.setText(session.getUserInfoByStringKey("fname"));
        }else{
            mProfileName.setVisibility(View.GONE);
        }
        if(session.getUserInfoByStringKey("phone").length() > 0){
            mProfilePhone.setText(session.getUserInfoByStringKey("phone"));
        }else{
            mProfilePhone.setVisibility(View.GONE);
        }
        if(session.getUseremailWithoutAlias().length() > 0){
            mProfileEmail.setText(session.getUseremailWithoutAlias());
        }else{
            mProfileEmail.setVisibility(View.GONE);
        }

        // The picture version goes into the v query value, so a new version changes the URL and
        // Glide does not reuse the cached image. For example, user 42 with version 3 ends in
        // "/profile/42/thumb?&v=3".
        String url = "https://learn.platform.example/readerapi/profile/" + mApp.getLoggedInUserId() + "/thumb?&v="+session.getUserInfoByStringKey("profilePicVersion");

        if(getActivity() != null) {
            // The image is cropped to a circle and faded in, and the avatar drawable is used if
            // the load fails.
            GlideApp.with(getActivity()).load(url).apply(RequestOptions.circleCropTransform())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .error(R.drawable.avatar)
                    .into(mProfileImage);
        }

        redeemCouponView.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), RedeemCouponActivity.class);
            startActivity(intent);
        });

        walletView.setOnClickListener( (View view) -> {
                Intent intent = new Intent(getActivity(), WalletTransactionsActivity.class);
                getActivity().startActivity(intent);
        });

        changePasswordView.setOnClickListener( (View view) -> {
            Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
            getActivity().startActivity(intent);
        });

        purchaseHistoryView.setOnClickListener((View view) -> {
            Intent intent = new Intent(getActivity(), PurchaseHistoryActivity.class);
            getActivity().startActivity(intent);
        });

        wishlistContainer.setOnClickListener( (View view) -> {
            Intent intent = new Intent(getActivity(), MyWishListActivity.class);
            getActivity().startActivity(intent);
        });

        // ProfileZoomFragment replaces whatever is in content_frame without adding to the back
        // stack, and then the activity title is changed.
        mProfileImage.setOnClickListener( (View view) -> {
            ProfileZoomFragment frag = new ProfileZoomFragment();
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, frag);
            transaction.commit();
            getActivity().setTitle("Edit Profile");
        });

        // Only wallet-enabled sessions fetch a balance; for all others, the wallet row and its
        // separator are hidden.
        if(session.isWallet()) {
            // Cancelling the earlier task means only the newest fetch can update the label,
            // because a cancelled AsyncTask gets onCancelled instead of onPostExecute.
            if (mLoadTransactionsTask != null) {
                mLoadTransactionsTask.cancel(true);
            }

            mLoadTransactionsTask = new LoadTransactionsTask();
            // The thread-pool executor lets this fetch run alongside other AsyncTasks instead of
            // waiting in the default serial queue.
            mLoadTransactionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            walletView.setVisibility(View.GONE);
            v.findViewById(R.id.wallet_seperator).setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        mProfileName.setText(session.getUserInfoByStringKey("fname"));
        mProfilePhone.setText(session.getUserInfoByStringKey("phone"));
        mProfileEmail.setText(session.getUseremailWithoutAlias());
        // TextView.length() counts the text just set, so visibility follows the current session
        // value rather than the state chosen in onCreateView.
        mProfileName.setVisibility(mProfileName.length() > 0 ? View.VISIBLE : View.GONE);
        mProfilePhone.setVisibility(mProfilePhone.length() > 0 ? View.VISIBLE : View.GONE);
        mProfileEmail.setVisibility(mProfileEmail.length() > 0 ? View.VISIBLE : View.GONE);
    }

    public class LoadTransactionsTask extends AsyncTask<Void, String, String> {


        @Override
        protected String doInBackground(Void... params) {

            // The response starts as an empty reply with Utility.NULL_STATUS_CODE, so a request
            // that throws still leaves a non-null response, and that response fails the 200 check.
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

            Map<String, String> queryParams = new HashMap<>();

            // limit 1 and skip 0 ask for a single transaction from the start of the list, and that
            // transaction's balance is what gets shown.
            queryParams.put("limit", "1");
            queryParams.put("skip", "0");

            try {
                response = ApiClient.doGetRequest("users/wallet/transactions/get", queryParams);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // For example, a reply of {"data":[{"balance":120}]} sets mCredits to 120 and returns
            // "true", while an entry without a balance field sets it to 0.
            if(response.getStatusCode() == 200) {
                try {
                    // An empty data array (no transaction yet) leaves mCredits unchanged.
                    JSONObject jsonObject = new JSONObject(response.getResponse()).getJSONArray("data").optJSONObject(0);
                    if (jsonObject != null) mCredits = jsonObject.optLong("balance", 0);
                    return "true";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // A failed fetch or a malformed reply leaves the label as it was (hidden at first), so
            // no made-up balance is shown.
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The task can finish after the fragment has left its activity, and getString would
            // throw at that point.
            if(getActivity() == null) {
                return;
            }

            if(result.equals("true")) {
                // my_credits_label is formatted with the balance and the org credits alias, for
                // example 120 and the alias.
                mWalletBalanceTextView.setText(getString(R.string.my_credits_label, mCredits, session.getOrgCreditsAlias()));
                mWalletBalanceTextView.setVisibility(View.VISIBLE);
            }
        }
    }

}
