/*
 * Hosts a full-screen WebView page and lets its JavaScript call native SDK services. onCreate
 * reads the "url" and JSON "options" extras, styles or hides the toolbar from the options, then
 * registers services: an SdkConfigService first, then any named by the features, plugins and
 * systemOpenUrl options. Each service is exposed to the page as a JavaScript interface and given
 * its own request code, which onActivityResult uses to route results back. The WebViewClient sends
 * tel, geo, mailto, market, sms and configured prefixes to external apps and loads every other URL
 * in place. onStop and onDestroy pass the lifecycle on to every registered service.
 */
package com.elvovia.sdk.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.elvovia.sdk.AndroidBug5497Workaround;
import com.elvovia.sdk.NavigationBarUtil;
import com.elvovia.sdk.core.R;
import com.elvovia.sdk.service.AbstractSdkService;
import com.elvovia.sdk.service.SdkConfigService;
import com.gyf.immersionbar.ImmersionBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener so the toolbar's back arrow, image or text, can call onClick on this
 * activity.
 */
public class OrderActivity extends AppCompatActivity implements View.OnClickListener {
    private static String TAG = "SdkOrderActivity";
    protected String url = "";
    protected WebView myWebView;

    private JSONObject options;
    private String features;
    private String plugins;
    private boolean disable_back_button;
    private String systemOpenUrl;
    private boolean showNavigationBar;
    /**
     * Defaults to an empty JSON object so that parsing it when the option is absent yields no
     * style keys rather than an exception.
     */
    private String navigationbarStyle = "{}";
    private JSONObject viewStyle;
    private Activity activity;
    /**
     * Stays true unless the style says otherwise, so the image back arrow is shown by default.
     */
    private boolean backArrow = true;
    private JSONObject style;
    private String title = null;
    private String backgroundColor = null;
    private String textColor = null;
    private String titleSize = null;
    private String backSize = null;
    private boolean useBackButton = false;

    /**
     * Shown at creation and again before each in-page navigation, and dismissed when a page
     * finishes.
     */
    public ProgressDialog progDialog;
    /**
     * Kept in registration order; onStop, onDestroy and onActivityResult walk this list in that
     * order.
     */
    private List<AbstractSdkService> services = new ArrayList<AbstractSdkService>();
    /**
     * Set only when the systemOpenUrl option is present; the WebViewClient reads it at navigation
     * time, so while it is null no extra prefixes open externally.
     */
    String[] systemOpenUrlArray = null;

    //-------------------------------------------------
    // toolbar
    //-------------------------------------------------
    protected Toolbar mToolbar;
    /**
     * Root layout; it gets the viewStyle background and the navigation bar setup.
     */
    private LinearLayout activityOrder = null;
    private TextView toolbarTitle;
    private TextView toolbarBackArrowText;
    private ImageView toolbarBackArrowImg;

    //-------------------------------------------------
    // service related vars
    //-------------------------------------------------
    private int REQUEST_CODE = 10045;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        Log.d(TAG, "OrderActivity onCreate");
        Intent intent = getIntent();

        // Loaded into the WebView at the end of onCreate.
        url = intent.getStringExtra("url");

