/*
 * Hosts a classroom web page in an X5-based WebView and drives native RTC video windows laid over
 * it. Public methods such as joinChannel, layoutUserView, pushStream, onUpDownStage and
 * onZoomVideo apply layout and stream commands, and results go back to the page through
 * mWebView.native2Js under numeric string codes. Engine callbacks arrive through
 * IEngineEventHandler, are moved to the UI thread, and end in pushStream or cancelStream. Window
 * state lives in viewList: layoutUserView builds its PlayerView entries once, and later code binds
 * them to user ids, moves their cards onto showstage or zoom slots by copying those slots' layout
 * parameters, and restores them from their own saved parameters. memberMap, rtcModelMap and
 * stageCells hold the member, mute and stage data these decisions read, and reset empties viewList
 * so that a later layoutUserView call can rebuild it.
 */
package com.pritalio.libclass.activities;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.av.xrtc.IEngineEventHandler;
import com.av.xrtc.XrtcEngine;
import com.av.xrtc.params.LocalAudioStats;
import com.av.xrtc.params.LocalVideoStats;
import com.av.xrtc.params.RemoteAudioStats;
import com.av.xrtc.params.RemoteVideoStats;
import com.av.xrtc.params.TipInfo;
import com.av.xrtc.params.UserParam;
import com.av.xrtc.type.ConnStateType;
import com.av.xrtc.type.RenderMode;
import com.av.xrtc.type.RoleType;
import com.av.xrtc.type.RtcType;
import com.pritalio.libclass.R;
import com.pritalio.libclass.XdyClassEngine;
import com.pritalio.libclass.XdyX5WebView;
import com.pritalio.libclass.fragment.WebViewDialogFragment;
import com.pritalio.libclass.model.MemberModel;
import com.pritalio.libclass.model.PlayerView;
import com.pritalio.libclass.model.RtcModel;
import com.pritalio.libclass.model.UserCell;
import com.pritalio.libclass.model.ViewCell;
import com.pritalio.libclass.rtc.XDYRTCStatsManager;
import com.pritalio.libclass.ui.XdyVideoGridContainer;
import com.pritalio.libclass.utils.HeightProvider;
import com.pritalio.libclass.utils.NetWorkUtils;
import com.pritalio.libclass.utils.VolumeChangeObserver;
import com.pritalio.libclass.utils.XDYFileUtils;
import com.pritalio.libclass.utils.XdyNetworkManager;
import com.pritalio.libclass.view.XLoadingView;
import com.pritalio.libclass.view.XdyCardView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Registers itself as the engine's event handler in joinChannel and removes itself in onDestroy
 * and handelWebLeaveChannel, so engine callbacks reach this instance only between those calls.
 */
