/*
 * Plays one YouTube or Vimeo video in a WebView. It builds an HTML page around a Plyr-wrapped
 * iframe, injects bundled CSS and script, and lets that script call back through a JavaScript
 * bridge to drive the progress overlay, logo, back arrow and orientation. While the activity is
 * resumed, a 15-second timer reports watch time: as course progress and time updates, stored in
 * preferences when offline, or as a standalone video session. A second timer briefly shows a
 * watermark with the user's phone and email at a random spot. For courses with a viewing budget,
 * onResume loads the remaining time, each tick lowers or refreshes it, and onTimeExpired deletes
 * the downloaded course and returns to the course list.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.fragments.MyCoursesFragment;
import com.galridex.reader.fragments.StoreCourseDescriptionFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Runs in course mode when the launching intent carries COURSE_ID, and in standalone video mode
 * otherwise; isCourse records which, and the timers, layout and tabs all branch on it.
 */
public class YouTubePlayerActivity extends AppCompatActivity {

    /**
     * Extra keys read only when present; in course mode ITEM_ID then overwrites the item id taken
     * from these.
     */
    public static final String VIDEO_ID = "video_id";
    public static final String VIDEO_TYPE = "video_type";
    public static final String VIDEO_TITLE = "video_title";
    private FrameLayout mPlayerContainer;
    private TextView waterMarkTextView;
    private boolean isCourse = false;
    private boolean isCourseOffline = false;
    /**
     * mItemId is the id reported to the server on each tick; mCourseId stays empty outside course
     * mode.
     */
    private String mItemId = "", mItemType = "", mItemTitle = "", mCourseId = "";
    private String mCourseType;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private VideoItemViewPagerAdapter mPagerAdapter;
    private String mVideoDescription = "";
    /**
     * Provider video id placed in the iframe URL; it is read only from the course extras and
     * otherwise stays empty.
     */
    private String mVideoId = "";
    private SessionUtility mPrefs;
    Timer timer;
    Timer waterMarkTimer;
    TimerTask timerTask;
    TimerTask waterMarkTimerTask;
    /**
     * Request body shared by every tick; each tick overwrites its id and time keys before posting,
     * so only the current mode's keys are ever present.
     */
    Map<String, String> inputMap = new HashMap<>();
    /**
     * Set on the first online course tick, so the completed request is sent at most once per
     * activity instance; onBackPressed uses it to flag the table of contents for refresh.
     */
    private boolean isCompleteCalled = false;
    private ImageView mBackArrow;
    private boolean allowWaterMark = true;
    private boolean isSample = false;
    private boolean allowDiscussions = true;
    private boolean isVimeo = false;
    /**
     * True only while a remaining-time value was found for this course in onResume; cleared in
     * onPause and when onTimeExpired cannot update the offline list.
     */
    private boolean viewingHourFlag=false;
    /**
     * Null when the course has no viewing budget; the tick code unboxes it only while
     * viewingHourFlag is set.
     */
    private Integer timeRemaining;
    private boolean isCompleted = false;
    /**
     * Guards startTimer so a second call without a stop in between does not schedule a second pair
     * of timers.
     */
    private boolean isTimerRunning = false;
    private WebView mWebView;
    /**
     * Set when there are no tabs to show; exitFullScreen then keeps the screen in landscape.
     */
    private boolean lockInLandScape = false;

    private Handler mHandler;
    private LinearLayout mProgressContainer;
    private ImageView mLogo;
    /**
     * Set on the first play click and never cleared, so the loading overlay and logo appear only
     * once per activity instance.
     */
    private boolean mFirstTimeShowProgressFlag = false;

    /**
     * Creates fresh timers on each start after a stop, so a pause and resume in standalone mode
     * also creates a new analytics session.
     */
    public void startTimer() {
        // set a new Timer
        if (isTimerRunning) return;
        if (!isCourse && !mItemId.isEmpty()) {
            createVideoAnalyticsSessionInBackground();
        }
        isTimerRunning = true;
        timer = new Timer();
        initializeTimerTask();
        // The 15-second delay and period match the "time" value of 15 posted or stored per tick;
        // changing one without the other skews recorded watch time.
        timer.schedule(timerTask, 15 * 1000L, 15 * 1000L);
        // The watermark timer exists only when watermarks are allowed. stopTimerTask null-checks
        // waterMarkTimer for this reason.
        if (allowWaterMark) {
            waterMarkTimer = new Timer();
            initializeWaterMarkTimerTask();
            waterMarkTimer.schedule(waterMarkTimerTask, 15 * 1000L, 15 * 1000L);
        }
    }