        String strParams = intent.getStringExtra("options");
        // With no "options" extra, every option keeps its field default. Each key is read in its
        // own try, so one missing or mistyped key only logs and leaves the other values intact.
        if (strParams != null) try {
            options = new JSONObject(strParams);
            try {
                features = options.getString("features");
            } catch (JSONException e) {
                Log.e(TAG, "INVALID JSON OPTIONS.features");
            }
            try {
                plugins = options.getString("plugins");
            } catch (JSONException e) {
                Log.e(TAG, "INVALID JSON OPTIONS.plugins");
            }
            try {
                disable_back_button = options.getBoolean("disable_back_button");
            } catch (JSONException e) {
                Log.e(TAG, "INVALID JSON OPTIONS.disable_back_button");
            }
            try {
                systemOpenUrl = options.getString("systemOpenUrl");
            } catch (JSONException e) {
                Log.e(TAG, "INVALID JSON OPTIONS.systemOpenUrl");
            }
            try {
                showNavigationBar = options.getBoolean("showNavigationBar");
            } catch (JSONException e) {
                Log.e(TAG, "INVALID JSON OPTIONS.showNavigationBar");
            }
            try {
                navigationbarStyle = options.getString("navigationbarStyle");
            } catch (JSONException e) {
                Log.e(TAG, "INVALID JSON OPTIONS.navigationbarStyle");
            }
            try {
                // The value is read as text and parsed again into its own object that setViewStyle
                // reads later.
                String tmpViewStyle = options.getString("viewStyle");
                if (tmpViewStyle != null) {
                    viewStyle = new JSONObject(tmpViewStyle);
                }
            } catch (JSONException e) {
                Log.e(TAG, "INVALID JSON OPTIONS.viewStyle");
            }
        } catch (JSONException e) {
            Log.e(TAG, "INVALID JSON OPTIONS");
        }
        /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        activity = this;
        // Indeterminate progress dialog that stays up until onPageFinished dismisses it.
        progDialog = ProgressDialog.show(this, "Loading", "Please wait...", true);
        myWebView = findViewById(R.id.webview);
        //-------------------------------------------------------
        // toolbar
        //-------------------------------------------------------
        mToolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarBackArrowText = findViewById(R.id.toolbar_backArrow_text);
        toolbarBackArrowImg = findViewById(R.id.toolbar_backArrow_img);