public class XdyClassActivity extends BaseActivity implements
        VolumeChangeObserver.VolumeChangeListener,
        IEngineEventHandler {

    private final static String TAG = XdyClassActivity.class.getSimpleName();

    /**
     * Request code that checkPermission passes when it asks for storage or media read access.
     */
    private static final int PERMISSION_REQ_CODE = 16;
    /**
     * Request code that hasNecessaryPermission passes when it asks for camera and microphone
     * access; onRequestPermissionsResult handles this code and resumes pushing the local stream
     * when every result is granted.
     */
    private static final int PERMISSION_CAMERA_RECORD_AUDIO = 88;// 摄像机和麦克风
    /**
     * SharedPreferences file and key behind isFirstTime and markAsDone; the flag reads as true
     * until markAsDone stores false, so the permission explanation panel appears on the first
     * missing-permission prompt.
     */
    private static final String PREFS_NAME = "FirstTimePrefs";
    private static final String KEY_FIRST_LAUNCH = "first_launch";
    /**
     * Initial storage permission set; checkPermission replaces it with the set that matches the
     * running API level before it requests anything.
     */
    private String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    private ViewGroup mViewParent;

    // log view
    private TextView logViewer;
    private TextView btnLog;

    // 文件上传控制
    private ValueCallback mUploadCallBackAboveL;
    private ValueCallback mUploadCallBack;

    private XdyX5WebView mWebView;
    private ImageButton reloadButton;

    /**
     * Parent of the video cards that layoutUserView creates; the stage and zoom code moves a card
     * by calling updateViewLayout on this container with another slot's RelativeLayout parameters.
     */
    private XdyVideoGridContainer mXdyVideoGridContainer;

    private ViewGroup mViewInput;
    private TextView tvInput;
    private ImageView ivClose;

    // 用户权限说明相关
    private ViewGroup permissionDescription;

    /**
     * Connectivity and Wi-Fi broadcast receiver whose listener is onNetWorkStatus; isRegistered
     * tracks whether onDestroy still has to unregister it.
     */
    private XdyNetworkManager netWorkChangReceiver;

    private static final int businessId = 0;

    /**
     * Stays true until the first connected event loads mHomeUrl (loadWebViewUrl also clears it),
     * so later connected events do not load the page again through this branch.
     */
    private boolean mIsFirst;
    /**
     * Classroom address. After initWebView it holds the full URL with mobileWeb and appVersion
     * appended, and onPermissionRequest compares request origins against its scheme and authority.
     */
    private String mHomeUrl;
    /**
     * Channel stored by joinChannel. Engine callbacks such as onUserOffline and the first-decoded
     * handlers pass it along, and cancelStream compares it with the channel recorded on each
     * window.
     */
    private String mChannelId;
    private String mSubChannelId;

    /**
     * Every window built by layoutUserView, in layout order. Most lookups scan this list by user
     * role ("host", "normal", "showstage", "zoom", "screenshare", "invisible"), by bound user id,
     * or by upUserId, which records which user currently occupies a stage or zoom slot.
     */
    private List<PlayerView> viewList = new ArrayList<>();
    /**
     * View ids (PlayerView.vid) that onShowFloatBox hides; pushOnPlayerView also checks this list
     * so that a window bound later stays hidden.
     */
    private List<String> hidenViewList = new ArrayList<>();
    /**
     * Members keyed by uid, replaced wholesale by setMemberList; pushStream reads the nickname and
     * role from here and defaults to role "normal" when a uid has no entry.
     */
    private ConcurrentHashMap<Integer, MemberModel> memberMap = new ConcurrentHashMap<>();
    /**
     * Per-remote-uid mute flags (1 muted, 0 unmuted) written by updateRtcModel, addRtcModel and
     * cancelStream; pushOnPlayerView and the first-decoded handlers read the video flag to decide
     * between video and sound-only display.
     */
    private ConcurrentHashMap<Integer, RtcModel> rtcModelMap = new ConcurrentHashMap<>();


    private ViewGroup parentContent;

    AudioManager audioManager;
    /**
     * openDebugView compares its argument against BBK_FLAG; any other value, NORMAL_FLAG included,
     * hides the log views.
     */
    private static final int NORMAL_FLAG = 0;
    private static final int BBK_FLAG = 1;
    /**
     * Set only when XdyClassEngine.joinChannel returns 0. While it is true, further joinChannel
     * calls return at once; handelWebLeaveChannel clears it.
     */
    private boolean mJoinChanneled;

    public List<PlayerView> getViewList() {
        return viewList;
    }

    /**
     * 判断是否MP3影音
     */
    private boolean isMp3 = true;

    /**
     * One-shot guard for handelWebLeaveChannel. The first call sets it so repeated calls return at
     * once, and layoutUserView clears it when the windows are rebuilt.
     */
    boolean isOut = false;

    // 音量
    private VolumeChangeObserver mVolumeChangeObserver;

    //显示日志开关
    boolean debugOpened = false;

    //设置屏幕常亮
    PowerManager powerManager = null;
    PowerManager.WakeLock wakeLock = null;

    /**
     * True between registerReceiver in onCreate and the unregister in onDestroy, so the receiver
     * is unregistered at most once.
     */
    private boolean isRegistered = false;

    /**
     * Stays -1 until joinChannel stores the local uid. Many branches compare engine uids against
     * it to tell the local stream from remote ones.
     */
    public int selfUid = -1;
    /**
     * Set when pushStream starts publishing the local user and cleared by cancelStream; onStart
     * restarts local video only while it is true.
     */
    private boolean isSelfPushStream = false;
    /**
     * Users currently on stage. onUpDownStage replaces the whole list, and pushStream and
     * onDynamicSubscriber check nodeId membership to decide whether a newly bound window moves
     * onto a showstage slot.
     */
    List<UserCell> stageCells = new ArrayList<>();

    List<CardView> showStageViewList = new ArrayList<>();

    // 缓存的goUpLayout，key是uid，value是布局数据
    private HashMap<String, Object> goUpLayoutMap = new HashMap<>();

    // 音量音调
    private PlayerView mediaPlayerView;

    @Override
    public void onVolumeChanged(int volume) {
    }

    public void setStreamMusicVolume() {

    }

    // 根据这个值确定是否有底部虚拟按钮
    private int mSoftKeyHeight = 0;
    /**
     * Latest keyboard height reported by HeightProvider; onInputContent treats anything below 5 as
     * keyboard closed.
     */
    private int mSoftInputHeight = 0;

    /**
     * Set to false when a page load fails with ERROR_HOST_LOOKUP, which makes the next connected
     * network event reload mHomeUrl.
     */
    private boolean webviewState = true;//初始加载状态

    /**
     * True until the first onPageStarted. While it holds, every onNetWorkStatus call leaves the
     * reload button visible, so the user has a way to load the page if the first load never
     * starts.
     */
    private boolean isinitwebview = true;

    /**
     * Sets up the window, views and WebView, works out the classroom URL, and registers the
     * network receiver whose first connected event loads the page. The order matters: the engine
     * and the stats manager are initialised before super.onCreate, the layout has to be inflated
     * before any findViewById, and initWebView must run before mWebView.isExplorer is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        XdyClassEngine.getInstance().init(this.getApplicationContext());

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mVolumeChangeObserver = new VolumeChangeObserver(XdyClassActivity.this);
        mVolumeChangeObserver.setVolumeChangeListener(XdyClassActivity.this);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        mHandler = new Handler(Looper.getMainLooper());

        // FLAG_SECURE keeps the window out of screenshots and screen recordings whenever the
        // engine reports the screenshot state as true.
        if (XdyClassEngine.getInstance().getScreenShotsState() == true) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        // initLocalManager followed by resetLocalManager, so the local statistics that
        // onVideoStats and onAudioStats report start empty for this activity.
        XDYRTCStatsManager.getInstance().initLocalManager();
        XDYRTCStatsManager.getInstance().resetLocalManager();

        super.onCreate(savedInstanceState);

        // DO NOT remove this line
        setContentView(R.layout.activity_live_room);

        // 对状态栏进行优化，隐藏状态栏，填充content
        isShowStatusBar(false);

        // 开启硬件加速
        try {
            // Build.VERSION.SDK is a string, so it is parsed here; any parse failure is swallowed
            // and the window simply goes without the explicit hardware-acceleration flag.
            if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
        } catch (Exception e) {
        }
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        reloadButton = findViewById(R.id.reloadButton);
        reloadButton.setVisibility(View.INVISIBLE);
        mViewParent = findViewById(R.id.webView1);
        logViewer = findViewById(R.id.log_viewer);
        btnLog = findViewById(R.id.log_btn_switch);
        // The log panel starts hidden and keeps at most 41 lines on screen; openDebugView and
        // onBtnLogClicked are what show it.
        logViewer.setVisibility(View.INVISIBLE);
        logViewer.setMaxLines(41);
        btnLog.setVisibility(View.INVISIBLE);
        mViewInput = findViewById(R.id.input_box);
        permissionDescription = findViewById(R.id.permission_description);
        tvInput = findViewById(R.id.et_content);

        ivClose = findViewById(R.id.iv_close);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewInput.setVisibility(View.INVISIBLE);
            }
        });
        // The input box and the permission explanation both start invisible; onInputContent and
        // the permission code show them when needed.
        mViewInput.setVisibility(View.INVISIBLE);
        permissionDescription.setVisibility(View.INVISIBLE);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);

        // The stored maximum width is the longer screen side and the stored maximum height is the
        // shorter one, whatever the orientation. Example: a 1080 x 2340 display gives maxWidth
        // 2340 and maxHeight 1080. Every percentage layout below scales by maxWidth.
        setMaxWidth(((outSize.x > outSize.y) ? outSize.x : outSize.y));
        setMaxHeight(((outSize.x < outSize.y) ? outSize.x : outSize.y));

        // With the example above, the log panel is 2340 / 3 = 780 wide and 1080 - 150 = 930 high.
        logViewer.setLayoutParams(new FrameLayout.LayoutParams(getMaxWidth() / 3, getMaxHeight() - 150));
        logViewer.append("\nonCreate");

        parentContent = findViewById(android.R.id.content);
        // Keeps the floating input box just above the soft keyboard.
        new HeightProvider(this).init().setHeightListener(new HeightProvider.HeightListener() {
            @Override
            public void onHeightChanged(int height) {
                mSoftInputHeight = height;

                Log.i("bugFix", "键盘高度:" + height);

                // Only heights strictly between 50 and 1000 move the box; the 0 reported when the
                // keyboard closes, or an implausibly large value, leaves the last bottom margin in
                // place.
                if (height > 50 && height < 1000) {
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mViewInput.getLayoutParams();
                    layoutParams.bottomMargin = height;

                    mViewInput.setLayoutParams(layoutParams);
                }

                // Any keyboard height change hides a visible input box, so onInputContent has to
                // show it again with fresh text.
                if (mViewInput.getVisibility() == View.VISIBLE) {
                    mViewInput.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Clears any windows and maps left over before the URL and WebView setup begins.
        initData();

        mIsFirst = true;
        // Default classroom address. A url query parameter on the launching Intent's data replaces
        // it, and a non-empty class_url extra then overrides both.
        mHomeUrl = "https://live.classroom.example/class/";
        Uri uri = getIntent().getData();
        if (uri != null && uri.getQueryParameter("url") != null) {
            // reset runs before mXdyVideoGridContainer is looked up; reset checks the container
            // for null, so this early call only clears the lists and maps.
            reset();
            String queryUrl = uri.getQueryParameter("url");
            Log.i("xdylog", "url:" + queryUrl);
            mHomeUrl = queryUrl;

            logViewer.append("\nurl:" + queryUrl);
        }

        String classUrl = getIntent().getStringExtra("class_url");
        if (classUrl == null || classUrl.isEmpty()) {
            classUrl = mHomeUrl;
        }

        // The flags are appended with "&" when the URL already has a query and with "?" otherwise.
        // Example: an address ending in "class/?id=5" becomes
        // "class/?id=5&mobileWeb=true&appVersion=" followed by the native_version string resource.
        if (classUrl.contains("?")) {
            classUrl += "&mobileWeb=true&appVersion=" + getResources().getString(R.string.native_version);
        } else {
            classUrl += "?mobileWeb=true&appVersion=" + getResources().getString(R.string.native_version);
        }

        // 初始化Loading，兼容开关形式，界面传出boolean类型
        if (classUrl.contains("showLoading=true")) {
            showBBKLoading(true);
        } else {
            showBBKLoading(false);
        }

        // initWebView stores classUrl in mHomeUrl, so mHomeUrl carries the appended parameters
        // from here on and every later reload uses the full URL.
        initWebView(classUrl);

        // isExplorer records whether the activity was opened from a link with Intent data;
        // js2Native's "quit" branch reads it to decide whether to reopen the link's url.
        if (uri != null)
            mWebView.isExplorer = true;
        else
            mWebView.isExplorer = false;

        mXdyVideoGridContainer = findViewById(R.id.live_video_grid_layout2);

        // The reload button loads mHomeUrl; onNetWorkStatus decides when the button is visible.
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWebView.loadUrl(mHomeUrl);
            }
        });

        // 网络连上时加载网页，状态报给网页
        netWorkChangReceiver = new XdyNetworkManager();
        // Connectivity and Wi-Fi state broadcasts both feed onNetWorkStatus; the first connected
        // event is what loads the page, since initWebView never loads a URL itself.
        netWorkChangReceiver.setListener(this::onNetWorkStatus);
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(netWorkChangReceiver, filter);
        isRegistered = true;
    }

    private Handler mHandler;
    private Runnable mRunnable;

    /**
     * true shows the status bar and lays content out beneath it with an opaque black navigation
     * bar; false hides the status bar through FLAG_FULLSCREEN together with immersive system-UI
     * flags, so a swipe reveals the bars only for a moment.
     */
    private void isShowStatusBar(boolean showStatus) {
        if (showStatus) {
            Window window = getWindow();
            View decorView = window.getDecorView();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(0);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.setNavigationBarColor(0xff000000);
            // 使内容延伸到状态栏
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        } else {
            Window window = getWindow();
            View decorView = window.getDecorView();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(0);
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            int uiOptions =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Destroys every window and clears the member, mute and stage data. Unlike reset, it does not
     * empty the grid container.
     */
    private void initData() {
        for (PlayerView playerView : viewList) {
            if (playerView != null) {
                playerView.destroy();
            }
        }
        viewList.clear();
        memberMap.clear();
        rtcModelMap.clear();
        stageCells.clear();
    }

    /**
     * Creates the X5 WebView, wires the chrome client that handles file choosing and permission
     * requests and the shared webViewClient, and adds the view full-size into mViewParent. The
     * page is not loaded here; the first connected network event or loadWebViewUrl loads it.
     */
    private void initWebView(String classUrl) {
        mHomeUrl = classUrl;
        mWebView = new XdyX5WebView(this, null);

        // From Android P on, each process using WebView needs its own data directory, so when this
        // activity runs in a process whose name differs from the package name, that process name
        // becomes the directory suffix.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = getProcessName(this);
            String packageName = getPackageName();
            if (!packageName.equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }

        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String captureType) {
                mUploadCallBack = uploadMsg;
                xdyStartActivityForResult();
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

                mUploadCallBackAboveL = filePathCallback;
                xdyStartActivityForResult();
                return true;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // 只给教室页面（与 mHomeUrl 同源）授权摄像头和麦克风
                Uri home = Uri.parse(mHomeUrl);
                if (TextUtils.equals(request.getOrigin().getScheme(), home.getScheme())
                        && TextUtils.equals(request.getOrigin().getAuthority(), home.getAuthority())) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }
        });

        mWebView.setWebViewClient(webViewClient);

        mViewParent.addView(mWebView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Creates and syncs the legacy cookie manager so cookies are flushed to storage for the
        // freshly created WebView.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().sync();
    }

    /**
     * 获取进程号对应的进程名
     *
     * @param context
     * @return 进程名
     */
    private String getProcessName(Context context) {
        if (context == null) return null;

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == android.os.Process.myPid()) {
                return processInfo.processName;
            }
        }

        return null;
    }

    @Override
    public void onNetWorkStatus(boolean connected) {
        if (connected && mIsFirst) {
            mWebView.loadUrl(mHomeUrl);
            mIsFirst = false;
        }

        logViewer.append("\nwifi=>" + connected + " mIsFirst=>" + mIsFirst);

        // While connected, the reload button is hidden unless isinitwebview is still true below;
        // webviewState false means the last load failed on DNS, so the page is reloaded and the
        // flag reset.
        if (connected) {
            if (reloadButton.getVisibility() == View.VISIBLE) {
                reloadButton.setVisibility(View.INVISIBLE);
            }
            //直播影音：断网后重新进入连网的场合，webview是需要刷新的
            if (!webviewState) {
                mWebView.loadUrl(mHomeUrl);
                webviewState = true;
            }
        } else {
            // startDelayTask replaces any earlier pending reload, so a burst of disconnect events
            // leaves a single reload 1500 ms after the last one; onPageFinished and onDestroy
            // cancel it.
            reloadButton.setVisibility(View.INVISIBLE);
            startDelayTask();
        }

        //icon刷新场合
        if (isinitwebview == true) {
            // Runs after the branches above, so until the first onPageStarted the reload button
            // ends up visible whether or not the network is up.
            reloadButton.setVisibility(View.VISIBLE);
        }

        // Reported on every network event, including the first one that triggers the load; if the
        // page is not ready yet, native2Js is the one that receives the call.
        reportNetworkState(connected);
    }

    /**
     * Sends {"online": networkState} to the page under code "2050"; nothing is sent while mWebView
     * is null.
     */
    public void reportNetworkState(boolean networkState) {
        JSONObject joData = new JSONObject();
        joData.put("online", networkState);
        if (null != mWebView) mWebView.native2Js("2050", 0, "网络状态",joData);
    }

    //调用上传图片
    private void xdyStartActivityForResult() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        //跳转到选择文件页面
        XdyClassActivity.this.startActivityForResult(

                //android 系统会根据打开方式，跳转的系统自带的选择文件页面
                Intent.createChooser(i,
                        getBaseContext().getResources().getString(R.string.select_image)

                ), 0);
    }

    /**
     * 上传文件回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Only request code 0, the image picker, is handled. A picked Uri goes to the multi-file
        // callback, which is then cleared; in every other case, a cancel, a missing Uri or no
        // multi-file callback waiting, clearUploadMessage answers null.
        super.onActivityResult(requestCode, resultCode, intent);
        // 0是请求上传本地文件的方法的请求码
        if (requestCode == 0) {
            // A result counts only when the picker returned RESULT_OK with data; a cancel or a
            // null Intent gives null and falls through to clearUploadMessage.
            Uri result = (intent == null || resultCode != RESULT_OK) ? null : intent.getData();
            if (result != null) {
                //获取上传本地文件的路径
                XDYFileUtils.getFilePathByUri(XdyClassActivity.this, result);
                if (null != mUploadCallBackAboveL && result != null) {
                    //此处将获取到的本地文件的Uri传给web
                    mUploadCallBackAboveL.onReceiveValue(new Uri[]{

                            result

                    });

                    mUploadCallBackAboveL = null;

                    return;

                }

            }

            //上传失败回调的js
            clearUploadMessage();

        }
    }

    /**
     * 上传文件失败回调的js
     */
    private void clearUploadMessage() {

        // Hands null to whichever chooser callback is still pending and clears it, which cancels
        // the page's file request so the page can start a new one.
        if (null != mUploadCallBackAboveL) {

            mUploadCallBackAboveL.onReceiveValue(null);

            mUploadCallBackAboveL = null;

        }

        if (null != mUploadCallBack) {

            mUploadCallBack.onReceiveValue(null);

            mUploadCallBack = null;

        }

    }

    /**
     * Builds a Uri array from the Intent. A ClipData with several items gives one entry per item,
     * and a non-null data string replaces the array with that single Uri.
     */
    private void onActivityResultAboveL(Intent intent) {
        if (intent == null) {
            return;
        }

        String dataString = intent.getDataString();
        ClipData clipData = intent.getClipData();
        Uri[] results = null;
        if (clipData != null) {
            results = new Uri[clipData.getItemCount()];
            for (int i = 0; i < clipData.getItemCount(); i++) {
                ClipData.Item item = clipData.getItemAt(i);
                Uri uri = item.getUri();
                results[i] = uri;
            }
        }
        if (dataString != null) {
            results = new Uri[]{Uri.parse(dataString)};
        }
    }

    /**
     * The engine is owned by the XdyClassEngine singleton and can be null; most callers here check
     * it before use.
     */
    protected XrtcEngine rtcEngine() {
        return XdyClassEngine.getInstance().getRtcEngine();
    }

    /**
     * Attaches the local or the remote video of uid to parentView through the engine and returns
     * its result code; callers treat any value of 0 or more as success. channelId is only logged.
     */
    protected int setupVideo(FrameLayout parentView, int uid, boolean setupLocal, RenderMode renderMode, String channelId) {
        Log.d("xdylog", "setupVideo: " + uid + ", channel: " + channelId);
        if (setupLocal) {
            UserParam userParam = new UserParam(uid);
            return rtcEngine().setLocalVideo(parentView, true, renderMode, userParam);
        } else {
            UserParam userParam = new UserParam(uid);
            return rtcEngine().setRemoteVideo(parentView, true, renderMode, userParam);
        }
    }

    /**
     * Returns the first window bound to uid. Windows that are not bound carry user id 0, so a call
     * with uid 0 returns the first free window.
     */
    protected PlayerView getPlayerViewByUid(int uid) {
        for (PlayerView playerView : viewList) {
            if (playerView != null
                    && playerView.getUserId() == uid) {
                return playerView;
            }
        }
        return null;
    }

    protected void registerRtcEventHandler(IEngineEventHandler handler) {
        XdyClassEngine.getInstance().registerEventHandler(handler);
    }

    protected void removeRtcEventHandler(IEngineEventHandler handler) {
        XdyClassEngine.getInstance().removeEventHandler(handler);
    }

    /**
     * Builds the windows from percentage cells, but only when viewList is empty; to lay out again,
     * reset (or another path that empties viewList) has to run first. Every cell becomes a hidden
     * XdyCardView inside mXdyVideoGridContainer, wrapped in a PlayerView that remembers its role,
     * its buttons and its own layout parameters.
     */
    public void layoutUserView(List<ViewCell> cells) {
        // 只在当前没有窗口时重新布局
        if (viewList.size() <= 0) {
            // Exceptions are printed and swallowed, so a failing cell leaves the windows built
            // before it in viewList and the container.
            try {
                for (PlayerView playerView : viewList) {
                    if (playerView != null) {
                        playerView.destroy();
                    }
                }
                viewList.clear();

                isOut = false;
                int screenshareWidth = 0;
                int screenshareHeight = 0;
                int screenshareTop = 0;
                int screenshareLeft = 0;
                int showstageHeight = 0;
                int showstageWidth = 0;
                boolean bShowstageOpenDrag = false;
                boolean bShowstageOpenZoomControl = false;

                // Cells are processed in list order. The screenshare and showstage geometry
                // captured below is copied into the current card and every later one, so cards
                // created before those cells in the list keep zeros.
                for (Iterator<ViewCell> iter = cells.iterator(); iter.hasNext(); ) {
                    ViewCell viewCell = iter.next();

                    double maxWidth = getMaxWidth();
                    // Width, height, left, top and radius are all percentages of maxWidth, rounded
                    // up, so vertical values scale with width too. Example: maxWidth 2000 and a
                    // cell of width 25, height 15, top 10 give a 500 x 300 card placed 200 from
                    // the top.
                    int w = (int) Math.ceil(viewCell.width * maxWidth * 0.01);
                    int h = (int) Math.ceil(viewCell.height * maxWidth * 0.01);
                    int left = (int) Math.ceil(viewCell.left * maxWidth * 0.01);
                    int top = (int) Math.ceil(viewCell.top * maxWidth * 0.01);
                    int radius = (int) Math.ceil(maxWidth * viewCell.radius * 0.01);

                    if (viewCell.userRole != null &&
                            viewCell.userRole.equals("screenshare")) {
                        screenshareHeight = h;
                        screenshareWidth = w;
                        screenshareLeft = left;
                        screenshareTop = top;
                    }

                    if (viewCell.userRole != null &&
                            viewCell.userRole.equals("showstage")) {
                        showstageHeight = h;
                        showstageWidth = w;
                        bShowstageOpenDrag = viewCell.openDrag;
                        bShowstageOpenZoomControl = viewCell.openZoomControl;
                    }

                    XdyCardView cardView = new XdyCardView(getBaseContext());
                    cardView.setId(cardView.hashCode());
                    cardView.setRadius(radius);
                    // Cards start GONE; a successful pushOnPlayerView makes them VISIBLE once a
                    // stream is bound.
                    cardView.setVisibility(View.GONE);
                    // 大窗口的坐标和宽高
                    cardView.docX = screenshareLeft;
                    // Document (screenshare) geometry and showstage size known so far, stored on
                    // the card for XdyCardView's drag and zoom handling.
                    cardView.docY = screenshareTop;
                    cardView.docW = screenshareWidth;
                    cardView.docH = screenshareHeight;

                    cardView.viewH = showstageHeight;
                    cardView.viewW = showstageWidth;

                    cardView.isOpenZoomControl = bShowstageOpenZoomControl;
                    cardView.isOpenDrag = bShowstageOpenDrag;

                    // A PlayerView pairs the card with its binding state: bound user id, upUserId
                    // (the user it hosts when it is a stage or zoom slot), playing flag, mute
                    // flags and the saved home layout parameters.
                    PlayerView playerView = new PlayerView();
                    playerView.setCardView(cardView);

                    // Only roles that can show a stream get a video surface; showstage, invisible
                    // and zoom cells, and cells with a null role, are placeholders whose layout
                    // parameters other cards borrow.
                    if (viewCell.userRole != null &&
                            !viewCell.userRole.equals("showstage") &&
                            !viewCell.userRole.equals("invisible") &&
                            !viewCell.userRole.equals("zoom")
                    ) {
                        playerView.createVideoView(getBaseContext(), 0, "");
                        playerView.getCardView().setVisibility(View.INVISIBLE);
                    }
                    // volumeBtn and zoomBtn are passed through both as web state and as the button
                    // visibility; the mute-button flags are on only when the cell's value is
                    // exactly 1.
                    playerView.setWebVolumeState(viewCell.volumeBtn);

                    playerView.setWebZoomState(viewCell.zoomBtn);

                    playerView.setUserRole(viewCell.userRole);
                    playerView.setPlaying(false);
                    // A fresh window is unbound: user id 0, no hosted user, not playing.
                    playerView.setUserId(0);
                    playerView.setUpUserId(0);
                    playerView.setRadius(radius);
                    playerView.zoomBtnHidden(viewCell.zoomBtn);
                    playerView.soundBtnHidden(viewCell.volumeBtn);
                    playerView.vid = viewCell.id;
                    playerView.videoAudioBtnBool = viewCell.videoAudioBtn == 1;
                    playerView.videoMuteBtnBool = viewCell.videoMuteBtn == 1;
                    playerView.audioMuteBtnBool = viewCell.audioMuteBtn == 1;

                    viewList.add(playerView);

                    // The screenshare window is kept as mediaPlayerView and forced to volume state
                    // 1, so pushOnPlayerView shows its sound button for remote streams.
                    if (viewCell.userRole != null &&
                            viewCell.userRole.equals("screenshare")) {
                        mediaPlayerView = playerView;
                        playerView.setWebVolumeState(1);
                    }

                    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(w, h);
                    rlp.topMargin = top;
                    rlp.leftMargin = left;
                    rlp.alignWithParent = true;
                    mXdyVideoGridContainer.addView(cardView, rlp);
                    // These parameters are the window's home slot: cancelStream, clearViews,
                    // onUpDownStage and the zoom code restore the card with them, and stage and
                    // zoom slots lend theirs to other cards.
                    playerView.setLayoutParams(rlp);

                    // Card taps bring the card to the front; sound and zoom buttons go to
                    // onVolumeClick and onZoomClick; the mute buttons go to the web mute handlers;
                    // unpublish always cancels the local user's stream, whatever userId the card
                    // reports.
                    playerView.setTouchCallBack(new PlayerView.touchCallBack() {
                        @Override
                        public void cardViewCallBack(View cardView, int userId) {
                            cardView.bringToFront();
                        }

                        @Override
                        public void soundCallBack(boolean muted, int userId) {
                            onVolumeClick(userId, muted);
                        }

                        @Override
                        public void zoomCallBack(boolean zoomed, int userId) {
                            onZoomClick(userId, zoomed);
                        }

                        @Override
                        public void unpulishCallBack(int userId) {
                            cancelStream(selfUid, mChannelId);
                        }

                        @Override
                        public void audioMuteCallBack(boolean audioMuted, int userId) {
                            handleWebMuteAudio(userId, audioMuted);
                        }

                        @Override
                        public void videoMuteCallBack(boolean videoMuted, int userId) {
                            handleWebMuteVideo(userId, videoMuted);
                        }
                    });

                    Log.i("xdylog", "layoutUserView add playerView uid:" + 0 + " userRole:" + viewCell.userRole);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds uid's stream to playerView when the window is free or already shows that same uid, and
     * returns false for a null or occupied window. A successful setupVideo marks the window
     * playing and visible; mute flags, channel and sound-only display are applied either way, and
     * a local push is reported to the page under code "2005".
     */
    public boolean pushOnPlayerView(PlayerView playerView, int uid, String nickname,
                                    boolean enableVideo, boolean enableAudio,
                                    boolean setupLocal, RenderMode renderMode, String channelId) {
        if (playerView != null && (
                !playerView.isPlaying()
                        || playerView.getUserId() == uid)) {
            // Sound-only display is the default until the mute checks below decide whether video
            // should show.
            playerView.setOnlySound(true);

            // The user id and nickname are written when the window is free, or when it has no
            // video surface, as with placeholder roles.
            if (!playerView.isPlaying()
                    || playerView.getVideoParentView() == null) {
                playerView.setUserId(uid);
                playerView.getNameView().setText(nickname);
            }
            // A negative result leaves the window not playing and hidden, so later pushes still
            // treat it as free.
            int ret = setupVideo(playerView.getVideoParentView(), uid, setupLocal, renderMode, channelId);
            if (ret >= 0) {
                playerView.setSetupVideo(true);
                playerView.setPlaying(true);
                playerView.getCardView().setVisibility(View.VISIBLE);

                playerView.setPlaying(true);

            }

            playerView.setVideoMuted(!enableVideo);
            playerView.setAudioMuted(!enableAudio);
            playerView.setChannelId(channelId);

            // For the local user, the engine's local mute states follow enableVideo and
            // enableAudio, and the page receives status 1 when setupVideo failed and 0 otherwise.
            if (setupLocal) {
                if (rtcEngine() != null) {
                    rtcEngine().muteLocalVideoStream(!enableVideo);
                    rtcEngine().muteLocalAudioStream(!enableAudio);
                }
                playerView.setOnlySound(!enableVideo);

                JSONObject joData = new JSONObject();
                joData.put("uid", uid);
                joData.put("video", enableVideo);
                joData.put("audio", enableAudio);
                joData.put("setupVideo", ret);
                if (mWebView != null) mWebView.native2Js("2005", ret < 0 ? 1 : 0, "推流开音视频",joData);
            }

            // For remote users, an RtcModel video flag of 1 means sound only; without a model the
            // window stays sound-only from the default above.
            if (uid != selfUid) {
                RtcModel rtcModel = rtcModelMap.get(uid);
                if (rtcModel != null) {
                    if (rtcModel.getVideoMute() == 1) {
                        playerView.setOnlySound(true);
                    } else {
                        playerView.setOnlySound(false);
                    }
                }
            }

            // The fixed uids 2019052200 and 2020051200 hide the name label and always show video,
            // as used for the screenshare window.
            if (uid == 2019052200 ||
                    uid == 2020051200
            ) {
                playerView.nameView.setVisibility(View.INVISIBLE);
                playerView.setOnlySound(false);
            } else {
                playerView.nameView.setVisibility(View.VISIBLE);
            }

            // With web volume state 1, the sound button appears on remote streams and is hidden on
            // the local user's own window.
            if (playerView.getWebVolumeState() == 1) {
                if (playerView.getUserId() == selfUid) {
                    playerView.getCardView().getSoundBtn().setVisibility(View.GONE);
                } else {
                    playerView.getCardView().getSoundBtn().setVisibility(View.VISIBLE);

                }
            }
            if (hidenViewList.contains(playerView.vid)) {
                playerView.getCardView().setVisibility(View.INVISIBLE);
            }
            return true;
        }
        return false;
    }

    /**
     * Picks and fills the window for uid, announces the attempt to the page log, and returns the
     * window or null. The local user first needs camera and microphone permission and the anchor
     * role. Hosts take the first host window; normal users reuse their window or take a free one,
     * subject to dynamic subscription; invisible users get no window. A window for an on-stage
     * user is then moved onto a free showstage slot.
     */
    public PlayerView pushStream(int uid, boolean enableVideo, boolean enableAudio, boolean setupLocal, String channelId) {
        Log.i("msg-xdylog", "pushStream uid:" + uid + " video:" + enableVideo + " audio:" + enableAudio);
        PlayerView targetPlayerView = null;

        JSONObject joTmp = new JSONObject();
        joTmp.put("pushStream", "原生准备推流");
        joTmp.put("uid", uid);
        joTmp.put("video", enableVideo);
        joTmp.put("audio", enableAudio);
        joTmp.put("channle", channelId);
        uploadLog(uid, joTmp);

        if (uid == selfUid) {
            // Without camera and microphone permission, the request is started and null is
            // returned; onRequestPermissionsResult calls pushStream again when the grant arrives.
            if (!hasNecessaryPermission()) {
                joTmp = new JSONObject();
                joTmp.put("权限检查", "必要权限授权失败");
                uploadLog(uid, joTmp);
                return targetPlayerView;
            }

            isSelfPushStream = true;

            if (rtcEngine() != null) {
                // A nonzero switchRole result is only logged to the page; publishing continues
                // regardless.
                if (rtcEngine().switchRole(RoleType.ANCHOR) != 0) {
                    joTmp = new JSONObject();
                    joTmp.put("切换角色", "切换角色失败");

                    uploadLog(uid, joTmp);
                }
            }
        }

        // Under dynamic subscription, a remote uid missing from idsDynamicSubscriber has its
        // existing binding cancelled and its remote audio and video muted. cancelStream gets an
        // empty channel here, so windows that record a channel are left bound; the window search
        // below still runs.
        if (uid > 0 &&
                uid != selfUid &&
                !idsDynamicSubscriber.contains(uid) &&
                XdyClassEngine.getInstance().isVideoDynamicSubscribe()) {

            cancelStream(uid, "");

            if (rtcEngine() != null) {
                Log.i("msg-xdylog", "muteRemoteAudioStream and muteRemoteVideoStream");
                rtcEngine().muteRemoteAudioStream(UserParam.create(uid), true);
                rtcEngine().muteRemoteVideoStream(UserParam.create(uid), true);
            }
        }

        // An assistant is turned into host in the member map itself, so this and every later
        // lookup for that uid place it in the host window.
        MemberModel memberModel = memberMap.get(uid);
        if (memberModel != null
                && memberModel.getUserRole() != null
                && memberModel.getUserRole().equals("assistant")) { // 助教显示在主播窗口
            memberModel.setUserRole("host");
        }
        // A uid with no member entry is pushed as a "normal" user with an empty nickname.
        String nickName = (memberModel != null) ? memberModel.getUserName() : "";
        String userRole = (memberModel != null) ? memberModel.getUserRole() : "normal";

        RtcModel rtcModel = rtcModelMap.get(uid);

        if (userRole.equals("host")) {
            PlayerView targetHostView = null;
            for (PlayerView playerView : viewList) {
                if (playerView != null
                        && playerView.getUserRole().equals("host")) {
                    targetHostView = playerView;
                    break;
                }
            }

            // The first host window is used even if it is null or busy; pushOnPlayerView then
            // returns false, yet the window is still returned and goes through the stage handling
            // below.
            pushOnPlayerView(targetHostView,
                    uid,
                    nickName,
                    enableVideo,
                    enableAudio,
                    (uid == selfUid),
                    RenderMode.HIDDEN,
                    channelId
            );
            targetPlayerView = targetHostView;
        } else if (userRole.equals("normal")) {
            // No break, so when several playing windows carry uid, the last one in viewList wins.
            boolean foundUid = false;
            PlayerView targetNormalView = null;
            for (PlayerView playerView : viewList) {
                if (playerView.isPlaying()
                        && playerView.getUserId() == uid) {
                    targetNormalView = playerView;
                    foundUid = true;
                }
            }

            if (!foundUid) {
                for (PlayerView playerView : viewList) {
                    if (playerView != null
                            && playerView.getUserRole().equals("normal")
                            && !playerView.isPlaying()) {
                        targetNormalView = playerView;
                        break;
                    }
                }
                if (targetNormalView != null) {
                    // Under dynamic subscription a remote uid needs a free normal window plus
                    // either a place in idsDynamicSubscriber or a place on stage; otherwise the
                    // target is dropped and null is returned.
                    if (XdyClassEngine.getInstance().isVideoDynamicSubscribe() &&
                            uid != selfUid) {
                        if (idsDynamicSubscriber.contains(uid)) {
                            pushOnPlayerView(targetNormalView,
                                    uid,
                                    nickName,
                                    enableVideo,
                                    enableAudio,
                                    (uid == selfUid),
                                    RenderMode.HIDDEN,
                                    channelId
                            );
                        } else {
                            boolean isInStage = false;
                            for (UserCell userCell : stageCells) {
                                if (userCell.nodeId == uid) {
                                    isInStage = true;
                                }
                            }
                            if (isInStage) {
                                pushOnPlayerView(targetNormalView,
                                        uid,
                                        nickName,
                                        enableVideo,
                                        enableAudio,
                                        (uid == selfUid),
                                        RenderMode.HIDDEN,
                                        channelId
                                );
                            } else {
                                targetNormalView = null;
                            }
                        }
                    } else {
                        pushOnPlayerView(targetNormalView,
                                uid,
                                nickName,
                                enableVideo,
                                enableAudio,
                                (uid == selfUid),
                                RenderMode.HIDDEN,
                                channelId
                        );
                    }
                }

            } else {
                // An already bound window is pushed again, which sets up the video surface once
                // more and refreshes the mute and display state.
                if (targetNormalView != null) {
                    pushOnPlayerView(targetNormalView,
                            uid,
                            nickName,
                            enableVideo,
                            enableAudio,
                            (uid == selfUid),
                            RenderMode.HIDDEN,
                            channelId
                    );
                }
            }

            targetPlayerView = targetNormalView;
        } else if (userRole.equals("invisible")) {
            // 隐身用户不占用窗口，只处理本地音频
            if (uid == selfUid) {
                // Invisible users only affect local audio; nothing is shown and the method returns
                // null.
                if (rtcEngine() != null) {
                    rtcEngine().muteLocalAudioStream(!enableAudio);
                }
            }
        }

        if (targetPlayerView != null) {
            boolean onStage = false;
            for (UserCell userCell : stageCells) {
                if (userCell.nodeId == uid) {
                    onStage = true;
                }
            }

            // An on-stage user whose window no showstage slot hosts yet takes the first free slot:
            // the card takes the slot's radius and layout parameters and is marked up, and the
            // slot records the user as upUserId.
            if (onStage) {
                boolean onStageUp = false;
                for (PlayerView playerView : viewList) {
                    if (playerView.getUserRole().equals("showstage")
                            && playerView.getUpUserId() == uid) {
                        onStageUp = true;
                    }
                }

                if (!onStageUp) {
                    PlayerView targetStageView = null;
                    for (PlayerView playerView : viewList) {
                        if (playerView.getUserRole().equals("showstage")
                                && playerView.getUpUserId() == 0) {
                            targetStageView = playerView;
                            break;
                        }
                    }

                    if (targetStageView != null) {
                        targetPlayerView.getCardView().setRadius(targetStageView.getRadius());
                        targetPlayerView.getCardView().setIsUp(true);
                        mXdyVideoGridContainer.updateViewLayout(targetPlayerView.getCardView(), targetStageView.getLayoutParams());
                        targetStageView.setUpUserId(targetPlayerView.getUserId());

                        // 应用缓存的goUpLayout布局
                        JSONObject layoutParams = (JSONObject) goUpLayoutMap.get(String.valueOf(targetPlayerView.getUserId()));
                        // A layout the page sent earlier for this uid overrides the slot geometry.
                        if (layoutParams != null) {
                            onGoUpLayoutUpdate(layoutParams);
                        }
                    }
                }
            }

            // The dynamic-subscription cancel runs again after placement, so a non-subscribed
            // remote uid whose window records no channel ends unbound and muted even though a
            // window was chosen.
            if (uid > 0 &&
                    uid != selfUid &&
                    !idsDynamicSubscriber.contains(uid) &&
                    XdyClassEngine.getInstance().isVideoDynamicSubscribe()) {

                cancelStream(uid, "");

                if (rtcEngine() != null) {
                    rtcEngine().muteRemoteAudioStream(UserParam.create(uid), true);
                    rtcEngine().muteRemoteVideoStream(UserParam.create(uid), true);
                }
            }

            if (uid == selfUid) {
                targetPlayerView.setSelf(true);
            }
        }

        return targetPlayerView;
    }

    /**
     * Stops showing uid. For the local user it drops to the audience role, mutes and detaches
     * local capture, and reports code "2008"; for a remote user it detaches the remote view.
     * Windows bound to uid are then returned to their home slot, unbound and hidden, stage or zoom
     * slots hosting uid are freed, and the uid's RtcModel is marked fully muted.
     */
    public void cancelStream(int uid, String channelId) {

        Log.i("xdylog", "cancelStream uid:" + uid);

        if (uid == selfUid) {
            if (rtcEngine() != null) {
                rtcEngine().switchRole(RoleType.AUDIENCE);
            }

            isSelfPushStream = false;
        }

        // The window has to be looked up before the reset loop below sets its user id to 0, or the
        // engine could not be told which view to detach.
        PlayerView targetPlayerView = getPlayerViewByUid(uid);

        if (uid == selfUid) {
            if (rtcEngine() != null) {
                rtcEngine().muteLocalAudioStream(true);
                rtcEngine().muteLocalVideoStream(true);
                if (targetPlayerView != null) {
                    rtcEngine().setLocalVideo(targetPlayerView.getVideoParentView(),
                            false,
                            RenderMode.HIDDEN,
                            new UserParam(uid));
                }
            }
            JSONObject joData = new JSONObject();
            joData.put("uid", uid);
            if (mWebView != null) mWebView.native2Js("2008", 1, "取消推流",joData);
        } else {
            if (rtcEngine() != null) {
                if (targetPlayerView != null) {
                    rtcEngine().setRemoteVideo(targetPlayerView.getVideoParentView(),
                            false,
                            RenderMode.HIDDEN,
                            new UserParam(uid));
                }
            }
        }

        // Windows showing uid are unbound; windows that only host uid in a stage or zoom slot just
        // have upUserId cleared.
        for (PlayerView playerView : viewList) {
            if (playerView != null
                    && playerView.getUserId() == uid) {
                // 窗口已绑定其他频道时不取消
                if (!playerView.getChannelId().isEmpty()) {
                    // A window that records a channel is released only when the same non-empty
                    // channel is given. Any other case returns from the whole method, so later
                    // windows and the RtcModel update are skipped. Example: a window recorded with
                    // channel "c1" survives cancelStream(uid, ""), though the engine calls above
                    // have already run.
                    if (channelId.isEmpty()
                            || !channelId.equals(playerView.getChannelId())) {
                        return;
                    }
                }
                Log.i("xdylog", "cancelStream playerView.setPlaying(false) uid:" + uid);
                playerView.setPlaying(false);
                playerView.setViewState(0, 0);
                playerView.setUserId(0);
                playerView.setUpUserId(0);
                playerView.setSetupVideo(false);
                playerView.getCardView().setRadius(playerView.getRadius());
                playerView.getSoundBtn().setSelected(false);
                playerView.getZoomBtn().setSelected(false);
                playerView.getVideoMuteBtn().setSelected(false);
                playerView.getAudioMuteBtn().setSelected(false);

                // The card goes back to its own home parameters from layoutUserView, undoing any
                // stage or zoom move.
                playerView.getCardView().setLayoutParams(playerView.getLayoutParams());
                playerView.getCardView().setVisibility(View.INVISIBLE);
                playerView.setSelf(false);
            } else if (playerView != null
                    && playerView.getUpUserId() == uid) {
                playerView.setUpUserId(0);
            }
        }

        // The model is only updated if it exists; no new model is created for a uid seen here for
        // the first time.
        RtcModel rtcModel = rtcModelMap.get(uid);
        if (rtcModel != null) {
            rtcModel.setAudioMute(1);
            rtcModel.setVideoMute(1);
        }
    }

    /**
     * Mutes both local streams through the engine when it exists.
     */
    private void initPlayerState() {
        if (rtcEngine() != null) {
            rtcEngine().muteLocalVideoStream(true);
            rtcEngine().muteLocalAudioStream(true);
        }
    }

    /**
     * Replaces the member map with the given list and refreshes the name label of every playing
     * window already bound to one of the uids; duplicate uids keep the last entry.
     */
    public void setMemberList(List<MemberModel> memberList) {
        memberMap.clear();
        for (MemberModel memberModel : memberList) {
            memberMap.put(memberModel.getUid(), memberModel);

            PlayerView playerView = getPlayerViewByUid(memberModel.getUid());
            if (playerView != null && playerView.isPlaying()) {
                playerView.getNameView().setText(memberModel.getUserName());
            }
        }
    }

    /**
     * Joins the main channel once through XdyClassEngine and stores selfUid and mChannelId before
     * the attempt. A nonzero result is logged to the page; the handler is registered on both
     * paths, so engine callbacks still reach this activity after a failed join.
     */
    public void joinChannel(String channelName,
                            int uid,
                            String appId,
                            String domain,
                            String secretKey,
                            String sdkType,
                            String channelMode,
                            String channelKey,
                            String videoProfile,
                            boolean videoDynamicSubscribe) {
        // Returns before touching selfUid or the channel when an earlier join succeeded; only
        // handelWebLeaveChannel clears the flag.
        if (mJoinChanneled) {
            return;
        }

        selfUid = uid;
        mChannelId = channelName;

        int code = XdyClassEngine.getInstance().joinChannel(this, channelName, uid,
                appId, domain, secretKey, sdkType, channelMode, channelKey, videoProfile, videoDynamicSubscribe);
        if (code == 0) {
            mJoinChanneled = true;
        } else {
            mJoinChanneled = false;
        }

        if (!mJoinChanneled) {
            JSONObject joData = new JSONObject();
            joData.put("joinChannel", channelName);
            joData.put("joinChanneled", mJoinChanneled);

            uploadLog(selfUid, joData);
        }

        registerRtcEventHandler(this);
    }

    /**
     * Records the sub-channel name and hands the join to XdyClassEngine; appId is not forwarded.
     */
    public void joinSubChannel(String subChannelName,
                               int uid,
                               String appId,
                               String token) {
        mSubChannelId = subChannelName;
        XdyClassEngine.getInstance().joinSubChannel(subChannelName,
                uid,
                token);

    }

    /**
     * Engine callback for a successful join, moved to the UI thread. It marks the WebView joined,
     * switches to the speakerphone and applies the saved playback volume, then reports code "2003"
     * with the uid and the engine's RTC type.
     */
    @Override
    public void onJoinChannelSuccess(final String channel, final UserParam.UUID uuid) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logViewer.append("onJoinChannelSuccess=>" + channel + "\n");
                if (mWebView != null) {
                    mWebView.setJoinChanneled(true);
                }
                // 加入频道后调节播放音量
                SharedPreferences sharedPreferences = getSharedPreferences("sp_volumeValue", MODE_PRIVATE);
                // A missing value reads as 101 and a stored 0 becomes 100. Example: saved 150
                // applies 150 and reports gain on; saved 80 applies 80 with no report; nothing
                // saved applies 101 and reports gain on if the call returns 0.
                int progress = sharedPreferences.getInt("volumeValue", 101);
                if (progress == 0) {
                    progress = 100;
                }

                rtcEngine().setEnableSpeakerphone(true);
                int ret = rtcEngine().adjustPlaybackVolume(progress);

                if (progress > 100 && ret == 0) {
                    JSONObject joData = new JSONObject();
                    joData.put("uid", selfUid);
                    if (mWebView != null) mWebView.native2Js("2020", ret, "开启声音增益",joData);
                }

                JSONObject joData = new JSONObject();
                joData.put("uid", selfUid);
                joData.put("rtcType", XrtcEngine.getRtcType());
                if (mWebView != null) mWebView.native2Js("2003", 0, "加入频道",joData);
            }
        });
    }

    /**
     * Syncs showstage slots with the stage list. Each listed user whose normal or host window is
     * not on stage yet and not already up moves onto the first free showstage slot, with any
     * cached layout applied. Every window whose user id is not listed is reset to its home slot,
     * and the slot that hosted it is freed.
     */
    public void onUpDownStage(List<UserCell> cellList) {
        // The list object is kept as is, so stageCells and the caller's list are the same list.
        stageCells = cellList;

        List<Integer> nodeIdList = new ArrayList<>();

        for (Iterator<UserCell> iter = cellList.iterator(); iter.hasNext(); ) {
            UserCell userCell = iter.next();
            nodeIdList.add(userCell.nodeId);

            // A user already hosted by a showstage slot is skipped, so repeating the same list
            // moves nothing.
            boolean onStageUp = false;
            for (PlayerView playerView : viewList) {
                if (playerView.getUserRole().equals("showstage")
                        && playerView.getUpUserId() == userCell.nodeId) {
                    onStageUp = true;
                }
            }

            if (onStageUp) {
                continue;
            }

            PlayerView playerView = null;
            PlayerView targetStageView = null;

            // No break, so if several normal or host windows carry the id, the last one is moved.
            for (PlayerView itemPlayerView : viewList) {
                if ((itemPlayerView.getUserRole().equals("normal")
                        || itemPlayerView.getUserRole().equals("host"))
                        && itemPlayerView.getUserId() == userCell.nodeId) {
                    playerView = itemPlayerView;
                }
            }

            for (PlayerView itemPlayerView : viewList) {
                if (itemPlayerView.getUserRole().equals("showstage")
                        && itemPlayerView.getUpUserId() == 0) {
                    targetStageView = itemPlayerView;
                    break;
                }
            }

            // A user without a bound window, or with no free showstage slot, is skipped silently
            // and stays off stage until a later call or pushStream places it.
            if (playerView != null && targetStageView != null) {
                if (!playerView.getCardView().getIsUp()) {
                    playerView.getCardView().setRadius(targetStageView.getRadius());
                    playerView.getCardView().setIsUp(true);
                    mXdyVideoGridContainer.updateViewLayout(playerView.getCardView(), targetStageView.getLayoutParams());
                    targetStageView.setUpUserId(playerView.getUserId());

                    // 应用缓存的goUpLayout布局
                    JSONObject layoutParams = (JSONObject) goUpLayoutMap.get(String.valueOf(playerView.getUserId()));
                    if (layoutParams != null) {
                        onGoUpLayoutUpdate(layoutParams);
                    }
                }
            }
        }

        List<PlayerView> showstageViewList = new ArrayList<>();
        for (PlayerView playerView : viewList) {
            if (playerView.getUserRole().equals("showstage")) {
                showstageViewList.add(playerView);
            }
        }

        // Example: stage list [101, 205] with window W bound to 101 hosted by slot S; a later call
        // with [205] clears W's up flag, restores its home layout and sets S's upUserId back to 0.
        // Unbound windows (user id 0) are reset as well unless 0 appears in the list.
        for (PlayerView playerView : viewList) {
            if (!nodeIdList.contains(playerView.getUserId())
                    && playerView.getCardView().isUp) {
                playerView.getCardView().setIsUp(false);

            }

            if (!nodeIdList.contains(playerView.getUserId())) {
                playerView.getCardView().resetView();
                mXdyVideoGridContainer.updateViewLayout(playerView.getCardView(), playerView.getLayoutParams());

                for (PlayerView _playerView : showstageViewList) {
                    if (_playerView.getUpUserId() == playerView.getUserId()) {
                        _playerView.setUpUserId(0);
                    }
                }
            }
        }

    }

    /**
     * fill.list holds view ids. A non-empty list hides the playing windows whose vid it contains;
     * an empty list makes every playing window visible again. The list is also kept for
     * pushOnPlayerView.
     */
    public void onShowFloatBox(JSONObject fill) {
        hidenViewList = (List<String>) fill.get("list");
        if (hidenViewList.size() > 0) {
            for (PlayerView playerView : viewList) {
                if (playerView.isPlaying()
                        && hidenViewList.contains(playerView.vid)
                ) {
                    playerView.getCardView().setVisibility(View.INVISIBLE);
                }
            }
        } else {
            for (PlayerView playerView : viewList) {
                if (playerView.isPlaying()) {
                    playerView.getCardView().setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * isMp3 becomes true only when fileType equals "mp3"; the first-audio handler then skips uid
     * 2020051200.
     */
    public void onMediaType(JSONObject fill) {
        String fileType = fill.getString("fileType");
        if (fileType != null
                && fileType.equals("mp3")
        ) {
            isMp3 = true;
        } else {
            isMp3 = false;
        }
    }

    // 缓存goUpLayout，并更新对应uid窗口的布局
    public void onGoUpLayoutUpdate(JSONObject layout) {
        // Caches the layout by the uid string and moves the first window bound to that uid; if no
        // window is bound yet, the cached layout is applied when pushStream or onUpDownStage later
        // puts that uid on stage.
        if (layout != null) {
            goUpLayoutMap.put(layout.getString("uid"), layout);

            PlayerView targetPlayerView = null;
            double maxWidth = getMaxWidth();
            JSONObject layoutCell = layout.getJSONObject("layout");
            int uid = layout.getIntValue("uid");
            // Same percentage-of-maxWidth scaling as layoutUserView. Example: maxWidth 2000 with
            // width 30, height 20, left 5, top 10 gives 600 x 400 at left 100, top 200.
            int w = (int) Math.ceil(layoutCell.getIntValue("width") * maxWidth * 0.01);
            int h = (int) Math.ceil(layoutCell.getIntValue("height") * maxWidth * 0.01);
            int left = (int) Math.ceil(layoutCell.getIntValue("left") * maxWidth * 0.01);
            int top = (int) Math.ceil(maxWidth * layoutCell.getIntValue("top") * 0.01);

            for (PlayerView playerView : viewList) {
                if (playerView.getUserId() == uid) {
                    targetPlayerView = playerView;
                    break;
                }
            }

            if (targetPlayerView != null) {

                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(w, h);
                rlp.topMargin = top;
                rlp.leftMargin = left;
                mXdyVideoGridContainer.updateViewLayout(targetPlayerView.getCardView(), rlp);
            }
        }
    }

    /**
     * Values above 100 go to the engine as is and are reported under code "2020" as gain on;
     * anything up to 100 applies 101 instead and is reported as gain off. The raw value is saved
     * for onJoinChannelSuccess.
     */
    public void onPlayBackVolume(JSONObject fill) {
        int volume = fill.getIntValue("value");
        JSONObject joData = new JSONObject();
        joData.put("uid", selfUid);
        if (volume > 100) {
            int ret = rtcEngine().adjustPlaybackVolume(volume);
            if (mWebView != null) mWebView.native2Js("2020", ret, "开启声音增益",joData);
        } else {
            int ret = rtcEngine().adjustPlaybackVolume(101);
            if (mWebView != null) mWebView.native2Js("2020", ret, "关闭声音增益",joData);
        }
        // 保存播放音量
        SharedPreferences.Editor editor = getSharedPreferences("sp_volumeValue", MODE_PRIVATE).edit();
        // The unmapped value is saved, so a saved 80 is applied as 80 at the next join, while here
        // it became 101.
        editor.putInt("volumeValue", volume);
        editor.apply();
    }

    /**
     * Mutes or unmutes video for uid from the page or a card button. Windows bound to uid get
     * their audio state reapplied and the video button selection set; for the local user the
     * engine's local streams follow and the page receives codes "2007" and "2006". The member
     * entry and the last matching window then take the new video state, and sound-only display
     * follows it.
     */
    public void handleWebMuteVideo(int uid, boolean videoMute) {
        // The current audio state is read from the first bound window; with none bound it reads as
        // unmuted.
        PlayerView currentView = getPlayerViewByUid(uid);
        boolean audioMute = currentView != null && currentView.isAudioMuted();
        PlayerView playerView = null;
        MemberModel memberModel = memberMap.get(uid);

        for (PlayerView itemPlayerView : viewList) {
            if (itemPlayerView != null
                    && itemPlayerView.getUserId() == uid) {
                itemPlayerView.setAudioMuted(audioMute);
                if (memberModel != null) {
                    memberModel.setAudioMuted(audioMute);
                }
                itemPlayerView.getVideoMuteBtn().setSelected(videoMute);
                playerView = itemPlayerView;
            }
        }

        // ret stays -1 when the engine is null, so the page then receives status 1 under code
        // "2006".
        int ret = -1;
        if (uid == selfUid) {
            if (rtcEngine() != null) {
                // Muting video also re-sends the current audio mute to the engine and announces it
                // under code "2007" before video is muted.
                if (videoMute) {
                    rtcEngine().muteLocalAudioStream(audioMute);
                    JSONObject joData = new JSONObject();
                    joData.put("uid", uid);
                    joData.put("mute", audioMute);
                    if (mWebView != null) mWebView.native2Js("2007", 0, "推流开关音频",joData);

                    ret = rtcEngine().muteLocalVideoStream(true);
                } else {
                    ret = rtcEngine().muteLocalVideoStream(videoMute);
                }
            }
            JSONObject joData = new JSONObject();
            joData.put("uid", uid);
            joData.put("mute", videoMute);
            if (mWebView != null) mWebView.native2Js("2006", ret < 0 ? 1 : 0, "推流开关视频",joData);
        }

        if (memberModel != null) {
            memberModel.setVideoMuted(videoMute);
        }
        if (playerView != null) {
            playerView.setVideoMuted(videoMute);
            playerView.setOnlySound(videoMute);
        }
    }

    /**
     * Mirror of handleWebMuteVideo for audio. It keeps the current video state, updates the audio
     * button, drives the local audio stream only when the local user has a bound window, reports
     * under code "2007", and finally sets sound-only display from the window's video state.
     */
    public void handleWebMuteAudio(int uid, boolean audioMute) {
        PlayerView currentView = getPlayerViewByUid(uid);
        boolean videoMute = currentView != null && currentView.isVideoMuted();
        PlayerView playerView = null;
        MemberModel memberModel = memberMap.get(uid);

        for (PlayerView itemPlayerView : viewList) {
            if (itemPlayerView != null
                    && itemPlayerView.getUserId() == uid) {
                if (memberModel != null) {
                    memberModel.setVideoMuted(videoMute);
                }
                itemPlayerView.setVideoMuted(videoMute);
                itemPlayerView.getAudioMuteBtn().setSelected(audioMute);
                playerView = itemPlayerView;
            }
        }
        int ret = -1;
        if (uid == selfUid && playerView != null) {
            if (rtcEngine() != null) {
                // Muting audio re-sends the current video mute and announces it under code "2006"
                // before audio is muted.
                if (audioMute) {
                    rtcEngine().muteLocalVideoStream(videoMute);
                    JSONObject joData = new JSONObject();
                    joData.put("uid", uid);
                    joData.put("mute", videoMute);
                    if (mWebView != null) mWebView.native2Js("2006", 0, "推流开关音频",joData);

                    ret = rtcEngine().muteLocalAudioStream(true);
                } else {
                    ret = rtcEngine().muteLocalAudioStream(audioMute);
                }
            }
            JSONObject joData = new JSONObject();
            joData.put("uid", uid);
            joData.put("mute", audioMute);
            if (mWebView != null) mWebView.native2Js("2007", ret < 0 ? 1 : 0, "推流开关音频",joData);
        }

        if (memberModel != null) {
            memberModel.setAudioMuted(audioMute);
        }
        if (playerView != null) {
            playerView.setAudioMuted(audioMute);
            playerView.setOnlySound(playerView.isVideoMuted());
        }
    }

    /**
     * Asks the engine to mute or unmute the given user's remote audio, then logs the button action
     * with the uid to the page under code "3003" with type nativeLog.
     */
    private void onVolumeClick(int uid, boolean muted) {
        if (rtcEngine() != null) {
            rtcEngine().muteRemoteAudioStream(UserParam.create(uid), muted);
        }
        String action;
        if (muted) {
            action = "点击音量按钮->关闭";
        } else {
            action = "点击音量按钮->开启";
        }
        JSONObject joData = new JSONObject();
        joData.put("name", action);
        joData.put("type", "nativeLog");
        HashMap hash = new HashMap();
        hash.put("uid", uid);
        joData.put("dataValue", hash);
        if (mWebView != null)  mWebView.native2Js("3003", 0, "移动端log日志",joData);
    }

    /**
     * Puts uid into the caller's JSON object and forwards it to the page log under code "3003";
     * the caller's object keeps the added field.
     */
    public void uploadLog(int uid, JSONObject fill) {
        fill.put("uid", uid);
        if (mWebView != null) mWebView.native2Js("3003", 0, "Android端log日志",fill);
    }

    // 放大：加入当前放大列表；取消放大：从列表中移除
    private void onZoomClick(int uid, boolean zoomed) {
        // Builds the complete list of users that should be zoomed and hands it to onZoomVideo.
        // Example: zoom slots hosting 101; zooming 205 sends [101, 205], while unzooming 101 sends
        // [205].
        if (zoomed) {
            List<Integer> uidList = new ArrayList<>();
            for (PlayerView playerView : viewList) {
                if (playerView.getUserRole().equals("zoom")
                        && playerView.getUpUserId() > 0) {
                    if (playerView.getUpUserId() == uid) {
                        // A user who already fills a zoom slot returns at once, so a repeated zoom
                        // click changes nothing.
                        return;
                    }
                    uidList.add(playerView.getUpUserId());
                }
            }
            uidList.add(uid);
            onZoomVideo(uidList);
        } else {
            List<Integer> uidList = new ArrayList<>();
            for (PlayerView playerView : viewList) {
                if (playerView.getUserRole().equals("zoom")
                        && playerView.getUpUserId() > 0
                        && playerView.getUpUserId() != uid) {
                    uidList.add(playerView.getUpUserId());
                }
            }
            onZoomVideo(uidList);
        }
    }

    /**
     * Treats uidList as the complete set of zoomed users. Slots hosting users missing from the
     * list are freed and those users' cards go back to their home slots; listed users not yet
     * zoomed are moved into a free zoom slot and brought to the front.
     */
    public void onZoomVideo(List<Integer> uidList) {
        List<PlayerView> exitedZoomList = new ArrayList<>();
        for (PlayerView playerView : viewList) {
            if (playerView.getUserRole().equals("zoom")
                    && playerView.getUpUserId() > 0) {
                exitedZoomList.add(playerView);
            }
        }

        // Example: slots hosting 101 and 205 with list [205] restore 101's card to its home slot
        // and clear that slot, while 205 stays untouched.
        for (PlayerView _playerView : exitedZoomList) {
            boolean exited = false;
            for (Integer uid : uidList) {
                if (uid == _playerView.getUpUserId()) {
                    exited = true;
                }
            }

            if (!exited) {
                PlayerView smallPlayerView = null;
                for (PlayerView playerView : viewList) {
                    if ((playerView.getUserRole().equals("normal")
                            || playerView.getUserRole().equals("host"))
                            && playerView.getUserId() == _playerView.getUpUserId()) {
                        smallPlayerView = playerView;
                    }
                }

                if (smallPlayerView != null) {
                    smallPlayerView.getCardView().setRadius(smallPlayerView.getRadius());
                    mXdyVideoGridContainer.updateViewLayout(smallPlayerView.getCardView(), smallPlayerView.getLayoutParams());
                }

                if (_playerView != null) {
                    _playerView.setUpUserId(0);
                }
            }
        }

        for (Integer uid : uidList) {
            boolean exited = false;
            for (PlayerView playerView : viewList) {
                if (playerView.getUserRole().equals("zoom")
                        && playerView.getUpUserId() == uid) {
                    exited = true;
                }
            }

            if (!exited) {
                PlayerView smallPlayerView = null;
                PlayerView zoomPlayerView = null;

                // No break, so when several zoom slots are free, the last free slot in viewList is
                // taken.
                for (PlayerView playerView : viewList) {
                    if ((playerView.getUserRole().equals("normal")
                            || playerView.getUserRole().equals("host"))
                            && playerView.getUserId() == uid) {
                        smallPlayerView = playerView;
                    }

                    if (playerView.getUserRole().equals("zoom")
                            && playerView.getUpUserId() == 0) {
                        zoomPlayerView = playerView;
                    }
                }

                // A listed user without a normal or host window, or arriving when no zoom slot is
                // free, is left unzoomed.
                if (smallPlayerView != null
                        && zoomPlayerView != null) {
                    smallPlayerView.getCardView().setRadius(zoomPlayerView.getRadius());
                    mXdyVideoGridContainer.bringChildToFront(smallPlayerView.getCardView());

                    mXdyVideoGridContainer.updateViewLayout(smallPlayerView.getCardView(), zoomPlayerView.getLayoutParams());
                    zoomPlayerView.setUpUserId(smallPlayerView.getUserId());
                }
            }
        }
    }

    /**
     * Same as onZoomVideo with a single-user list. Every other zoomed user is restored first, and
     * uid 0 or below only clears the existing zooms.
     */
    public void onZoomSingleVideo(int uid) {
        List<PlayerView> exitedZoomList = new ArrayList<>();
        for (PlayerView playerView : viewList) {
            if (playerView.getUserRole().equals("zoom")
                    && playerView.getUpUserId() > 0) {
                exitedZoomList.add(playerView);
            }
        }

        for (PlayerView _playerView : exitedZoomList) {
            boolean exited = (uid == _playerView.getUpUserId());

            if (!exited) {
                PlayerView smallPlayerView = null;
                for (PlayerView playerView : viewList) {
                    if ((playerView.getUserRole().equals("normal")
                            || playerView.getUserRole().equals("host"))
                            && playerView.getUserId() == _playerView.getUpUserId()) {
                        smallPlayerView = playerView;
                    }
                }

                if (smallPlayerView != null) {
                    smallPlayerView.getCardView().setRadius(smallPlayerView.getRadius());
                    mXdyVideoGridContainer.updateViewLayout(smallPlayerView.getCardView(), smallPlayerView.getLayoutParams());
                }

                if (_playerView != null) {
                    _playerView.setUpUserId(0);
                }
            }
        }

        if (uid > 0) {
            boolean exited = false;
            for (PlayerView playerView : viewList) {
                if (playerView.getUserRole().equals("zoom")
                        && playerView.getUpUserId() == uid) {
                    exited = true;
                }
            }

            if (!exited) {
                PlayerView smallPlayerView = null;
                PlayerView zoomPlayerView = null;

                for (PlayerView playerView : viewList) {
                    if ((playerView.getUserRole().equals("normal")
                            || playerView.getUserRole().equals("host"))
                            && playerView.getUserId() == uid) {
                        smallPlayerView = playerView;
                    }

                    if (playerView.getUserRole().equals("zoom")
                            && playerView.getUpUserId() == 0) {
                        zoomPlayerView = playerView;
                    }
                }

                if (smallPlayerView != null
                        && zoomPlayerView != null) {
                    smallPlayerView.getCardView().setRadius(zoomPlayerView.getRadius());
                    mXdyVideoGridContainer.bringChildToFront(smallPlayerView.getCardView());

                    mXdyVideoGridContainer.updateViewLayout(smallPlayerView.getCardView(), zoomPlayerView.getLayoutParams());
                    zoomPlayerView.setUpUserId(smallPlayerView.getUserId());
                }
            }
        }
    }

    /**
     * Remote uids the page wants received under dynamic subscription. onDynamicSubscriber replaces
     * the whole list with the caller's list object, and pushStream checks it before binding
     * windows.
     */
    List<Integer> idsDynamicSubscriber = new ArrayList<>();

    /**
     * Applies a new subscription list when dynamic subscription is on. Windows showing remote
     * users that are no longer listed are cancelled and muted. Each listed remote user without a
     * window, whose member entry has its camera or microphone open, then takes the first free
     * window of its member role, is unmuted and set up, and goes on stage if stageCells lists it.
     */
    public void onDynamicSubscriber(List<Integer> uids) {
        idsDynamicSubscriber = uids;
        if (XdyClassEngine.getInstance().isVideoDynamicSubscribe()) {
            // Only normal and host windows are checked, and cancelStream receives mChannelId, so
            // windows recorded with that channel are released.
            for (PlayerView playerView : viewList) {
                if (playerView != null) {
                    if (playerView.getUserRole().equals("normal")
                            || playerView.getUserRole().equals("host")
                    ) {
                        int uid = playerView.getUserId();
                        if (uid > 0 && uid != selfUid && !idsDynamicSubscriber.contains(uid)) {
                            cancelStream(uid, mChannelId);
                            if (rtcEngine() != null) {
                                rtcEngine().muteRemoteAudioStream(UserParam.create(uid), true);
                                rtcEngine().muteRemoteVideoStream(UserParam.create(uid), true);
                            }
                        }
                    }
                }
            }

            for (Integer uid : uids) {
                if (uid == selfUid) {
                    continue;
                }

                PlayerView targetPlayerView = null;
                for (PlayerView playerView : viewList) {
                    if (playerView != null
                            && playerView.getUserId() == uid) {
                        targetPlayerView = playerView;
                        break;
                    }
                }

                MemberModel targetMemberModel = memberMap.get(uid);
                RtcModel targetRtcModel = rtcModelMap.get(uid);

                // Users with no member entry, or with both camera and microphone counts at 0 or
                // below, are not bound here; pushStream can still bind them when their first
                // frames decode.
                if (targetPlayerView == null
                        && targetMemberModel != null
                        && (targetMemberModel.getOpenCamera() > 0
                        || targetMemberModel.getOpenMicrophones() > 0)) {
                    // The first free window whose role matches the member's role is used, so the
                    // role names in the member list have to match the layout roles for a match to
                    // happen.
                    for (PlayerView playerView : viewList) {
                        if (!playerView.isPlaying()
                                && playerView.getUserRole().equals(targetMemberModel.getUserRole())
                                && playerView != null) {
                            int ret = -1;
                            if (playerView.getVideoParentView() != null) {
                                ret = setupVideo(playerView.getVideoParentView(),
                                        targetMemberModel.getUid(),
                                        (targetMemberModel.getUid() == selfUid),
                                        RenderMode.HIDDEN, mChannelId
                                );
                            }

                            // The user id is written only when setupVideo succeeds; after a
                            // failure the window stays free, but the mute flags, name and channel
                            // below are still written to it.
                            if (ret >= 0) {
                                playerView.setSetupVideo(true);
                                playerView.setPlaying(true);
                                playerView.getCardView().setVisibility(View.VISIBLE);
                                playerView.setPlaying(true);
                                playerView.setUserId(uid);
                            }

                            // An open count of 0 or less means muted; the remote streams are
                            // unmuted in the engine whatever those counts say.
                            playerView.setVideoMuted(targetMemberModel.getOpenCamera() <= 0);
                            playerView.setAudioMuted(targetMemberModel.getOpenMicrophones() <= 0);
                            playerView.getNameView().setText(targetMemberModel.getUserName());
                            playerView.setChannelId(mChannelId);

                            rtcEngine().muteRemoteAudioStream(UserParam.create(uid), false);
                            rtcEngine().muteRemoteVideoStream(UserParam.create(uid), false);

                            playerView.setOnlySound(targetMemberModel.getOpenCamera() <= 0);

                            // On-stage users take the first free showstage slot here as well; no
                            // cached layout is applied on this path.
                            boolean isInStage = false;
                            for (UserCell userCell : stageCells) {
                                if (userCell.nodeId == uid) {
                                    isInStage = true;
                                }
                            }
                            if (isInStage) {
                                boolean onStageUp = false;
                                for (PlayerView _playerView : viewList) {
                                    if (_playerView.getUserRole().equals("showstage")
                                            && _playerView.getUpUserId() == uid) {
                                        onStageUp = true;
                                    }
                                }

                                if (!onStageUp) {
                                    PlayerView targetStageView = null;
                                    for (PlayerView _playerView : viewList) {
                                        if (_playerView.getUserRole().equals("showstage")
                                                && _playerView.getUpUserId() == 0) {
                                            targetStageView = _playerView;
                                            break;
                                        }
                                    }

                                    if (targetStageView != null) {
                                        playerView.getCardView().setRadius(targetStageView.getRadius());
                                        playerView.getCardView().setIsUp(true);
                                        mXdyVideoGridContainer.updateViewLayout(playerView.getCardView(), targetStageView.getLayoutParams());
                                        targetStageView.setUpUserId(playerView.getUserId());
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Only logs the join; windows are bound when the user's first audio or video decodes.
     */
    @Override
    public void onUserJoined(final UserParam.UUID uid) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logViewer.append("onUserJoined=>" + uid.getUid() + "\n");
                Log.i("msg-rtclog", "onUserJoined uid:" + uid.getUid());
            }
        });
    }

    /**
     * Local leave callback, moved to the UI thread. It marks the local member muted, cancels the
     * local stream while the windows still exist, unbinds every window, tells the page under code
     * "3003", then destroys the windows with reset.
     */
    @Override
    public void onLeaveChannel() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("rtclog", "onLeaveChannel");

                MemberModel memberModel = memberMap.get(selfUid);
                if (memberModel != null) {
                    memberModel.setAudioMuted(true);
                    memberModel.setVideoMuted(true);
                }

                // Must run before clearViews and reset, since cancelStream finds the local window
                // by uid to detach the local video.
                cancelStream(selfUid, mChannelId);
                clearViews();
                if (mWebView != null) {
                    mWebView.setJoinChanneled(false);
                }

                JSONObject joData = new JSONObject();
                joData.put("uid", selfUid);
                if (mWebView != null) {
                    mWebView.native2Js("3003", 0, "本地已退出频道",joData);
                }

                reset();
            }
        });
    }

    /**
     * Hands off to xdyOnUserOffline with the main channel id, which moves the work to the UI
     * thread.
     */
    @Override
    public void onUserOffline(final UserParam.UUID uid, final int reason) {
        xdyOnUserOffline(uid.getUid(), reason, mChannelId);
        Log.i("msg-rtclog", "onUserOffline uid:" + mChannelId);
    }

    /**
     * Remote audio mute callback, moved to the UI thread. The local user and the fixed uid
     * 2020051200 are ignored; otherwise the member entry and the RtcModel audio flag follow, and
     * -1 leaves the video flag untouched.
     */
    @Override
    public void onUserMuteAudio(final UserParam.UUID uuid, final boolean muted) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int uid = uuid.getUid();
                Log.i("msg-rtclog", "onUserMuteAudio uid:" + uid + " muted:" + muted);
                if (uid != selfUid &&
                        uid != 2020051200
                ) {
                    MemberModel memberModel = memberMap.get(uid);
                    if (memberModel != null) {
                        memberModel.setAudioMuted(muted);
                    }
                    updateRtcModel(uid, muted ? 1 : 0, -1);
                }
            }
        });
    }

    /**
     * Video counterpart of onUserMuteAudio; updateRtcModel also switches the user's windows
     * between video and sound-only display.
     */
    @Override
    public void onUserMuteVideo(final UserParam.UUID uuid, final boolean muted) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int uid = uuid.getUid();
                Log.i("msg-rtclog", "onUserMuteVideo uid:" + uid + " muted:" + muted);
                if (uid != selfUid &&
                        uid != 2020051200
                ) {
                    MemberModel memberModel = memberMap.get(uid);
                    if (memberModel != null) {
                        memberModel.setVideoMuted(muted);
                    }

                    updateRtcModel(uid, -1, muted ? 1 : 0);
                }
            }
        });
    }

    /**
     * Statistics are pushed to the page only when XDYRTCStatsManager returns a map; a null result
     * sends nothing. Local entries are keyed with selfUid.
     */
    @Override
    public void onVideoStats(LocalVideoStats localStats, RemoteVideoStats remoteStats) {
        if (localStats != null) {
            HashMap<String, Object> data = XDYRTCStatsManager.getInstance().setLocalStats(selfUid, localStats, "videoStats");
            if (data != null) {
                sendLocalState(data);
            }
        }

        if (remoteStats != null) {
            HashMap<String, Object> data = XDYRTCStatsManager.getInstance().setRemoteStats(remoteStats, "videoStats");
            if (data != null) {
                sendRemoteState(data);
            }
        }
    }

    /**
     * Same flow as onVideoStats under the "audioStats" key, so audio and video statistics reach
     * the page under the same codes.
     */
    @Override
    public void onAudioStats(LocalAudioStats localStats, RemoteAudioStats remoteStats) {
        if (localStats != null) {
            HashMap<String, Object> data = XDYRTCStatsManager.getInstance().setLocalStats(selfUid, localStats, "audioStats");
            if (data != null) {
                sendLocalState(data);
            }
        }

        if (remoteStats != null) {
            HashMap<String, Object> data = XDYRTCStatsManager.getInstance().setRemoteStats(remoteStats, "audioStats");
            if (data != null) {
                sendRemoteState(data);
            }
        }
    }

    /**
     * Wraps the map under "data" on the calling thread and sends it under code "3001" on the UI
     * thread, where the WebView must be used.
     */
    public void sendLocalState(HashMap data) {
        final JSONObject joData = new JSONObject();
        joData.put("data", data);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null) mWebView.native2Js("3001", 0, "推流视频数据",joData);
            }
        });
    }

    /**
     * Remote counterpart of sendLocalState, sent under code "3002".
     */
    public void sendRemoteState(HashMap data) {
        final JSONObject joData = new JSONObject();
        joData.put("data", data);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null) mWebView.native2Js("3002", 0, "远端视频数据",joData);
            }
        });
    }

    /**
     * Warnings are only logged; nothing reaches the page.
     */
    @Override
    public void onWarning(TipInfo tipInfo) {
        Log.d(TAG, "onWarning: " + tipInfo);
    }

    /**
     * Forwards the engine error code with the local uid to the page log under code "3003".
     */
    @Override
    public void onError(final TipInfo tipInfo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONObject joError = new JSONObject();
                joError.put("uid", selfUid);
                joError.put("code", tipInfo.getCode());
                joError.put("message", "rtcEngine onError error!");
                if (mWebView != null) mWebView.native2Js("3003", 0, "RTC错误",joError);
                Log.i("rtclog", "onError error:" + tipInfo);
            }
        });
    }

    /**
     * Handles a remote user leaving, on the UI thread. The local uid is ignored; otherwise the
     * member is marked muted, the page is told under code "2004", and cancelStream releases that
     * user's windows on the given channel.
     */
    public void xdyOnUserOffline(int uid, int reason, String channelId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("msg-rtclog", "onUserOffline uid:" + uid + " reason:" + reason);
                if (uid == selfUid) {
                    return;
                }

                MemberModel memberModel = memberMap.get(uid);
                if (memberModel != null) {
                    memberModel.setAudioMuted(true);
                    memberModel.setVideoMuted(true);
                }

                JSONObject joData = new JSONObject();
                joData.put("uid", uid);
                if (mWebView != null) mWebView.native2Js("2004", 0, "远端退出频道",joData);

                cancelStream(uid, channelId);
            }
        });
    }

    /**
     * Both decode callbacks hand off with mChannelId; the handlers move their work to the UI
     * thread.
     */
    @Override
    public void onFirstRemoteVideoDecoded(final UserParam.UUID uuid) {
        Log.d(TAG, "onFirstRemoteVideoDecoded");
        xdyOnFirstRemoteVideoDecoded(uuid.getUid(), mChannelId);
    }

    @Override
    public void onFirstRemoteAudioDecoded(final UserParam.UUID uuid) {
        Log.d(TAG, "onFirstRemoteAudioDecoded");
        xdyOnFirstRemoteAudioDecoded(uuid.getUid(), mChannelId);

    }

    /**
     * First audio from a remote user. The fixed screenshare uids go to the screenshare window as
     * audio-only FIT streams; any other remote user goes through pushStream with video taken from
     * its RtcModel. Each event is logged to the page first.
     */
    private void xdyOnFirstRemoteAudioDecoded(int uid, String channelId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("msg-rtclog", "onFirstRemoteAudioDecoded uid:" + uid);

                JSONObject joTmp = new JSONObject();
                joTmp.put("onFirstRemoteAudioDecoded", mChannelId);
                uploadLog(uid, joTmp);

                // While isMp3 is true, first audio from uid 2020051200 gets no window.
                if (uid == 2020051200 && isMp3) {
                    return;
                }

                if (uid == 2019052200 ||
                        uid == 2020051200
                ) {
                    for (PlayerView playerView : viewList) {
                        if (playerView.getUserRole().equals("screenshare")) {
                            playerView.setChannelId(channelId);// 避免 channelId为空的问题
                            // pushOnPlayerView refuses a screenshare window that already shows a
                            // different uid, so only the first of the two fixed uids to arrive
                            // takes it.
                            pushOnPlayerView(playerView,
                                    uid,
                                    "ScreenShare",
                                    false,
                                    true,
                                    false,
                                    RenderMode.FIT,
                                    channelId
                            );
                            break;
                        }
                    }
                } else if (uid != selfUid) {
                    RtcModel rtcModel = rtcModelMap.get(uid);
                    MemberModel memberModel = memberMap.get(uid);
                    if (rtcModel != null) {
                        try {
                            // Both flags are reset to 0 before the push, so an existing model
                            // always leads to pushStream with video enabled.
                            rtcModel.setVideoMute(0);
                            rtcModel.setAudioMute(0);
                            pushStream(uid,
                                    rtcModel.getVideoMute() == 0,
                                    true,
                                    false,
                                    channelId
                            );
                        } catch (Exception e) {
                        }
                    } else {
                        // A user first seen through audio starts with video muted (flag 1), so
                        // pushStream shows sound only until video decodes or the member data say
                        // otherwise.
                        rtcModel = addRtcModel(uid, 0, 1);

                        if (memberModel != null
                                && memberModel.videoMuted) {
                            rtcModel.setVideoMute(1);
                        }

                        if (rtcModel != null) {
                            pushStream(uid,
                                    rtcModel.getVideoMute() == 0,
                                    true,
                                    false,
                                    channelId
                            );
                        }
                    }
                }
            }
        });
    }

    /**
     * Video counterpart of the audio handler. Screenshare uids are pushed with video on, and a new
     * remote model starts with video unmuted unless the member entry has video muted.
     */
    private void xdyOnFirstRemoteVideoDecoded(int uid, String channelId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("msg-rtclog", "onFirstRemoteVideoDecoded uid:" + uid);
                JSONObject joTmp = new JSONObject();
                joTmp.put("onFirstRemoteVideoDecoded", mChannelId);
                uploadLog(uid, joTmp);

                if (uid == 2019052200 ||
                        uid == 2020051200
                ) {
                    for (PlayerView playerView : viewList) {
                        if (playerView.getUserRole().equals("screenshare")) {
                            pushOnPlayerView(playerView,
                                    uid,
                                    "ScreenShare",
                                    true,
                                    true,
                                    false,
                                    RenderMode.FIT,
                                    channelId
                            );
                            break;
                        }
                    }
                } else if (uid != selfUid) {
                    RtcModel rtcModel = rtcModelMap.get(uid);
                    MemberModel memberModel = memberMap.get(uid);
                    if (rtcModel != null) {
                        try {
                            rtcModel.setVideoMute(0);
                            rtcModel.setAudioMute(0);
                            pushStream(uid,
                                    rtcModel.getVideoMute() == 0,
                                    true,
                                    false,
                                    channelId
                            );
                        } catch (Exception e) {
                        }
                    } else {
                        rtcModel = addRtcModel(uid, 0, 0);
                        if (memberModel != null
                                && memberModel.videoMuted) {
                            rtcModel.setVideoMute(1);
                        }

                        if (rtcModel != null) {
                            pushStream(uid,
                                    rtcModel.getVideoMute() == 0,
                                    true,
                                    false,
                                    channelId
                            );
                        }
                    }
                }
            }
        });
    }

    /**
     * Updates the mute flags for uid, where -1 leaves a flag unchanged, and creates the model if
     * it is missing. Bound remote windows then show sound only when the video argument is 1.
     */
    private void updateRtcModel(int uid, int audioMuted, int videoMuted) {

        RtcModel rtcModel = rtcModelMap.get(uid);
        if (rtcModel != null) {
            if (audioMuted >= 0) {
                rtcModel.setAudioMute(audioMuted);
            }

            if (videoMuted >= 0) {
                rtcModel.setVideoMute(videoMuted);
            }
            // replace stores back the same object that was just mutated, so it only rewrites the
            // existing key.
            rtcModelMap.replace(uid, rtcModel);
        } else {
            rtcModel = new RtcModel();

            if (audioMuted >= 0) {
                rtcModel.setAudioMute(audioMuted);
            }

            if (videoMuted >= 0) {
                rtcModel.setVideoMute(videoMuted);
            }
            rtcModelMap.put(uid, rtcModel);
        }

        for (PlayerView playerView : viewList) {
            if (playerView != null
                    && playerView.getUserId() == uid
                    && uid != selfUid) {
                if (videoMuted == 1) {
                    playerView.setOnlySound(true);
                } else {
                    playerView.setOnlySound(false);
                }
            }
        }

    }

    /**
     * Same update as updateRtcModel without touching any window, and it returns the stored model
     * so callers can read its flags at once.
     */
    private RtcModel addRtcModel(int uid, int audioMute, int videoMute) {
        RtcModel rtcModel = rtcModelMap.get(uid);
        if (rtcModel != null) {
            if (audioMute >= 0) {
                rtcModel.setAudioMute(audioMute);
            }

            if (videoMute >= 0) {
                rtcModel.setVideoMute(videoMute);
            }
            rtcModelMap.replace(uid, rtcModel);
        } else {
            rtcModel = new RtcModel();

            if (audioMute >= 0) {
                rtcModel.setAudioMute(audioMute);
            }

            if (videoMute >= 0) {
                rtcModel.setVideoMute(videoMute);
            }
            rtcModelMap.put(uid, rtcModel);
        }

        return rtcModel;
    }

    /**
     * Only a DISCONNECTED state is reported, under code "3003" on the UI thread; other connection
     * states are ignored.
     */
    @Override
    public void onConnStateChange(ConnStateType state) {
        if (state == ConnStateType.DISCONNECTED) {
            // 连接断开时通知前端
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("msg-rtclog", "onConnectionLost ");
                    JSONObject joError = new JSONObject();
                    joError.put("message", "rtcEngine onError error!");
                    if (mWebView != null) mWebView.native2Js("3003", 0, "RTC断线",joError);
                }
            });
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Coming back to the foreground while joined and publishing, local video is switched off and
     * on to restart the camera. On success, handleWebMuteVideo unmutes local video and tells the
     * page.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // 回到前台时重启本地视频
        if (rtcEngine() != null
                && mJoinChanneled
                && isSelfPushStream) {

            Log.i("msg-class", "onStart:start vedio stream");

            rtcEngine().enableLocalVideo(false);
            if (rtcEngine().enableLocalVideo(true) == 0) {
                handleWebMuteVideo(selfUid, false);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Tears down in dependency order: receiver, pending reload, WebView, then the engine (handler
     * removed, streams muted, local view detached, channel left, engine destroyed), and finally
     * reset.
     */
    @Override
    protected void onDestroy() {
        if (isRegistered) {
            unregisterReceiver(netWorkChangReceiver);
            isRegistered = false;
        }
        // The delayed reload has to be cancelled before the WebView is destroyed, or it could run
        // loadUrl on a destroyed view.
        stopDelayTask();
        if (mWebView != null) {
            mWebView.setVisibility(View.GONE);
            mWebView.destroy();
            mWebView = null;
        }

        XrtcEngine rtcEngine = rtcEngine();

        if (rtcEngine != null) {
            removeRtcEventHandler(this);
            rtcEngine().muteLocalVideoStream(true);
            rtcEngine().muteLocalAudioStream(true);

            // The local window is looked up before reset destroys viewList, so the engine can
            // detach the local video from it.
            PlayerView oldUIDPlayerView = getPlayerViewByUid(selfUid);

            if (oldUIDPlayerView != null) {
                rtcEngine.setLocalVideo(oldUIDPlayerView.getVideoParentView(), false, RenderMode.HIDDEN, new UserParam(selfUid));
            }
            rtcEngine.leaveChannel();
            rtcEngine.destroy();
        }

        reset();

        Log.i("onDestroy", "onDestroy");

        super.onDestroy();
    }

    /**
     * Reloads mHomeUrl and marks the page as loaded and past its first load; this is what the
     * delayed task runs.
     */
    public void loadWebViewUrl() {
        logViewer.append("\nloadWebViewUrl=>");
        mWebView.loadUrl(mHomeUrl);
        webviewState = true;
        mIsFirst = false;
    }

    /**
     * Shared WebViewClient that keeps navigation inside this WebView, logs load events to the
     * debug panel, and drives the reload button and reload flags.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigation is loaded in this same WebView and true is returned, so links never
            // leave the app for another browser.
            view.loadUrl(url);

            logViewer.append("\n成功=>url:" + url);

            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            logViewer.append("\nfinished=>url:" + url);

            if (reloadButton.getVisibility() == View.VISIBLE) {
                // 避免多次熄灭
                reloadButton.setVisibility(View.INVISIBLE);
            }
            // A finished page cancels any pending delayed reload from a disconnect.
            stopDelayTask();

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            logViewer.append("\nError=>url:" + errorCode);
            logViewer.append("\nError=>url:" + failingUrl);

            // Only DNS failures mark the page for reloading on the next connected event; other
            // errors are just logged.
            if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                webviewState = false;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            logViewer.append("\nonPageStarted=>url:" + url);

            // The first page start ends the forced-visible reload button in onNetWorkStatus.
            isinitwebview = false;
        }
    };

    /**
     * Schedules loadWebViewUrl 1500 ms later on the main-thread handler, cancelling the earlier
     * task first so that at most one reload is pending.
     */
    public void startDelayTask() {
        stopDelayTask();
        logViewer.append("\nstartDelayTask=>");
        mRunnable = new Runnable() {
            @Override
            public void run() {
                loadWebViewUrl();
            }
        };

        mHandler.postDelayed(mRunnable, 1500);
    }

    /**
     * Removes the pending reload if there is one; a null handler or task is a no-op.
     */
    public void stopDelayTask() {
        if (mHandler != null && mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
        }
    }

    /**
     * Destroys every window, empties the grid container, and clears the member, mute and stage
     * data. Afterwards viewList is empty, so the next layoutUserView call builds the windows
     * again.
     */
    public void reset() {
        for (PlayerView playerView : viewList) {
            if (playerView != null) {
                playerView.destroy();
            }
        }
        viewList.clear();

        // The container can still be null when onCreate calls reset before it is looked up.
        if (mXdyVideoGridContainer != null) {
            mXdyVideoGridContainer.removeAllViews();
        }

        if (memberMap != null) {
            memberMap.clear();
        }

        if (rtcModelMap != null) {
            rtcModelMap.clear();
        }

        stageCells.clear();
    }

    /**
     * Unbinds every window and moves its card back to its home slot without destroying anything;
     * visibility and video surfaces stay as they are.
     */
    private void clearViews() {
        showStageViewList.clear();

        for (PlayerView playerView : viewList) {
            if (playerView != null) {
                playerView.setPlaying(false);
                Log.i("xdylog", "clearViews playerView.setPlaying(false) uid:" + playerView.getUserId());
                playerView.setUserId(0);
                playerView.setViewState(0,0);
                playerView.setUpUserId(0);

                playerView.getCardView().setRadius(playerView.getRadius());

                mXdyVideoGridContainer.updateViewLayout(playerView.getCardView(), playerView.getLayoutParams());
            }
        }
    }

    /**
     * Page-driven exit. Runs once until layoutUserView clears isOut: it drops hidden-view and
     * cached stage layouts, mutes, detaches and leaves, destroys the engine, may upload the RTC
     * log file, reports the exit under code "2004", then resets the windows, statistics, handler
     * registration and advisory dialog.
     */
    public void handelWebLeaveChannel() {
        if (isOut) {
            return;
        }

        isOut = true;

        hidenViewList = new ArrayList<>();

        goUpLayoutMap.clear();

        XrtcEngine rtcEngine = rtcEngine();
        if (rtcEngine != null) {
            rtcEngine.muteLocalVideoStream(true);
            rtcEngine.muteLocalAudioStream(true);

            PlayerView oldUIDPlayerView = getPlayerViewByUid(selfUid);
            if (oldUIDPlayerView != null) {
                rtcEngine.setLocalVideo(oldUIDPlayerView.getVideoParentView(), false, RenderMode.HIDDEN, new UserParam(selfUid));
            }

            rtcEngine.leaveChannel();
            rtcEngine.destroy();

            // Clearing the flag lets a later joinChannel call join again.
            mJoinChanneled = false;

            // For this one RTC type, the engine's log file is uploaded as multipart form field
            // "avatar", named channel_uid_android.log, with 10 s connect and 15 s write timeouts.
            // The call is asynchronous and its callbacks only log, so leaving never waits for it.
            if (XrtcEngine.getRtcType() == RtcType.Agora) {
                try {
                    // log文件路径
                    File logFile = new File("/storage/emulated/0/com.sanmang.xdyclass/log/agora-rtc.log");
                    if (logFile.exists()) {
                        Log.i("xdylog", "获取到日志文件");
                        // 创建RequestBody
                        RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), logFile);

                        // 这里就是上传到服务器的post参数
                        String fileName = mChannelId + "_" + selfUid + "_android.log";
                        RequestBody requestBody = new MultipartBody.Builder()
                                // 请求时候当前的类型
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("avatar", fileName, body).build();
                        Request request = new Request.Builder()
                                // 请求url
                                .url("http://log.classroom.example/uploadLog")
                                // 上传参数
                                .post(requestBody)
                                .build();

                        // 超时设置
                        OkHttpClient client = new OkHttpClient.Builder()
                                .connectTimeout(10, TimeUnit.SECONDS)
                                .writeTimeout(15, TimeUnit.SECONDS)
                                .build();

                        Call call = client.newCall(request);
                        call.enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                // 上传失败监听
                                Log.e(TAG, "uploadMultiFile() e=" + e);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                // 上传成功监听
                                Log.i(TAG, "uploadMultiFile() response=" + response.body().string());
                            }
                        });
                    }
                } catch (Exception e) {

                }
            }

            // Reported only when an engine existed; without one, the page gets no exit notice from
            // here.
            JSONObject joData = new JSONObject();
            joData.put("uid", selfUid);
            joData.put("action", "退出课堂");
            if (mWebView != null) mWebView.native2Js("2004", 0, "本地退出频道",joData);
        }

        reset();

        XDYRTCStatsManager.getInstance().resetLocalManager();
        XDYRTCStatsManager.getInstance().resetRemoteManager();

        removeRtcEventHandler(this);

        // Closes the advisory dialog opened by showAdvisoryWindow if it is still showing.
        exitWebViewDialog();
    }

    /**
     * Back moves the whole task to the background rather than finishing, so the classroom and its
     * RTC session stay alive.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    /**
     * The volume keys raise or lower both the voice-call and the music streams with the system
     * volume UI and consume the event; the back key is consumed and forwarded to the page as
     * keyCode 204 under code "2051".
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:  //声音增加
                audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE,
                        AudioManager.FLAG_SHOW_UI);
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                        AudioManager.FLAG_SHOW_UI);

                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:  //声音减小
                audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER,
                        AudioManager.FLAG_SHOW_UI);
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
                        AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_BACK: //返回键
                JSONObject webViewData = new JSONObject();
                webViewData.put("keyCode", 204);
                if (mWebView != null) mWebView.native2Js("2051", 0, "键盘操作",webViewData);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Adds to the on-screen log only while openDebugView has turned debugging on.
     */
    public void logMessage(String message) {
        if (debugOpened) {
            logViewer.append(message + "\n");
        }
    }

    /**
     * Dispatches named commands: "refresh" resets the windows, "quit" optionally reopens a url and
     * then resets, "join" only logs, and other names are ignored.
     */
    public void js2Native(String functionName, String fillString) {
        if ("refresh".equals(functionName)) {
            reset();
        } else if ("quit".equals(functionName)) {
            // When launched from a link, the url from fillString opens in an external viewer once;
            // parse or launch errors are swallowed, isExplorer stays true on failure, and reset
            // runs either way.
            if (mWebView.isExplorer) {
                try {
                    JSONObject joFill = JSON.parseObject(fillString);
                    Log.i("xdylog", "浏览器启动" + joFill);
                    String videoUrl = joFill.getString("url");
                    Uri uri = Uri.parse(videoUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);

                    mWebView.isExplorer = false;
                } catch (Exception e) {

                }
            } else {
                Log.i("xdylog", "正常启动");
            }
            reset();
        } else if ("join".equals(functionName)) {
            logViewer.append("\njoin=>" + functionName);
        }
    }

    public void hideLoadingView() {
        showBBKLoading(false);
    }

    /**
     * Opens the advisory dialog with the raw JSON and keeps the fragment so exitWebViewDialog can
     * dismiss it later.
     */
    public void showAdvisoryWindow(JSONObject fill) {
        webViewDialogFragment =
                WebViewDialogFragment.newInstance(fill.toJSONString());
        webViewDialogFragment.show(getFragmentManager(),
                "WebViewDialogFragment");
    }

    private void exitWebViewDialog() {
        if (webViewDialogFragment != null) {
            Dialog dialog = webViewDialogFragment.getDialog();
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    private WebViewDialogFragment webViewDialogFragment;

    /**
     * Switches camera only when the local member exists with video unmuted. deviceId is unused and
     * label is echoed back. An exception is also reported as an RTC error, and the finally block
     * reports status 1 under code "2015" whenever ret stays below 0.
     */
    public void onSwitchCamera(String deviceId, String label) {
        MemberModel memberModel = memberMap.get(selfUid);

        if (memberModel != null && !memberModel.isVideoMuted()) {
            int ret = -1;
            try {
                ret = rtcEngine().switchCamera();
            } catch (Exception e) {
                JSONObject joError = new JSONObject();
                joError.put("uid", selfUid);
                joError.put("code", -1);
                joError.put("message", "rtcEngine switchCamera error!");
                if (mWebView != null) mWebView.native2Js("3003", 0, "RTC错误",joError);
            } finally {
                JSONObject joData = new JSONObject();
                joData.put("label", label);
                if (mWebView != null) mWebView.native2Js("2015", ret < 0 ? 1 : 0, "切换摄像头",joData);
            }
        }
    }

    /**
     * Shows the floating input box with the text only when the keyboard is open (height 5 or more)
     * and input is non-empty; empty input hides the box and clears it. A non-empty message is
     * toasted either way.
     */
    public void onInputContent(String input, String message) {
        if (mSoftInputHeight < 5) {
            mViewInput.setVisibility(View.INVISIBLE);
        } else {
            mViewInput.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(input)) {
            tvInput.setText(input);
        } else {
            mViewInput.setVisibility(View.INVISIBLE);
            tvInput.setText("");
        }

        if (!TextUtils.isEmpty(message)) {
            Toast.makeText(XdyClassActivity.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Toggles the log panel and flips the button label between show and hide.
     */
    public void onBtnLogClicked(View view) {
        if (logViewer.getVisibility() == View.VISIBLE) {
            logViewer.setVisibility(View.INVISIBLE);
            btnLog.setText(R.string.show_log);
        } else {
            logViewer.setVisibility(View.VISIBLE);
            btnLog.setText(R.string.hide_log);
        }
    }

    /**
     * BBK_FLAG shows the log button and panel and enables logMessage; any other state hides both
     * and disables it.
     */
    public void openDebugView(int state) {
        if (state == BBK_FLAG) {
            btnLog.setVisibility(View.VISIBLE);
            logViewer.setVisibility(View.VISIBLE);
            debugOpened = true;
        } else {
            btnLog.setVisibility(View.INVISIBLE);
            logViewer.setVisibility(View.INVISIBLE);
            debugOpened = false;
        }
    }

    public void showWifiSetting() {
        NetWorkUtils.startWifiSetting(getBaseContext());
    }

    /**
     * Volume observation and keep-screen-on are paired with onPause, so both are active only while
     * the activity is in the foreground.
     */
    @Override
    protected void onResume() {
        mVolumeChangeObserver.registerReceiver();

        super.onResume();

        //设置屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    @Override
    protected void onPause() {

        mVolumeChangeObserver.unregisterReceiver();

        super.onPause();

        //恢复模式，允许自动息灭
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    /**
     * Picks storage permissions for API levels below 33 and the media read permissions on 33 and
     * up, requests the whole set when any one is missing, and shows the permission explanation
     * panel only when all are already granted.
     */
    private void checkPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            PERMISSIONS = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
        } else {
            PERMISSIONS = new String[]{
                    Manifest.permission.READ_MEDIA_AUDIO,
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO
            };
        }

        //缺少权限时，请求权限
        for (String permission : PERMISSIONS) {
            if (!permissionGranted(permission)) {
                ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_REQ_CODE);
                return;
            }
        }

        permissionDescription.setVisibility(View.VISIBLE);
    }

    private boolean permissionGranted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Only the camera and microphone request code is handled. Granted: local audio and video are
     * toggled off and on to restart capture, the local user is pushed again, and the explanation
     * panel is hidden. Denied: the panel is hidden and a dialog points the user to the settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_CAMERA_RECORD_AUDIO:
                // granted ends false as soon as any result is not granted.
                boolean granted = true;
                for (int result : grantResults) {
                    granted = (result == PackageManager.PERMISSION_GRANTED);
                    if (!granted) break;
                }
                if (granted) {
                    rtcEngine().enableLocalAudio(false);
                    rtcEngine().enableLocalAudio(true);
                    rtcEngine().enableLocalVideo(false);
                    rtcEngine().enableLocalVideo(true);

                    pushStream(selfUid,
                            true,
                            true,
                            false,
                            mChannelId
                    );

                    permissionDescription.setVisibility(View.INVISIBLE);
                } else {
                    permissionDescription.setVisibility(View.INVISIBLE);
                    showFinalWarningDialog();
                }
                break;
        }
    }

    /**
     * Checks camera and microphone, requests only the missing ones under the camera/audio request
     * code, and returns false while any is missing so pushStream stops. The explanation panel
     * appears with the first such request ever made, and the stored flag then keeps it from
     * appearing again.
     */
    private boolean hasNecessaryPermission() {
        String[] permissionList = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
        };
        List<String> permissions = new ArrayList<>();
        for (int i = 0; i < permissionList.length; i++) {
            String per = permissionList[i];
            if (ContextCompat.checkSelfPermission(this, per)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(per);
            }
        }
        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                    permissions.toArray(new String[permissions.size()]),
                    PERMISSION_CAMERA_RECORD_AUDIO);

            if (isFirstTime(this)) {
                permissionDescription.setVisibility(View.VISIBLE);
                markAsDone(this);
            }
            return false;
        }
        return true;
    }

    private void toastBasePermissions() {
        Toast.makeText(this, R.string.need_base_permissions,
                Toast.LENGTH_LONG).show();
    }

    private void toastNeedPermissions() {
        Toast.makeText(this, R.string.need_necessary_permissions,
                Toast.LENGTH_LONG).show();
    }

    /**
     * shouldShowRequestPermissionRationale returns false for camera both when the user chose never
     * to be asked again and when the permission was never requested, and in either case the
     * settings dialog opens.
     */
    private void handlePermissionDenied() {
        // 如果用户永久拒绝了权限，显示最终警告
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            showFinalWarningDialog();
        }
    }

    /**
     * A dialog that cannot be cancelled by tapping outside; the positive button opens this app's
     * settings page, the negative one just closes it.
     */
    private void showFinalWarningDialog() {
        new AlertDialog.Builder(this)
                .setTitle("权限申请")
                .setMessage("请在系统设置中开启相机权限")
                .setPositiveButton("去设置", (dialog, which) -> {
                    openAppSettings();
                })
                .setNegativeButton("取消", (dialog, which) -> {
                    dialog.dismiss();
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Opens the system details page for this package, where the user can grant the camera
     * permission by hand.
     */
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    /**
     * Reads the one-time flag, which is true until markAsDone stores false.
     */
    public static boolean isFirstTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_FIRST_LAUNCH, true);
    }

    public static void markAsDone(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(KEY_FIRST_LAUNCH, false).apply();
    }

    /**
     * Shows and starts, or hides (GONE) and stops, the loading animation, so it never keeps
     * running while hidden.
     */
    private void showBBKLoading(boolean show) {
        XLoadingView loadingView = findViewById(R.id.loading_view);
        loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            loadingView.start();
        } else {
            loadingView.stop();
        }
    }
}
