/*
 * Shows a remote URL in a web view under an optional top bar with back, more, close and refresh
 * buttons, styled from intent extras. initParam reads the extras before the parent's onCreate
 * runs; the views are built through createContentView and initView, and then listeners, colors and
 * the popup items are applied. A custom web chrome client tracks page-load progress and sends the
 * page's file-chooser requests to the camera or the gallery. onActivityResult hands the chosen
 * image URI back through whichever stored callback is waiting. Back navigation walks the web
 * history before the activity closes, with an optional result string through closeUrl.
 */
package com.ai.ipu.mobile.ui.activity;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ai.ipu.mobile.R;
import com.ai.ipu.mobile.app.IpuAppInfo;
import com.ai.ipu.mobile.frame.activity.NetMobileActivity;
import com.ai.ipu.mobile.frame.client.IpuWebViewClient;
import com.ai.ipu.mobile.frame.client.MobileClient;
import com.ai.ipu.mobile.frame.event.impl.IpuWebViewEvent;
import com.ai.ipu.mobile.frame.impl.WebviewSetting;
import com.ai.ipu.mobile.frame.webview.IpuWebView;
import com.ai.ipu.mobile.frame.webview.NetWebView;
import com.ai.ipu.mobile.ui.comp.dialog.ConfirmDialog;
import com.ai.ipu.mobile.ui.layout.ConstantParams;
import com.ai.ipu.mobile.ui.view.FlipperLayout;
import com.ai.ipu.mobile.ui.view.FloatButton;
import com.ai.ipu.mobile.ui.view.PopupMore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 以WebView形式加载url的页面
 */