    /**
     * Cancels and drops both timers so the next startTimer builds new ones, since a cancelled
     * java.util.Timer cannot be scheduled again; calling it twice only clears the flag again.
     */
    public void stopTimerTask() {

        isTimerRunning = false;

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (waterMarkTimer != null) {
            waterMarkTimer.cancel();
            waterMarkTimer = null;
        }
    }

    /**
     * The task runs on the Timer's own thread, so it moves to the UI thread because showWaterMark
     * changes views.
     */
    private void initializeWaterMarkTimerTask() {

        waterMarkTimerTask = new TimerTask() {
            public void run() {
                YouTubePlayerActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        showWaterMark();
                    }
                });

            }
        };
    }


    /**
     * Each tick starts a separate thread for its network work, so a slow request does not hold up
     * the Timer thread or the following ticks.
     */
    public void initializeTimerTask() {
        timerTask = new TimerTask() {
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Sample items report no progress, time or completion.
                        if (isSample) return;
                        if (isCourse) {
                            inputMap.put("itemId", mItemId);
                            inputMap.put("time", "15");
                            // Offline, progress and session time are stored locally and the budget
                            // is counted down here; for example 40 becomes 25, then 10, then -5 on
                            // the third tick, which triggers onTimeExpired.
                            if (!Utility.isInternetConnected(YouTubePlayerActivity.this)) {
                                mPrefs.updateCourseProgress(mCourseId, mItemId, 15);
                                if (!isSample)
                                    mPrefs.updateCourseAnalyticsSessionTime(mCourseId, 15);
                                if(viewingHourFlag) {
                                    timeRemaining -= 15;
                                    if(timeRemaining <= 0) {
                                        // take user back to course listing
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                onTimeExpired();
                                            }
                                        });
                                    }
                                }
                            } else {
                                try {
                                    // Skipped when the intent said the item was already completed;
                                    // the flag is set before the request, so a failed request is
                                    // not retried.
                                    if (!isCompleted && !isCompleteCalled) {
                                        isCompleteCalled = true;
                                        ApiClient.doPostRequest("/courses/" + mCourseId + "/" + "videos/" + mItemId + "/" + "completed", new HashMap<>());
                                    }
                                        inputMap.put("itemId", mItemId);
                                        inputMap.put("time", "15");
                                        // The server's reply to the time update may carry the
                                        // authoritative remaining time for the course.
                                        ServiceResponse response = ApiClient.doPostRequest("/courses/" + mCourseId + "/time/update", inputMap);
                                        if(viewingHourFlag) {
                                            if ((response.getStatusCode() == 200) && (response.getResponse().contains("timeRemaining"))) {
                                                // The server value replaces the local count outright
                                                // instead of being subtracted from it.
                                                timeRemaining = new JSONObject(response.getResponse()).getInt("timeRemaining");
                                                // once the reported time is spent, update prefs and offline course list as well for this course
                                                if (timeRemaining <= 0) runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        onTimeExpired();
                                                    }
                                                });

                                            }
                                            else {
                                                // On a non-200 reply or one without timeRemaining,
                                                // the budget falls back to a local 15-unit decrement
                                                // with no expiry check on this path.
                                                timeRemaining -= 15;
                                            }


                                    }
                                } catch (Exception e) {
                                    // Any failure, network or JSON, is only logged; that tick's 15
                                    // units are neither sent nor stored locally.
                                    e.printStackTrace();
                                }

                            }
                        } else if (!mItemId.isEmpty()) {
                            // Standalone mode reports time against the session that
                            // createVideoAnalyticsSessionInBackground opened in startTimer.
                            inputMap.put("videoId", mItemId);
                            inputMap.put("time", "15");
                            try {
                                ApiClient.doPostRequest("users/videoSession/time/update", inputMap);
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }).start();
            }
        };
    }

    /**
     * Reads the intent, prepares the watermark text, configures the WebView, builds the player
     * page and picks the tabbed or landscape-only layout; the timers are started later in
     * onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Keeps the screen awake during playback, and FLAG_SECURE keeps the window out of
        // screenshots and non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_ytplayer);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(this.getResources().getColor(R.color.black));
        }
        mPrefs = SessionUtility.getInstance(this);
        mHandler = new Handler();
        Intent intent = this.getIntent();
        if (intent.hasExtra(VIDEO_ID)) {
            mItemId = intent.getStringExtra(VIDEO_ID);
            mItemType = intent.getStringExtra(VIDEO_TYPE);
            mItemTitle = intent.getStringExtra(VIDEO_TITLE);
        }

        // Course mode takes its ids from different keys; ITEM_ID replaces any id read from the
        // standalone extras above.
        if (intent.hasExtra("COURSE_ID")) {
            isCourse = true;
            isCourseOffline = intent.getBooleanExtra("IS_DOWNLOADED", false);
            mItemId = intent.getStringExtra("ITEM_ID");
            mCourseId = intent.getStringExtra("COURSE_ID");
            mCourseType = intent.getStringExtra("COURSE_TYPE");
            mVideoDescription = intent.getStringExtra("ITEM_DESCRIPTION");
            allowWaterMark = intent.getBooleanExtra("ALLOW_WATER_MARK", true);
            isCompleted = intent.getBooleanExtra("IS_COMPLETED", false);
            isSample = intent.getBooleanExtra("IS_SAMPLE", false);
            mVideoId = intent.getStringExtra("VIDEO_ID");
            isVimeo = intent.getBooleanExtra("IS_VIMEO", false);
            if (intent.hasExtra("ALLOW_DISCUSSION")) {
                allowDiscussions = intent.getBooleanExtra("ALLOW_DISCUSSION", true);
            }

        }
        mPlayerContainer = findViewById(R.id.player_container);
        waterMarkTextView = findViewById(R.id.debug_text_view);
        mLogo = findViewById(R.id.brand_logo_text);
        mViewPager = findViewById(R.id.video_item_viewpager);
        mTabLayout = findViewById(R.id.tabs);
        mWebView = findViewById(R.id.secondary_webview);
        mProgressContainer = findViewById(R.id.progress_container);
        mBackArrow = findViewById(R.id.back_arrow);
        mBackArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // watermark text
        if(!isSample) {
            // With a phone number the watermark shows phone and email on two lines through an HTML
            // break; without one it shows the email alone.
            String phone = mPrefs.getUserInfoByStringKey("phone");
            if (phone.isEmpty()) {
                waterMarkTextView.setText(mPrefs.getUseremailWithoutAlias());
            } else {
                String waterMarkHtml = "<p>" + phone + "<br>" + mPrefs.getUseremailWithoutAlias() + "</p>";
                waterMarkTextView.setText(Html.fromHtml(waterMarkHtml));
            }
        }
        WebSettings settings = mWebView.getSettings();
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        //for enabling scripting in webview
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // Lets the injected script start playback without a user tap on the page.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        // The player runs inside an iframe from another domain than the page, so third-party
        // cookies are accepted for this WebView.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(mWebView, true);
        }

        // Only onDoubleTap returns true, so the touch listener consumes double taps and the
        // WebView never sees them; every other event returns false and passes through.
        final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {

                return true;
            }
        });

        // The bridge name must match the object the bundled script calls; its methods run off the
        // UI thread, which is why they change views through mHandler.
        mWebView.addJavascriptInterface(new VideoPlayerJSInterFace(), "VideoPlayerJSInterFace");
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                return gestureDetector.onTouchEvent(motionEvent);
            }
        });

        // If reading either resource fails, the empty catch leaves both null and string
        // concatenation puts the text "null" in their place.
        String css = null, js = null;

        try {
            InputStream in = getResources().openRawResource(R.raw.ayp_js);
            byte[] buffer = new byte[in.available()];
            in.read(buffer);
            // The script block is placed after the Plyr library script in the page, so Plyr is
            // already loaded when it runs.
            js = "\n\n" + "<script type=\"text/javascript\">\n\n" + new String(buffer) + "\n" + "</script>\n\n";
            in.close();

            in = getResources().openRawResource(R.raw.ayp);
            buffer = new byte[in.available()];
            in.read(buffer);
            css = "<style type=\"text/css\">\n\n" + new String(buffer) + "\n\n</style>";
            in.close();

        } catch (Exception e) {
        }

        String html = null;
        // Both pages wrap the provider iframe in a Plyr container. The body class, yt_galridex or
        // vimeo, lets the injected CSS and script tell the providers apart.
        if (!isVimeo)
            html =
                    "<html><head><meta name=\"viewport\" content=\"viewport-fit=cover, width=device-width, initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0, user-scalable=no\"/>" +
                            css + "<link rel=\"stylesheet\" href=\"https://cdn.plyr.io/3.6.1/plyr.css\"></head><body style=\'margin:0\' class=\"yt_galridex\"><div class=\"plyr__video-embed\" id=\"player\">\n" +
                            "<iframe src=\n" +
                            "\"https://www.youtube.com/embed/" + mVideoId + "?iv_load_policy=3&amp;modestbranding=1&amp;playsinline=1&amp;showinfo=0&amp;rel=0&amp;enablejsapi=1\"" +
                            "allowtransparency allow=\"autoplay\">\n" +
                            "</iframe>\n" +
                            "</div><script src=\"https://cdn.plyr.io/3.6.1/plyr.polyfilled.js\"></script>" + js + "</body></html>";
        else {
            // The Vimeo page differs from the YouTube one in its body class, iframe URL and player
            // options, and it is loaded with a base URL below.
            html =
                    "<html><head><meta name=\"viewport\" content=\"viewport-fit=cover, width=device-width, initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0, user-scalable=no\"/>" +
                            css + "<link rel=\"stylesheet\" href=\"https://cdn.plyr.io/3.6.1/plyr.css\"></head><body style=\'margin:0px;\' class=\"vimeo\"><div class=\"plyr__video-embed\" id=\"player\">\n" +
                            "<iframe src=\n" +
                            "\"https://player.vimeo.com/video/" + mVideoId + "?loop=false&amp;byline=false&amp;portrait=false&amp;title=false&amp;speed=true&amp;transparent=0&amp;gesture=media\"" +
                            "allowtransparency allow=\"autoplay\">\n" +
                            "</iframe>\n" +
                            "</div><script src=\"https://cdn.plyr.io/3.6.1/plyr.polyfilled.js\"></script>" + js + "</body></html>";
        }
        // Tabs appear only for course items with discussions or a description; for example, a
        // course item with discussions off and an empty description takes the landscape-only
        // branch.
        if (isCourse && (allowDiscussions || !mVideoDescription.isEmpty())) {

            mPagerAdapter = new VideoItemViewPagerAdapter(getSupportFragmentManager());
            mViewPager.setAdapter(mPagerAdapter);
            mTabLayout.setupWithViewPager(mViewPager);

            resetUiFlags();
        } else {
            // From portrait the layout is applied by resetUiFlags when the orientation change
            // reaches onConfigurationChanged; when already landscape it is applied right away.
            lockInLandScape = true;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            else
                resetUiFlags();
        }


        if (isVimeo) {
            String domainName = mPrefs.getOrgDomainName();
            // Loading the Vimeo page with the organisation's domain as base URL gives it an https
            // origin on that domain instead of a data URL; the YouTube page is loaded with no base
            // URL.
            String baseUrl = "https://" + domainName;
            mWebView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
        }
        else
            mWebView.loadData(html, "text/html", "UTF-8");
    }

    /**
     * Re-applies the layout for the new orientation whenever the activity handles a configuration
     * change itself.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        resetUiFlags();
    }


    /**
     * Portrait gives a 200 dp player, tabs in course mode and an 85 dp logo; landscape gives an
     * immersive full-screen player with tabs and divider hidden and a 130 dp logo.
     */
    private void resetUiFlags() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utility.dipToPixels(YouTubePlayerActivity.this, 200));
            mPlayerContainer.setLayoutParams(lp);

            if (isCourse) {
                mTabLayout.setVisibility(View.VISIBLE);
                mViewPager.setVisibility(View.VISIBLE);
                findViewById(R.id.viewpager_divider).setVisibility(View.VISIBLE);
            } else {
                mTabLayout.setVisibility(View.GONE);
                mViewPager.setVisibility(View.GONE);
            }


            int logoSize = Utility.dipToPixels(YouTubePlayerActivity.this, 85);
            mLogo.getLayoutParams().width = logoSize;
            mLogo.getLayoutParams().height = logoSize;
            mLogo.requestLayout();

        } else {

            // Immersive mode keeps the navigation bar hidden until the user swipes from the edge.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mPlayerContainer.setLayoutParams(lp);
            mTabLayout.setVisibility(View.GONE);
            mViewPager.setVisibility(View.GONE);
            findViewById(R.id.viewpager_divider).setVisibility(View.GONE);

            int logoSize = Utility.dipToPixels(YouTubePlayerActivity.this, 130);
            mLogo.getLayoutParams().width = logoSize;
            mLogo.getLayoutParams().height = logoSize;
            mLogo.requestLayout();
        }
    }

    /**
     * Called from the timer when the viewing budget runs out, counted locally or reported by the
     * server.
     */
    private void onTimeExpired(){
        // update course list json and report
        // if we are able to update the report download file successfully then let's delete all the resources
        if(Utility.updateOfflineCourseList(this, mCourseId, timeRemaining)) {
            // The downloaded files, validity entry and report are removed only after the offline
            // list has recorded the remaining time.
            Utility.deleteCourseOnFileSystem(mPrefs, mCourseId, mCourseType);
            mPrefs.updateValidityJson(mCourseId, timeRemaining, false);
            mPrefs.deleteCourseReport(mCourseId);
            Toast.makeText(this, getString(R.string.course_expired_msg), Toast.LENGTH_SHORT).show();
            Intent restartHomeScreenIntent=new Intent(YouTubePlayerActivity.this,HomeScreenActivity.class);
            // CLEAR_TASK with NEW_TASK empties the back stack, so Back from the home screen cannot
            // return to the expired course.
            restartHomeScreenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            restartHomeScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            restartHomeScreenIntent.putExtra("GO_TO_TAB", "My Courses");
            startActivity(restartHomeScreenIntent);
            finish();
            return;
        }
        else {
            // On failure, clearing the flag stops further countdown and expiry checks until the
            // next onResume reloads the budget from preferences.
            viewingHourFlag = false;
        }
    }

    /**
     * Flags the table of contents for refresh if completion was posted, re-enables the item for
     * downloaded courses, and stops both timers before finishing.
     */
    @Override
    public void onBackPressed() {
        if (isCourse) {
            if (isCompleteCalled) {
                CourseTocActivity2.sRefreshItemFlag = true;
            }
            if (isCourseOffline)
                mPrefs.enableCourseItem(mCourseId, mItemId);
        }
        stopTimerTask();
        finish();
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isCourse) {
            // The budget is reloaded from preferences on every resume, so the value saved in
            // onPause is where the countdown resumes.
            timeRemaining = mPrefs.getTimeRemaining(mCourseId);
            if (timeRemaining != null)
                viewingHourFlag = true;
        }
        startTimer();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the remaining budget to the offline course list and validity data, then flags the
        // course list for refresh; clearing viewingHourFlag stops any later tick from counting
        // down.
        if (isCourse && viewingHourFlag && timeRemaining != null) {
            viewingHourFlag = false;
            if (Utility.updateOfflineCourseList(this, mCourseId, timeRemaining)) {
                mPrefs.updateValidityJson(mCourseId, timeRemaining, false);
                MyCoursesFragment.sRefreshCourseListFlag = true;
            }
        }

        stopTimerTask();


    }

    @Override
    public void onDestroy() {

        synchronized (this) {
            // Wakes any thread waiting on this activity's monitor before the timers are stopped.
            notifyAll();
        }
        stopTimerTask();
        super.onDestroy();
    }


    /**
     * Margins are raw pixels. In portrait, left is in [0, width/2) and top in [0, 160). In
     * landscape, top is height/2 - 200 plus [0, 350); a 1080-pixel height gives 340 to 689. Only a
     * negative result is reset to 10.
     */
    public void showWaterMark() {
        Random rand = new Random();
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        int marginLeft = rand.nextInt(dm.widthPixels / 2);
        int marginTop = 10;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            marginTop = rand.nextInt(160);
        } else {
            marginTop = dm.heightPixels / 2 - 200;
            marginTop += rand.nextInt(350);
            if (marginTop < 0)
                marginTop = 10;
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(marginLeft, marginTop, 0, 0);
        waterMarkTextView.setLayoutParams(params);
        waterMarkTextView.setVisibility(View.VISIBLE);
        // Created on the UI thread through runOnUiThread; the watermark shows for 5 seconds of
        // every 15-second timer period.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                waterMarkTextView.setVisibility(View.INVISIBLE);
            }
        }, 5 * 1000);
    }

    /**
     * Shows Discussions and Description tabs, or only Description when discussions are turned off.
     */
    private class VideoItemViewPagerAdapter extends FragmentStatePagerAdapter {

        private final String[] TITLES = new String[]{"Discussions", "Description"};

        private VideoItemViewPagerAdapter(FragmentManager fm) {

            super(fm);

        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // With discussions off, getCount returns 1, so page 0 is mapped to the description
            // page.
            if (!allowDiscussions) position = 1;
            Bundle args;
            Fragment f = null;
            switch (position) {
                case 0:
                    f = new DiscussionFragment();
                    args = new Bundle();
                    args.putString("FEED_TYPE", "All");
                    args.putBoolean("FROM_COURSE_TAB", true);
                    args.putBoolean("IS_SAMPLE", isSample);
                    args.putString("CIRCLE_ID", "");
                    args.putString("ITEM_ID", mItemId);
                    args.putString("COURSE_ID", mCourseId);
                    args.putString("DISCUSSION_TYPE", "");
                    args.putBoolean("IS_DOWNLOADED", false);
                    args.putBoolean("IS_VIDEO", true);
                    f.setArguments(args);
                    break;

                case 1:
                    f = new StoreCourseDescriptionFragment();
                    args = new Bundle();
                    // Stored as a Serializable entry, though the value is a String.
                    args.putSerializable("ITEM_DESCRIPTION", mVideoDescription);
                    args.putString("ITEM_ID", mItemId);
                    args.putString("COURSE_ID", mCourseId);
                    args.putBoolean("IS_SAMPLE", isSample);
                    args.putBoolean("IS_ITEM_DOWNLOADED", false);
                    f.setArguments(args);
                    break;
            }

            return f;
        }

        @Override
        public int getCount() {
            // Page count and titles both follow allowDiscussions, so they stay in step with the
            // remapping in getItem.
            if (allowDiscussions)
                return TITLES.length;
            else return 1;
        }


        @Override
        public CharSequence getPageTitle(int position) {
            if (allowDiscussions)
                return TITLES[position];
            else return TITLES[1];
        }
    }

    /**
     * Called by the bundled player script; each view change goes through mHandler because these
     * calls do not arrive on the UI thread.
     */
    public class VideoPlayerJSInterFace {
        @JavascriptInterface
        public void onStartPlayback() {
            hideProgressContainer();
            hideLogo();
            hideBackArrow();
        }

        @JavascriptInterface
        public void onPlaybackEnded() {
            showBackArrow();
        }

        @JavascriptInterface
        public void onPlaybackPaused() {
            showBackArrow();
        }

        @JavascriptInterface
        public void onPlayButtonClicked() {
            // Only the first play click shows the loading overlay and logo; later clicks return
            // here.
            if (mFirstTimeShowProgressFlag) {
                return;
            }
            mFirstTimeShowProgressFlag = true;
            showProgressContainer();
            showLogo();
            hideBackArrow();
        }

        @JavascriptInterface
        public void onPlayerReady() {
            // The overlay is hidden 2 seconds after the player reports ready.
            delayedHideProgressContainer();
            showBackArrow();
        }

        @JavascriptInterface
        public void enterFullscreen() {
            // Sensor landscape lets the screen use either landscape rotation while in full screen.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        @JavascriptInterface
        public void exitFullScreen() {
            // Landscape-only players stay landscape when full screen ends; otherwise the screen is
            // forced back to portrait.
            if (lockInLandScape)
                return;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Opens the standalone session that the ticks report time against; its local map shadows the
     * field, so this body never mixes with the tick body.
     */
    private void createVideoAnalyticsSessionInBackground() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                Map<String, String> inputMap = new HashMap<String, String>();
                inputMap.put("videoId", mItemId);
                inputMap.put("videoTitle", mItemTitle);
                inputMap.put("videoType", mItemType);
                inputMap.put("pubId", "");

                try {
                    ApiClient.doPostRequest("users/videoSession/create", inputMap);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return null;
            }

        }.execute(null, null, null);
    }


    /**
     * The 2-second delay leaves the overlay visible briefly after the player reports ready.
     */
    private void delayedHideProgressContainer() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mProgressContainer.setVisibility(View.GONE);
            }
        }, 2000);
    }

    private void hideProgressContainer() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                mProgressContainer.setVisibility(View.GONE);
            }
        });
    }

    private void showProgressContainer() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                mProgressContainer.setVisibility(View.VISIBLE);
            }
        });
    }

    private void showLogo() {
        // The logo is never shown for Vimeo videos.
        if (isVimeo) return;
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                mLogo.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideLogo() {
        // The logo stays 3.5 seconds after playback starts before it is hidden.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                mLogo.setVisibility(View.GONE);
            }
        }, 3500);
    }

    /**
     * Shown when the player is ready, paused or ended, so the user can leave.
     */
    private void showBackArrow() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                mBackArrow.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Hidden during play and on the first play click, so it does not cover the video.
     */
    private void hideBackArrow() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                mBackArrow.setVisibility(View.GONE);
            }
        });
    }
}