        activityOrder = findViewById(R.id.activity_order);
        //android bug5497 workaround
        AndroidBug5497Workaround.assistActivity(this);
        // Must come after activityOrder has been found, since that view is passed in.
        NavigationBarUtil.initActivity(activityOrder);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote WebView debugging is turned on only when the app is built debuggable.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        // The toolbar is styled only when showNavigationBar is true; otherwise it is hidden and
        // ImmersionBar offsets the WebView further down.
        if (showNavigationBar) {
            try {
                // An unparsable style string skips every key below, leaving backArrow true and the
                // text fields null.
                style = new JSONObject(navigationbarStyle);
                try {
                    backArrow = style.getBoolean("backArrow");
                } catch (JSONException e) {
                    Log.e(TAG, "INVALID JSON OPTIONS.backArrow");
                }
                try {
                    title = style.getString("title");
                } catch (JSONException e) {
                    Log.e(TAG, "INVALID JSON OPTIONS.title");
                }
                try {
                    backgroundColor = style.getString("backgroundColor");
                } catch (JSONException e) {
                    Log.e(TAG, "INVALID JSON OPTIONS.backgroundColor");
                }
                try {
                    textColor = style.getString("textColor");
                } catch (JSONException e) {
                    Log.e(TAG, "INVALID JSON OPTIONS.textColor");
                }
                try {
                    // titleFontStyle is itself a JSON string holding a "size" key, for example
                    // {"size":"18"}, so it is parsed a second time.
                    titleSize = new JSONObject(style.getString("titleFontStyle")).getString("size");
                } catch (JSONException e) {
                    Log.e(TAG, "INVALID JSON OPTIONS.titleFontStyle - size");
                }
                try {
                    backSize = new JSONObject(style.getString("backFontStyle")).getString("size");
                } catch (JSONException e) {
                    Log.e(TAG, "INVALID JSON OPTIONS.backFontStyle");
                }

                try {
                    useBackButton = style.getBoolean("useBackButton");
                } catch (JSONException e) {
                    Log.e(TAG, "INVALID JSON OPTIONS.useBackButton");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Shows either the image or the text back control, never both, and attaches this
            // activity as the click listener to the visible one.
            if (backArrow) {
                toolbarBackArrowText.setVisibility(View.GONE);
                toolbarBackArrowImg.setVisibility(View.VISIBLE);
                // Looks up the "test_back" drawable by name in the host app's package at run time.
                toolbarBackArrowImg.setImageResource(activity.getResources().getIdentifier("test_back", "drawable", activity.getPackageName()));
                ViewGroup.LayoutParams params = toolbarBackArrowImg.getLayoutParams();
                // Sizes are raw pixels, not dp, so the arrow's physical size changes with screen
                // density.
                params.width = 120;
                params.height = 120;
                toolbarBackArrowImg.setLayoutParams(params);
                toolbarBackArrowImg.setOnClickListener(this);
            } else {
                toolbarBackArrowText.setVisibility(View.VISIBLE);
                toolbarBackArrowImg.setVisibility(View.GONE);
                toolbarBackArrowText.setText("black");
                // backSize is parsed as a float in sp; a value that is not a number throws
                // NumberFormatException here, since no try surrounds it.
                if (!TextUtils.isEmpty(backSize)) {
                    toolbarBackArrowText.setTextSize(Float.parseFloat(backSize));
                }
                toolbarBackArrowText.setOnClickListener(this);
            }
            // The colour goes through Color.parseColor, which accepts forms like "#RRGGBB" or
            // "#AARRGGBB" and throws on anything else.
            if (!TextUtils.isEmpty(backgroundColor)) {
                mToolbar.setBackground(new ColorDrawable(Color.parseColor(backgroundColor)));
                //translucent status bar start
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    View decorView = getWindow().getDecorView();
                    // On Lollipop and later, content is laid out behind a transparent status bar
                    // so the toolbar colour appears to extend under it; older versions use the
                    // translucent status flag instead.
                    int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                    decorView.setSystemUiVisibility(option);
                    getWindow().setStatusBarColor(Color.TRANSPARENT);
                } else {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                }
                //translucent status bar end
            }
            // Title size and colour apply only when a title is given; without a title both
            // settings are ignored.
            if (!TextUtils.isEmpty(title)) {
                toolbarTitle.setText(title);
                if (!TextUtils.isEmpty(titleSize)) {
                    toolbarTitle.setTextSize(Float.parseFloat(titleSize));
                }
                if (!TextUtils.isEmpty(textColor)) {
                    toolbarTitle.setTextColor(Color.parseColor(textColor));
                }
            }
        } else {
            mToolbar.setVisibility(View.GONE);
        }
        // Runs after the toolbar setup and needs myWebView and activityOrder to have been found
        // already.
        setViewStyle();
        //-------------------------------------------------------
        // Important: always add SdkConfigService
        SdkConfigService svc = new SdkConfigService();
        // SdkConfigService is added before any optional feature, so it always receives the first
        // request code, 10045, and is the only service handed the parsed options.
        svc.setActivity(this);
        svc.setAppCompatActivity(this);
        svc.setWebView(myWebView);
        svc.setParams(options);
        // init receives the launching intent, so the service can read the same extras as this
        // activity.
        svc.init(intent);
        this.addService(svc);
        //-------------------------------------------------------
        WebSettings webSettings = myWebView.getSettings();
        // JavaScript must stay enabled for the pages to reach the JavaScript interfaces that
        // addService registers.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //-----------------------------------------------
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        //-----------------------------------------------
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        //-----------------------------------------------
        if (!showNavigationBar) {
            // Used only when the toolbar is hidden: ImmersionBar styles the status bar and moves
            // the WebView down so the page starts below it.
            ImmersionBar.with(this).titleBarMarginTop(myWebView).barAlpha(0.9f).init();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Safe Browsing checks exist only on API 26 and above, hence the version guard.
            webSettings.setSafeBrowsingEnabled(false);
        }
        myWebView.setWebChromeClient(new WebChromeClient());
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true tells the WebView the URL was handled outside; returning false
                // after a failed dial lets the WebView try to load the URL itself.
                if (url.startsWith("tel:")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse(url));
                        activity.startActivity(intent);
                        return true;
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "Error dialing " + url + ": " + e.toString());
                        return false;
                    }
                }
                // Besides the fixed schemes, any URL starting with one of the systemOpenUrl
                // prefixes is handed to an external app through ACTION_VIEW.
                if (url.startsWith("geo:") || url.startsWith("mailto:") || url.startsWith("market:") || loopSystemOpenUrlArray(url, systemOpenUrlArray)) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        activity.startActivity(intent);
                        return true;
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "Error with " + url + ": " + e.toString());
                        return false;
                    }
                } else if (url.startsWith("sms:")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The address is whatever follows "sms:". For "sms:12345?body=Hi" the
                        // address is "12345" and the query is "body=Hi".
                        int parmIndex = url.indexOf('?');
                        if (parmIndex == -1) {
                            String address = url.substring(4);
                            intent.setData(Uri.parse("sms:" + address));
                            intent.putExtra("address", address);
                            intent.setType("vnd.android-dir/mms-sms");
                            activity.startActivity(intent);
                            return true;
                        } else {
                            String address = url.substring(4, parmIndex);
                            Uri uri = Uri.parse(url);
                            String query = uri.getQuery();
                            if (query != null) {
                                // Only a query that starts with body= is used; for "body=Hi" the
                                // SMS text becomes "Hi", and any other query is ignored.
                                if (query.startsWith("body=")) {
                                    intent.putExtra("sms_body", query.substring(5));
                                }
                            }
                            intent.setData(Uri.parse("sms:" + address));
                            intent.putExtra("address", address);
                            intent.setType("vnd.android-dir/mms-sms");
                            activity.startActivity(intent);
                            return true;
                        }
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "Error sending sms " + url + ":" + e.toString());
                        return false;
                    }
                } else {
                    // Every other URL is loaded in this same WebView with the cache cleared, and
                    // the progress dialog is shown again until onPageFinished.
                    progDialog.show();
                    view.clearCache(true);
                    view.loadUrl(url);
                }
                // Reached only after the in-place load; the WebView's own loading is always
                // suppressed because the URL was already loaded above.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Dismisses the dialog shown in onCreate or before the last in-place navigation.
                progDialog.dismiss();
            }
        });
        // features
        if (features != null) this.addFeatures(TextUtils.split(features, ","));
        // Features and plugins are comma lists such as "alipay,scan", each item resolved by
        // feature2Class.
        if (plugins != null) this.addFeatures(TextUtils.split(plugins, ","));
        if (systemOpenUrl != null) {
            // The split prefixes are kept for URL matching and also passed to addFeatures; an
            // entry with no mapped feature name and no loadable class registers nothing.
            systemOpenUrlArray = TextUtils.split(systemOpenUrl, ",");
            this.addFeatures(systemOpenUrlArray);
        }
        // The cache is cleared before the first load, as it is before every in-place navigation.
        myWebView.clearCache(true);
        myWebView.loadUrl(url);
    }

    private void setViewStyle() {
        // Only the "background" key is read; a missing key logs and leaves the default
        // backgrounds.
        if (viewStyle != null) {
            try {
                String background = viewStyle.getString("background");
                if (!TextUtils.isEmpty(background)) {
                    myWebView.setBackgroundColor(Color.parseColor(background));
                    activityOrder.setBackgroundColor(Color.parseColor(background));
                }
            } catch (JSONException ignored) {
                Log.e(TAG, "INVALID JSON OPTIONS.viewStyle.background");
            }
        }
    }

    public boolean loopSystemOpenUrlArray(String url, String[] str) {
        boolean isExist = false;
        if (str != null) {
            for (String aStr : str) {
                // startsWith runs before the emptiness checks, so every string starts with an
                // empty entry, but the check below still refuses to count that match.
                if (url.startsWith(aStr)) {
                    if (url != null && !url.isEmpty() && aStr != null && !aStr.isEmpty()) {
                        isExist = true;
                        break;
                    }
                }
            }
        }
        return isExist;
    }

    /**
     * Builds each service by reflection from the class name that feature2Class returns; items that
     * map to null are logged and skipped.
     */
    private void addFeatures(String[] featureList) {
        for (String feature : featureList) {
            String className = feature2Class(feature);
            Log.d(TAG, "adding service:" + className);
            if (className != null) {
                try {
                    // The class needs a public no-argument constructor and must extend
                    // AbstractSdkService. Any failure, such as a missing class or a failed cast,
                    // is caught and only printed, so the other features still load.
                    AbstractSdkService svc = (AbstractSdkService) Class.forName(className).newInstance();
                    svc.setActivity(this);
                    svc.setAppCompatActivity(this);
                    svc.setWebView(myWebView);
                    svc.init(getIntent());
                    addService(svc);
                } catch (Exception err) {
                    System.err.println(err);
                }
            }
        }//for
    }//addFeatures

    /**
     * Maps a short feature name to a fully qualified service class. For example, "alipay" becomes
     * "com.elvovia.sdk.service.SdkAlipayService".
     */
    private String feature2Class(String feature) {
        Log.d(TAG, "adding feature1:" + feature);
        // A name with a dot after its first character is taken as a full class name as it is. A
        // name starting with a dot, such as ".Foo", falls to the switch and gives null.
        if (feature.indexOf('.') > 0) return feature;

        String className = null;
        switch (feature) {
            case "google":
                className = "SdkGoogleLoginService";
                break;
            case "googlepay":
                className = "SdkGooglePayService";
                break;
            case "facebook":
                className = "SdkFacebookLoginService";
                break;
            case "wechatpay":
                className = "SdkWeChatPayService";
                break;
            case "wechatpayhk":
                className = "SdkWeChatPayHKService";
                break;
            case "netspayuat":
                className = "SdkNetsPayUatService";
                break;
            case "netspay":
                className = "SdkNetsPayService";
                break;
            case "alipay":
                className = "SdkAlipayService";
                break;
            case "alipayhk":
                className = "SdkAlipayHKService";
                break;
            case "scan":
                className = "SdkScannerService";
                break;
            case "gps":
                className = "SdkGpsService";
                break;
        }
        // Unknown names give null, and addFeatures skips them.
        if (className == null) return null;
        return "com.elvovia.sdk.service." + className;
    }

    private void addService(AbstractSdkService svc) {
        // Each service gets the next code in turn, starting from 10045: the config service gets
        // 10045, and the next services get 10046, 10047 and so on. The counter belongs to this
        // activity instance.
        int code = REQUEST_CODE++;
        svc.setIntentCode(code);
        this.services.add(svc);
        String jsName = svc.getJsName();
        // Services sharing a JS name would replace one another's interface in the page, though
        // both stay in the services list.
        myWebView.addJavascriptInterface(svc, jsName);
        Log.d(TAG, "added Service:" + jsName);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When disable_back_button is set, the back key is consumed and does nothing: no WebView
        // history and no closing.
        if (this.disable_back_button && keyCode == KeyEvent.KEYCODE_BACK) return true;//disabled

        //Check if the key event was the Back button
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            //if there is history then go back.
            if (myWebView.canGoBack()) {
                myWebView.goBack();
                //Return so that the event is not handled anymore.
                return true;
            }
        }
        // With no WebView history left, the default handling runs and closes the activity.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        // Each service is stopped in its own try, so one that throws does not stop the rest or the
        // super call.
        for (AbstractSdkService svc : this.services) try {
            svc.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        for (AbstractSdkService svc : this.services) try {
            svc.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The dialog is dismissed and the WebView destroyed only after every service has run its
        // destroy method.
        progDialog.dismiss();
        myWebView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The first service that matches stops the search; later services never see the same
        // result.
        boolean processed = false;

        for (AbstractSdkService svc : this.services) {
            int code = svc.getIntentCode();
            // A service whose code is 0 is asked in turn and claims the result by returning true;
            // a service with a non-zero code gets only results that carry exactly its code.
            if (code == 0) {
                if (svc.onActivityResult(requestCode, resultCode, data)) {
                    processed = true;
                    break;
                }
            } else if (requestCode == code) {
                // The return value is ignored here; a code match alone counts as processed.
                svc.onActivityResult(requestCode, resultCode, data);
                processed = true;
                break;
            }
        }

        // A result no service claims is only logged.
        if (!processed) {
            Log.d(TAG, "Unknown response:" + requestCode);
        }
    }

    @Override
    public void onClick(View view) {
        // With useBackButton on, the toolbar back control steps back through WebView history
        // before it closes the activity; with it off, a click always closes it.
        if (useBackButton) {
            //if there is history then go back.
            if (myWebView.canGoBack()) {
                myWebView.goBack();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }
}