public class IpuUrlActivity extends NetMobileActivity implements
        View.OnClickListener {
	private static final String DRAWABLE = "drawable";
	/**
	 * Resource type name that getR passes to getIdentifier when a color string is not a literal
	 * color.
	 */
	private static final String COLOR = "color";
	private static final String STRING = "string";
	/**
	 * Result code that closeUrl(String) and onBackPressed pass to setResult.
	 */
	public static final int SUCCESS_CODE = 1;
	public static final int ERROR_CODE = -1;

	public static final String KEY_DATA = "data";
	/**
	 * Extra key under which closeUrl puts the result string, when one is given.
	 */
	public static final String KEY_RESULT = "result";

	protected TextView btnBack;
	protected TextView btnMore;
	protected TextView btnRefresh;
	protected TextView btnClose;
	protected TextView tvTitle;
	protected View topbar;
	protected ProgressBar loadingBar;
	protected PopupMore popupMore;
	private int screenWidth;
	private int screenHeight;
	private int topbarHeight;
	private Intent intent;
	private String url;
	private boolean isShowTopBar;
	private String title;
	private String buttons;
	private String topbarbg;
	private String textColor;
	private String iconColor;
	private FlipperLayout flipperLayout;// 承载WebView的布局
	private FloatButton floatButton;// 悬浮按钮

	/**
	 * Used only when the top bar is hidden. Confirming the dialog calls finish directly, so no
	 * result intent is set on this path, unlike closeUrl.
	 */
	private View.OnClickListener onFloatClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ConfirmDialog dialog = new ConfirmDialog(getActivity(),"返回主应用",null){
				
				@Override
				protected void okEvent() {
					IpuUrlActivity.this.finish();
				}
			};
			dialog.show();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		initParam();
		// 此处两行必须放在super.onCreate前面，因为需要在父类中用到此两个参数
		screenHeight = getResources().getDisplayMetrics().heightPixels;
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		super.onCreate(savedInstanceState);
		
		this.setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
		initListner();
		setParam();
		if (!isShowTopBar) {
			// Posted to the web view's message queue so it runs after onCreate has returned. The
			// floating button is then added over the whole window as a separate content view.
			netWebView.post(new Runnable() {

				@Override
				public void run() {
					addContentView(createFloatButton(),
							new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
									LinearLayout.LayoutParams.MATCH_PARENT));
				}
			});
		}

	}

	@Override
	protected ViewGroup createContentView() {
		initView();
		return mainLayout;
	}

	protected void initTestParam() {
		this.url = netWebView.getUrl();
		this.title = "这是titile";
		this.topbarbg = "white";
		this.textColor = "gray";
	}

	/**
	 * Loads the URL that initParam read from the "url" extra.
	 */
	protected void loadHomePage() {
		getCurrentWebView().loadRemoteUrl(this.url);
	}

	/**
	 * Extras that are empty or the literal text "null" fall back to defaults: an empty title, a
	 * white top bar, and black text and icons. The top bar is shown unless "isShowTopBar" is
	 * false, and "buttons" may stay null before it is handed to popupMore.initItems.
	 */
	protected void initParam() {
		intent = getIntent();
		this.url = intent.getStringExtra("url");
		this.isShowTopBar = intent.getBooleanExtra("isShowTopBar", true);
		this.title = isNull(intent.getStringExtra("title")) ? ("") : intent
				.getStringExtra("title");
		this.topbarbg = intent.getStringExtra("topbarbg");
		this.textColor = intent.getStringExtra("textcolor");
		this.iconColor = intent.getStringExtra("iconcolor");

		if (isNull(topbarbg)) {
			this.topbarbg = "#FFFFFF";
		}

		if (isNull(textColor)) {
			this.textColor = "#000000";
		}

		if (isNull(iconColor)) {
			this.iconColor = "#000000";
		}

		this.buttons = intent.getStringExtra("buttons");
	}

	@SuppressLint("ResourceAsColor")
	private void setParam() {
		if (!isShowTopBar) {
			topbar.setVisibility(View.GONE);
		}

		int color;
		if (!isNull(textColor)) {
			color = parseColor(textColor);
			tvTitle.setTextColor(color);
			popupMore.setTextColor(color);
		}

		if (!isNull(iconColor)) {
			color = parseColor(iconColor);
			btnRefresh.setTextColor(color);
			btnMore.setTextColor(color);
			btnClose.setTextColor(color);
			btnBack.setTextColor(color);
		}

		tvTitle.setText(title);
		if (!isNull(topbarbg)) {

			color = parseColor(topbarbg);
			topbar.setBackgroundColor(color);
			popupMore.setBackGroundColor(color);
		}

		popupMore.initItems(buttons);
		// With one visible item, the more button shows that item's icon text, and onClick fires
		// the item directly. With none, INVISIBLE alone would still keep the button's space, so
		// its width is also set to 0.
		if (popupMore.getVisableItemCount() == 1) {
			String icon = popupMore.getOnlyIcon();
			if (icon != null)
				btnMore.setText(icon);
		} else if (popupMore.getVisableItemCount() == 0) {
			btnMore.setVisibility(View.INVISIBLE);
			btnMore.setWidth(0);
		}

	}

	/**
	 * Accepts forms such as "#FFFFFF" or "gray" through Color.parseColor. Any other string is
	 * looked up as a color resource of that name in this package; if no such resource exists, getR
	 * returns 0 and getColor throws Resources.NotFoundException.
	 */
	private int parseColor(String colorStr) {
		int color;
		try {
			color = Color.parseColor(colorStr);
		} catch (IllegalArgumentException e) {
			color = getResources().getColor(getR(colorStr, COLOR));
		}
		return color;
	}

	/**
	 * Inflates the top-bar layout, then adds a FlipperLayout that fills the rest of it, with the
	 * web view inside. initPopup divides screenWidth by 4, so the screen metrics must already be
	 * set when this runs.
	 */
	protected void initView() {

		mainLayout = (ViewGroup) View.inflate(this, R.layout.activity_ipuurl,
				null);
		btnBack = (TextView) mainLayout.findViewById(R.id.btn_url_back);
		btnMore = (TextView) mainLayout.findViewById(R.id.btn_url_more);
		btnClose = (TextView) mainLayout.findViewById(R.id.btn_close);
		btnRefresh = (TextView) mainLayout.findViewById(R.id.btn_refresh);
		tvTitle = (TextView) mainLayout.findViewById(R.id.tv_url_title);
		topbar = mainLayout.findViewById(R.id.topbar_url);
		loadingBar = (ProgressBar) mainLayout
				.findViewById(R.id.url_webload_bar);

		flipperLayout = new FlipperLayout(this);

		flipperLayout.setLayoutParams(ConstantParams.getFillParams(LinearLayout.LayoutParams.class, true));
		mainLayout.addView(flipperLayout);
		netWebView = createNetWebView();
		netWebView
				.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT));
		flipperLayout.addView(netWebView);

		initPopup();

	}

	/**
	 * The anonymous web view installs an IpuWebViewClient whose error event replaces the failed
	 * page with a short HTML report. onTimeOut routes timeouts through the same onReceivedError
	 * path, so a timeout shows the same report.
	 */
	protected NetWebView createNetWebView() {
		netWebView = new NetWebView(this) {

			private IpuWebViewClient webViewClient;

			@Override
			protected void initialize() {
				webViewClient = new IpuWebViewClient(ipumobile,
						new IpuWebViewEvent(ipumobile) {
							@Override
							public void loadingError(WebView webView,
									int errorCode, String description,
									String failingUrl) {
								super.loadingError(webView, errorCode,
										description, failingUrl);
								// WebView methods must be called on the UI thread, so the error
								// page is loaded through runOnUiThread.
								IpuUrlActivity.this.runOnUiThread(new Runnable() {
									public void run() {
										// String.valueOf turns a null URL or description into
										// "null", and htmlEncode escapes markup, so "a<b" is
										// inserted as "a&lt;b".
										String html = "<h1>" + TextUtils.htmlEncode(String.valueOf(failingUrl))
												+ " 打开出错<h1>" + "<p>" + "errorCode:"
												+ errorCode + "</p>" + "<p>"
												+ TextUtils.htmlEncode(String.valueOf(description)) + "</p>";
										webView.loadData(html,
												"text/html; charset=UTF-8",
												"UTF-8");
									}
								});
							}

						});

				setWebViewClient(webViewClient);
			}

			@Override
			protected void onTimeOut(IpuWebView ipuWebView, int code,
					String description, String url) {
				webViewClient.onReceivedError(ipuWebView, code, description,
						url);
			}

		};
		return netWebView;
	}

	/**
	 * 创建浮动按钮
	 */
	private View createFloatButton() {
		floatButton = new FloatButton(getWindow(), this,R.drawable.button_back);
		floatButton.setOnClickListener(onFloatClickListener);
		return floatButton;
	}

	/**
	 * Called from the webviewSetting override in initialize, after the base client is set, to
	 * install the progress and file-chooser handling.
	 */
	protected void setWebViewClient() {
		netWebView.setWebChromeClient(new CameraWebClient());
	}

	public FlipperLayout getFlipperLayout() {
		return flipperLayout;
	}

	protected void initListner() {
		btnBack.setOnClickListener(this);
		btnMore.setOnClickListener(this);
		btnClose.setOnClickListener(this);
		btnRefresh.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Goes back in web history if possible. Otherwise it finishes without a result, whereas
		// the system back key goes through closeUrl.
		if (v.getId() == R.id.btn_url_back) {
			if (netWebView.canGoBack()) {
				netWebView.goBack();
			} else {

				finish();
			}
		} else if (v.getId() == R.id.btn_url_more) {

			// More than one visible item opens the popup; otherwise the single item's action runs
			// without showing it.
			if (popupMore.getVisableItemCount() > 1) {
				showPopup();
			} else {
				popupMore.performClickOnlyItem();
			}

		} else if (v.getId() == R.id.btn_close) {
			finish();
		} else if (v.getId() == R.id.btn_refresh) {
			netWebView.reload();
		}

	}

	/**
	 * Builds the popup only once; later calls keep the existing instance. The size argument is a
	 * quarter of the screen width, for example 270 on a 1080-pixel screen. Each item action
	 * dismisses the popup after it acts.
	 */
	protected void initPopup() {
		if (popupMore == null) {
			popupMore = new PopupMore(this, LinearLayout.LayoutParams.WRAP_CONTENT,
					screenWidth / 4);
			popupMore.setListener(new PopupMore.ListenerItem() {
				@Override
				public void share() {
					Intent it = new Intent(Intent.ACTION_SEND);
					it.setType("text/plain");
					// Shares the web view's current URL, which may differ from the starting URL
					// after navigation.
					it.putExtra(Intent.EXTRA_TEXT, netWebView.getUrl());
					startActivity(Intent.createChooser(it, "分享到："));
					popupMore.dismiss();
				}

				@Override
				public void refresh() {
					netWebView.reload();
					popupMore.dismiss();
				}

				@Override
				public void copyLink() {
					ClipboardManager clipManager = (ClipboardManager) IpuUrlActivity.this
							.getSystemService(CLIPBOARD_SERVICE);
					ClipData data = ClipData.newPlainText("url",
							netWebView.getUrl());
					clipManager.setPrimaryClip(data);
					toastCenter("已复制网址");
					popupMore.dismiss();
				}

				@Override
				public void close() {
					finish();
					popupMore.dismiss();
				}

				@Override
				public void search() {
					toastCenter("暂未实现");
					popupMore.dismiss();  
				}

			});
		}
	}

	/**
	 * Making the popup focusable lets it take focus, and the listener dismisses it once that focus
	 * is lost. It drops down 10 pixels below the more button.
	 */
	protected void showPopup() {

		initPopup();
		popupMore.getContentView().setOnFocusChangeListener(
				new View.OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						if (!hasFocus) {
							popupMore.dismiss();
						}
					}
				});
		popupMore.setFocusable(true);
		popupMore.showAsDropDown(btnMore, 0, 10);
	}

	/**
	 * The single-Uri callback serves the older openFileChooser hooks, and the array callback
	 * serves onShowFileChooser. Each is answered once in onActivityResult and then cleared, so the
	 * page can ask again.
	 */
	private ValueCallback<Uri> mValueCallback;
	private ValueCallback<Uri[]> mValueCallbackAboveL;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// The camera writes to the EXTRA_OUTPUT file and returns no URI of its own, so the success
		// path uses the imgUri stored by toCamera.
		if (requestCode == CAMERA_REQUEST_COEDE) {
			// 打开照相获取图片
			if (resultCode == RESULT_OK) {

				if (mValueCallbackAboveL != null) {
					Uri results[] = new Uri[] { imgUri };
					mValueCallbackAboveL.onReceiveValue(results);
					mValueCallbackAboveL = null;
				} else if (mValueCallback != null) {
					mValueCallback.onReceiveValue(imgUri);
					mValueCallback = null;
				} else {
					Toast.makeText(this, "照片数据获取失败！", Toast.LENGTH_SHORT).show();
					return;
				}
			} else {
				if (mValueCallbackAboveL != null) {
					// parseResult turns a cancelled or empty result into null, which tells the
					// page that no file was chosen, as the null below does.
					mValueCallbackAboveL.onReceiveValue(WebChromeClient.FileChooserParams
							     .parseResult(resultCode, data));
					mValueCallbackAboveL = null;
				} else if (mValueCallback != null) {
					mValueCallback.onReceiveValue(null);
					mValueCallback = null;
				} else {
					Toast.makeText(this, "拍照失败！", Toast.LENGTH_SHORT).show();
					return;
				}

			}
		}

		else if (requestCode == PIC_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				Uri imgUri = data.getData();

				if (mValueCallbackAboveL != null) {
					Uri results[] = new Uri[] { imgUri };
					mValueCallbackAboveL.onReceiveValue(results);
					mValueCallbackAboveL = null;
				} else if (mValueCallback != null) {
					mValueCallback.onReceiveValue(imgUri);
					mValueCallback = null;
				} else {
					Toast.makeText(this, "照片数据获取失败！", Toast.LENGTH_SHORT).show();
					return;
				}

			} else {
				// A cancelled gallery pick answers whichever callback is waiting with null,
				// meaning no file was chosen.
				if (mValueCallbackAboveL != null) {
					mValueCallbackAboveL.onReceiveValue(null);
					mValueCallbackAboveL = null;
				} else if (mValueCallback != null) {
					mValueCallback.onReceiveValue(null);
					mValueCallback = null;
				}
			}

		}

	}

	/**
	 * getIdentifier returns 0 when no resource of that name and type exists in this package.
	 */
	private int getR(String name, String restype) {
		Resources res = getResources();
		return res.getIdentifier(name, restype, getPackageName());
	}

	/**
	 * Treats null, "" and any casing of "null", such as "NULL", as missing, because string extras
	 * may arrive as the literal text.
	 */
	private boolean isNull(String str) {
		if (TextUtils.isEmpty(str) || "null".equalsIgnoreCase(str)) {
			return true;
		}

		return false;
	}

	/**
	 * When there is no history left, closeUrl(null) sets the result code SUCCESS_CODE with no data
	 * intent and finishes.
	 */
	@Override
	public void onBackPressed() {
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
		webviewSetting = new WebviewSetting(this){

			@Override
			public void setWebViewStyle(WebView webView) {
				super.setWebViewStyle(webView);
				IpuUrlActivity.this.setAcceptThirdPartCookies(webView);
			}

			@Override
			protected void setWebViewCommon(WebSettings webSettings) {
				super.setWebViewCommon(webSettings);
				webSettings.setDomStorageEnabled(true);
			}

			@Override
			protected void setWebViewClient(WebView webView) {
				super.setWebViewClient(webView);
				IpuUrlActivity.this.setWebViewClient();
			}
		};
	}

	private void setAcceptThirdPartCookies(WebView webView)
	{
		// setAcceptThirdPartyCookies exists only from API 21, so older devices skip this step.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
	}

	private void toastCenter(CharSequence msg) {
		Toast mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		mToast.setGravity(Gravity.CENTER, 0, 0);
		mToast.show();
	}
	
	public void closeUrl(String result) {
		closeUrl(result, IpuUrlActivity.SUCCESS_CODE);
	}

	/**
	 * A null result sends no intent. For example, closeUrl("ok") sets result code 1 with the extra
	 * result="ok", then finishes.
	 */
	public void closeUrl(String result, int code) {
		Intent intent = null;
		if (result != null) {
			intent = new Intent();
			intent.putExtra(IpuUrlActivity.KEY_RESULT, result);
		}
		setResult(code, intent);
		finish();
	}

	/**
	 * Web chrome client that drives the loading bar and turns the page's file requests into camera
	 * or gallery activities.
	 */
	public class CameraWebClient extends MobileClient
	{
		public CameraWebClient() {
			super(IpuUrlActivity.this);
		}

		public void onProgressChanged(WebView view, int newProgress)
		{
			// Hides the bar at 100 and otherwise shows it with the current value, for example 40.
			if (newProgress == 100)
				loadingBar.setVisibility(View.GONE);
			else
			{
				loadingBar.setVisibility(View.VISIBLE);
				loadingBar.setProgress(newProgress);
			}
		}

		/**
		 * Older WebView file-chooser hook without an override annotation. This one-argument form
		 * always opens the camera.
		 */
		public void openFileChooser(ValueCallback<Uri> valueCallback)
		{
			mValueCallback = valueCallback;
			toCamera();
		}

		/**
		 * A non-empty capture hint opens the camera; otherwise the gallery opens.
		 */
		public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture)
		{
			mValueCallback = valueCallback;
			if(capture != null && !capture.isEmpty()){
				toCamera();
			}else{
				toPicture();
			}
		}

		/**
		 * Returning true tells WebView that the stored callback will be answered in
		 * onActivityResult.
		 */
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback
				, WebChromeClient.FileChooserParams fileChooserParams)
		{
			mValueCallbackAboveL = valueCallback;
			if(fileChooserParams.isCaptureEnabled()){
				toCamera();
			}else{
				toPicture();
			}
			return true;
		}
	}

	/**
	 * Request codes that onActivityResult matches to tell camera results from gallery results.
	 */
	private static int CAMERA_REQUEST_COEDE = 101;
	private static int PIC_REQUEST_CODE = 102;

	private Uri imgUri;

	//选择图库
	private void toPicture(){
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, PIC_REQUEST_CODE);
	}

	//拍照
	private void toCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		String imgDir = IpuAppInfo.getSdcardAppPath() + "/img";
		File imgDirFile = new File(imgDir);
		if (!imgDirFile.exists()) {
			imgDirFile.mkdirs();
		}
		String imgPath = imgDir + File.separator
				+ new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
		// Kept in a field because the camera's result intent does not carry this URI back.
		imgUri = Uri.fromFile(new File(imgPath));// 文件的存储路径，命名；
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
		startActivityForResult(intent, CAMERA_REQUEST_COEDE);
	}
}
