/*
 * Hosts a NetWebView inside a flipper layout under an optional title bar, configured from the
 * launching Intent's extras. onCreate reads the extras before the superclass runs, then wires the
 * bar's buttons and applies title, colors and menu items to the views that initView created. When
 * the bar is hidden, a floating button is the way out instead. initialize installs a
 * WebviewSetting that enables DOM storage and third-party cookies and hooks in a chrome client for
 * progress and page titles. Leaving through back or closeUrl reports a result code and optional
 * data to the caller.
 */
package com.ai.ipu.mobile.ui.activity;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ai.ipu.mobile.R;
import com.ai.ipu.mobile.frame.activity.NetMobileActivity;
import com.ai.ipu.mobile.frame.client.IpuWebViewClient;
import com.ai.ipu.mobile.frame.event.impl.IpuWebViewEvent;
import com.ai.ipu.mobile.frame.impl.WebviewSetting;
import com.ai.ipu.mobile.frame.webview.NetWebView;
import com.ai.ipu.mobile.ui.comp.dialog.ConfirmDialog;
import com.ai.ipu.mobile.ui.layout.ConstantParams;
import com.ai.ipu.mobile.ui.view.FlipperLayout;
import com.ai.ipu.mobile.ui.view.FloatButton;
import com.ai.ipu.mobile.ui.view.MoreDialog;

/**
 * 新的Url打开界面
 *
 */
public class IpuNewUrlActivity extends NetMobileActivity implements
        View.OnClickListener {

    private static final String DRAWABLE = "drawable";

    private static final String COLOR = "color";

    private static final String STRING = "string";

    /**
     * 成功码
     */
    public static final int SUCCESS_CODE = 1;

    /**
     * 失败码
     */
    public static final int ERROR_CODE = -1;

    /**
     * 回传数据的key
     */
    public static final String KEY_DATA = "data";

    /**
     * 回传结果key
     */
    public static final String KEY_RESULT = "result";

    /**
     * 连接对象
     */
    private String url;

    /**
     * 标题内容
     */
    private String title;

    /**
     * 更多按钮配置
     */
    private String moreButtons;

    /**
     * 顶部背景颜色
     */
    private String topbarbg;

    /**
     * 字体颜色
     */
    private String textColor;

    /**
     * 顶部导航栏
     */
    protected View topbar;

    protected ImageView btnMore;

    protected ImageView btnBack;

    protected ImageView btnClose;

    protected View moreAndClose;

    protected TextView tvTitle;

    protected MoreDialog moreDialog;

    /**
     * 跳转Intent
     */
    private Intent intent;

    protected ProgressBar loadingBar;

    /**
     * 是否显示顶部导航
     */
    private boolean isShowTopBar;

    private FlipperLayout flipperLayout;

    private FloatButton floatButton;

    /**
     * Shared click handler for the floating button: it asks for confirmation and finishes the
     * activity only when the dialog's OK is chosen.
     */
    private View.OnClickListener onFloatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ConfirmDialog dialog = new ConfirmDialog(
                    IpuNewUrlActivity.this.getActivity(), "返回主应用", null) {
                @Override
                protected void okEvent() {
                    IpuNewUrlActivity.this.finish();
                }
            };
            dialog.show();
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Extras are read before super.onCreate; initListner and setParam below dereference views
        // assigned in initView, so createContentView must have run by then.
        initParam();
        super.onCreate(savedInstanceState);
        setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
        initListner();
        setParam();

        if(!isShowTopBar){
            // Adding the float button is posted to the web view's message queue so it runs after
            // onCreate returns; it is laid over the existing content at MATCH_PARENT size.
            netWebView.post(new Runnable() {
                @Override
                public void run() {
                    // 构建悬浮按钮
                    addContentView(createFloatButton(), new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                }
            });
        }
    }

    /**
     * 创建内容视图节点
     *
     * @return 创建好的节点
     */
    protected ViewGroup createContentView() {
        // initView assigns mainLayout and the bar widgets; without it this would return whatever
        // mainLayout held before.
        initView();
        return mainLayout;
    }

    /**
     * 加载首页
     */
    protected void loadHomePage() {
        getCurrentWebView().loadRemoteUrl(url);
    }

    protected void initParam() {
        intent = this.getIntent();
        url = intent.getStringExtra("url");
        // The bar is shown unless the caller passes false, and false also makes onCreate add the
        // floating button.
        isShowTopBar = intent.getBooleanExtra("isShowTopBar", true);
        // A missing title, or the literal text null, becomes the empty string, which lets
        // onReceivedTitle replace it with the page's own title.
        title = isNull(intent.getStringExtra("title")) ? "" : intent
                .getStringExtra("title");
        topbarbg = intent.getStringExtra("topbarbg");
        textColor = intent.getStringExtra("textcolor");
        // Defaults give a white bar with black text, so parseColor below always receives a
        // non-empty value.
        if (isNull(topbarbg)) {
            topbarbg = "#FFFFFF";
        }
        if (isNull(textColor)) {
            textColor = "#000000";
        }
        moreButtons = intent.getStringExtra("moreButtons");
    }

    @SuppressLint("ResourceAsColor")
    private void setParam() {


        // GONE rather than INVISIBLE, so the bar frees its space for the web content.
        if (!isShowTopBar) {
            topbar.setVisibility(View.GONE);
        }
        if (!isNull(textColor)) {
            int color = parseColor(textColor);
            tvTitle.setTextColor(color);
        }
        tvTitle.setText(title);
        if (!isNull(topbarbg)) {
            int color = parseColor(topbarbg);
            topbar.setBackgroundColor(color);
        }
        // The menu is filled from the moreButtons extra, which is null when the caller sets none.
        moreDialog.initItems(moreButtons);

        // With no visible menu items the more button is hidden and its container's background is
        // cleared.
        if (moreDialog.getVisableItemCount() == 0) {
            btnMore.setVisibility(View.GONE);
            moreAndClose.setBackgroundColor(Color.TRANSPARENT);
        }
        // Starts hidden because there is no history yet; loadingFinished in initView shows it once
        // the web view can go back.
        btnBack.setVisibility(View.GONE);
    }

    /**
     * 解析颜色
     *
     * @param colorStr 颜色字符串
     * @return 颜色
     */
    private int parseColor(String colorStr) {
        // A literal such as #FF3366 is parsed directly; other text, for example topbar_blue,
        // throws IllegalArgumentException and is looked up as a color resource of that name. An
        // unknown name makes getR return 0, and getColor then throws Resources.NotFoundException.
        int color = 0;
        try {
            color = Color.parseColor(colorStr);
        } catch (IllegalArgumentException e) {
            color = getResources().getColor(getR(colorStr, COLOR));
        }
        return color;
    }

    protected void initView() {
        // The layout is inflated without a parent, so mainLayout is its root view and is what
        // createContentView hands back.
        mainLayout = (ViewGroup) View.inflate(this, R.layout.activity_ipuurl_new, null);

        moreAndClose = mainLayout.findViewById(R.id.more_and_close);
        btnBack = (ImageView) mainLayout.findViewById(R.id.btn_url_back);
        btnMore = (ImageView) mainLayout.findViewById(R.id.btn_url_more);
        btnClose = (ImageView) mainLayout.findViewById(R.id.btn_close);

        tvTitle = (TextView) mainLayout.findViewById(R.id.tv_url_title);
        topbar = mainLayout.findViewById(R.id.topbar_url);
        loadingBar = (ProgressBar) mainLayout.findViewById(R.id.url_webload_bar);

        // The flipper fills the space below the bar and holds the web view; getFlipperLayout
        // exposes it.
        flipperLayout = new FlipperLayout(this);
        flipperLayout.setLayoutParams(ConstantParams.getFillParams(LinearLayout.LayoutParams.class, true));
        mainLayout.addView(flipperLayout);

        // 程序内的跳转
        netWebView = new NetWebView(this) {
            @Override
            protected void initialize() {
                // The client's finish callback keeps btnBack in step with history: visible when
                // goBack is possible, hidden otherwise.
                IpuWebViewClient webViewClient = new IpuWebViewClient(ipumobile, new IpuWebViewEvent(ipumobile) {
                    @Override
                    public void loadingFinished(WebView webView, String url) {
                        super.loadingFinished(webView, url);
                        if (webView.canGoBack()) {
                            btnBack.setVisibility(View.VISIBLE);
                        } else {
                            btnBack.setVisibility(View.GONE);
                        }
                    }
                });
                setWebViewClient(webViewClient);
            }
        };
        netWebView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        flipperLayout.addView(netWebView);

        // Creating the dialog here lets setParam call initItems on it without a null check.
        initMoreDialog();
    }

    /**
     * 构建悬浮按钮
     *
     * @return 悬浮按钮
     */
    private View createFloatButton() {
        floatButton = new FloatButton(this.getWindow(), this,
                R.drawable.button_back); // 参数3：按钮图标id
        floatButton.setOnClickListener(onFloatClickListener);
        return floatButton;
    }

    protected void setWebViewClient() {
        // Installed through the webviewSetting override in initialize, after the base client
        // setup.
        netWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar is hidden only at 100 percent; any lower value, e.g. 40, shows it and
                // sets its progress to 40.
                if (newProgress == 100) {
                    loadingBar.setVisibility(View.GONE);
                } else {
                    loadingBar.setVisibility(View.VISIBLE);
                    loadingBar.setProgress(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The page title is used only when the caller gave none, since isNull treats the
                // empty default from initParam as absent.
                if (isNull(IpuNewUrlActivity.this.title) && title != null) {
                    tvTitle.setText(title);
                }
            }
        });
    }

    public FlipperLayout getFlipperLayout() {
        return flipperLayout;
    }

    protected void initListner() {
        btnBack.setOnClickListener(this);
        btnMore.setOnClickListener(this);
        btnClose.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Back walks web history first and finishes only when none is left; close always finishes.
        if (v.getId() == R.id.btn_url_back) {
            if (netWebView.canGoBack()) {
                netWebView.goBack();
            } else {
                finish();
            }
        } else if (v.getId() == R.id.btn_url_more) {
            showMoreDialog();
        } else if (v.getId() == R.id.btn_close) {
            finish();
        }

    }

    protected void initMoreDialog() {
        // The dialog and its listener are built once and reused by showMoreDialog; each action
        // dismisses the dialog after doing its work.
        if (moreDialog == null) {
            moreDialog = new MoreDialog(this);
            moreDialog.setListener(new MoreDialog.ListenerItem() {

                @Override
                public void share() {
                    // Shares the current page URL as plain text through the system chooser.
                    Intent it = new Intent(Intent.ACTION_SEND);
                    it.setType("text/plain");
                    it.putExtra(Intent.EXTRA_TEXT, netWebView.getUrl());
                    startActivity(Intent.createChooser(it, "分享到："));
                    moreDialog.dismiss();
                }

                @Override
                public void refresh() {
                    netWebView.reload();
                    moreDialog.dismiss();
                }

                @Override
                public void copyLink() {
                    // Copies the current page URL to the clipboard under the label url and
                    // confirms with a centred toast.
                    ClipboardManager clipManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData data = ClipData.newPlainText("url",
                            netWebView.getUrl());
                    clipManager.setPrimaryClip(data);
                    toastCenter("已复制网址");
                    moreDialog.dismiss();
                }

                @Override
                public void close() {
                    IpuNewUrlActivity.this.finish();
                    moreDialog.dismiss();
                }

                @Override
                public void search() {
                    toastCenter("暂未实现");
                    moreDialog.dismiss();
                }

            });
        }
    }

    protected void showMoreDialog() {
        initMoreDialog();
        moreDialog.show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 获取资源ID
     */
    private int getR(String name, String restype) {
        // getIdentifier looks in this app's package and returns 0 when no resource of that name
        // and type exists.
        Resources res = getResources();
        return res.getIdentifier(name, restype, getPackageName());
    }

    /**
     * Treats null, empty, and the string null in any letter case, such as NULL, as absent.
     */
    private boolean isNull(String text) {
        if (TextUtils.isEmpty(text) || "null".equalsIgnoreCase(text)) {
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // System back follows web history first; with none left it closes with a null result, so
        // the caller gets SUCCESS_CODE and no data Intent.
        if (getCurrentWebView().canGoBack()) {
            getCurrentWebView().goBack();
        } else {
            onResultCallback();
            closeUrl(null);
        }
    }

    private void onResultCallback() {
    }

    @Override
    protected void initialize() {
        super.initialize();
        // Sets webviewSetting after super.initialize to an override that keeps each base step and
        // adds third-party cookies, DOM storage and this activity's chrome client.
        webviewSetting = new WebviewSetting(this) {
            @Override
            public void setWebViewStyle(WebView webView) {
                super.setWebViewStyle(webView);
                setAcceptThirdPartCookies(webView);
            }

            @Override
            protected void setWebViewCommon(WebSettings settings) {
                super.setWebViewCommon(settings);
                settings.setDomStorageEnabled(true);
            }

            @Override
            protected void setWebViewClient(WebView webView) {
                super.setWebViewClient(webView);
                IpuNewUrlActivity.this.setWebViewClient();
            }
        };
    }

    /**
     * 接受第三方cookie
     *
     * @param webView Webiew
     */
    private void setAcceptThirdPartCookies(WebView webView) {
        // setAcceptThirdPartyCookies exists only from API 21, so older devices skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
    }

    /**
     * 简单提示
     */
    private void toastCenter(CharSequence text) {
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * 关闭Url页面。
     *
     * @param resultData 回传数据内容
     */
    public void closeUrl(String resultData) {
        closeUrl(resultData, SUCCESS_CODE);
    }

    /**
     * 关闭Url页面。
     *
     * @param resultData 回传数据内容
     * @param state      回传结果码
     */
    public void closeUrl(String resultData, int state) {
        Intent intent = null;
        // A data Intent is attached only when there is data: closeUrl("ok", ERROR_CODE) sets
        // result -1 with extra result=ok, while closeUrl(null) sets 1 with no Intent.
        if (resultData != null) {
            intent = new Intent();
            intent.putExtra(KEY_RESULT, resultData);
        }
        setResult(state, intent);
        finish();
    }
}
