/*
 * Hosts one web page view inside a pull-to-refresh container, under a header, with a loading
 * dialog shown until the view exists. onCreate shows the dialog, reads intent extras and starts a
 * thread that posts message 0; the handler then builds the page view on the main thread, publishes
 * it through the static field and dismisses the dialog. Each page load calls onLoad, which reads
 * the page title as a query-style string to set the header title, pull-to-refresh and shop header.
 * onPostResume compares the last loaded URL with configured URLs to refresh or close. Every
 * instance joins AppConstants.m_MainActivity, so a double Back press on a main tab can finish them
 * all.
 */
package com.quadebex.glhtmobile;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.quadebex.glhtmobile.custom.BaseActivity;
import com.quadebex.glhtmobile.custom.InitConfigTask;
import com.quadebex.glhtmobile.custom.WpwWebView;
import com.quadebex.glhtmobile.kit.AppConstants;
import com.quadebex.glhtmobile.kit.ConfigProvider;
import com.quadebex.glhtmobile.kit.HomeWatchBroasCaset;
import com.quadebex.glhtmobile.kit.MyAsyncTask;
import com.quadebex.glhtmobile.kit.Tool;
import com.quadebex.glhtmobile.start.UiJump;
import com.quadebex.glhtmobile.unit.Header;
import com.quadebex.glhtmobile.unit.MyProgressDialog;
import com.quadebex.glhtmobile.unit.PullToRefreshWebView;

import java.util.Map;

@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends BaseActivity implements WpwWebView.Delegate {

    String result;
    private MyProgressDialog progressDialog;
    /**
     * Set by the first Back press on a main tab; the second press exits only while this is still
     * true.
     */
    private boolean isExit = false;
    private boolean isMainTab = false;
    /**
     * Part of the last page title before '?', written by onLoad.
     */
    private String my_activityStr = "";
    /**
     * URL of the last loaded page; while it is empty, onPostResume skips all its checks.
     */
    private String urlStr = "";

    /**
     * Receives the delayed message from ToQuitTheApp and clears isExit, so the exit window closes
     * after 3 seconds.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isExit = false;
        }
    };
    private PullToRefreshWebView mPullRefreshWebView;
    /**
     * Static handle to the latest page view built by the handler; replaced on each rebuild and
     * cleared when its activity is destroyed.
     */
    public static WpwWebView w;
    private String shopid;
    private WebView mWebView;
    private WpwWebView wv;
    private HomeWatchBroasCaset broasCaset;


    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Registration lets ToQuitTheApp finish this instance along with the others.
        AppConstants.m_MainActivity.add(this);
        showDialog();
        initView();
        // 理论上需要监听 Home 键。
        broasCaset = new HomeWatchBroasCaset();
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // Listens for ACTION_CLOSE_SYSTEM_DIALOGS, which the system sends when Home is pressed;
        // unregistered in onDestroy.
        registerReceiver(broasCaset, intentFilter);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broasCaset);
        // 不再让静态字段持有已销毁页面的视图
        if (w == wv)
            w = null;
    }

    private void showDialog() {
        if (progressDialog == null) {
            progressDialog = MyProgressDialog.createDialog(MainActivity.this);
            progressDialog.setMessage("");
            progressDialog.show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops the header's static menu reference whenever the page leaves the foreground.
        if (Header.moreMenu != null) {
            Header.moreMenu = null;
        }
    }

    private void initView() {
        // Defaults to false; on a main tab, swiping back is disabled and Back goes through the
        // exit confirmation instead.
        isMainTab = getIntent().getBooleanExtra("isMainTab", false);
        if (isMainTab)
            setSwipeBackEnable(false);
        else
            setSwipeBackEnable(true);
        String headerType = args("headerType", "default");
        header = new Header(this, headerType);
        mPullRefreshWebView = (PullToRefreshWebView) findViewById(R.id.wv_main);
        // Flag 0 makes the handler build the page view for the configured home URL.
        ThreadRun(0);
    }

    protected void onPostResume() {
        super.onPostResume();
        if (my_activityStr != null && urlStr != null && !urlStr.equals("")) {
            // An error title or the reminder URL ends this page if a login is flagged; the flag is
            // cleared either way.
            if (my_activityStr.equals("找不到网页") || urlStr.contains(ConfigProvider.getConfigUrl("reminderurl"))) {//登录界面
                if (WpwWebView.isLoging)
                    MainActivity.this.finish();
                WpwWebView.isLoging = false;
            }

            // Both contains checks always run because of the non-short-circuit operator; the
            // new-cart URL is matched without its last character, so a configured "x/cart/" also
            // matches URLs containing "x/cart".
            if (urlStr.contains(ConfigProvider.getConfigUrl("goodscart")) | urlStr.contains(ConfigProvider.getConfigUrl("newcarturl")
                    .substring(0, ConfigProvider.getConfigUrl("newcarturl").length() - 1))) {// 跳转购物车
                // Rebuilds the page on the cart URL, then clears the flag so the refresh happens
                // once per request.
                if (WpwWebView.ISFERESHED_CART) {
                    wv = new WpwWebView(MainActivity.this, mPullRefreshWebView,
                            args("url", ConfigProvider
                                    .getConfigUrl("goodscart")), MainActivity.this);// 刷新页面，成功购物车列表
                    WpwWebView.ISFERESHED_CART = false;
                }
            }


            if (urlStr.contains(ConfigProvider.getConfigUrl("goodsdetailurl"))) {
                reLoadMainActivity();
            }

            if (urlStr.contains(ConfigProvider.getConfigUrl("mapphomepage") + "/address/")) {
                Object object = Tool.getData("isrefresh", false, "address");
                // String.valueOf turns a stored Boolean or string into text, so "true" parses to
                // true and null becomes "null", which parses to false.
                boolean isRefresh = Boolean.parseBoolean(String.valueOf(object));
                if (isRefresh) {
                    reLoadMainActivity();
                    wv.runJs(urlStr);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) { // 扫描成功
            Bundle bundle = data.getExtras();
            // Falls back to "utf-8" when no result extra exists; the newActivity=1 marker is
            // rewritten to 0 before the jump.
            String result = bundle.getString("result", "utf-8").replace("newActivity=1", "newActivity=0");
            UiJump.MainGo(MainActivity.this, "default", result);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:// 按返回
                // Clears the address-refresh flag so the address page does not reload on its next
                // resume.
                Tool.saveData("isrefresh", false, "address");
                // Off a main tab, Back falls through to the default handling.
                if (isMainTab) {
                    ToQuitTheApp();
                    return true;
                }

        }
        return super.onKeyDown(keyCode, event);

    }

    @Override
    public void onLoad() {
        urlStr = wv.getUrls();
        if (urlStr != null) {
            String title = wv.getTitle().trim();
            // Domain titles, error titles and about: pages leave the header and pull-to-refresh
            // state unchanged.
            if (!title.contains(ConfigProvider.getConfigUrl("maindomain"))
                    && !title.contains("无法打开") && !title.contains("about:")
                    && !title.contains("找不到")) {

                // The pattern splits on a literal '?', e.g. "Shop?isPullToRefresh=1" gives "Shop"
                // and "isPullToRefresh=1".
                String[] arrSplit = title.split("[?]");
                if (arrSplit.length > 0) {
                    // The whole title goes to Tool.urlStringToMap; parameters are then read by
                    // name from that map.
                    Map<String, String> paramsTitle = Tool.urlStringToMap(title);
                    String isPullToRefresh = paramsTitle.get("isPullToRefresh");
                    // Reassigned on every qualifying load, so a title without shopid sets it back
                    // to null.
                    shopid = paramsTitle.get("shopid");
                    if (isPullToRefresh != null && isPullToRefresh.equals("1")) {
                        mPullRefreshWebView.setPullToRefreshEnabled(true);
                        // When pull-to-refresh is on, the soft keyboard starts hidden.
                        this.getWindow()
                                .setSoftInputMode(
                                        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    } else {
                        mPullRefreshWebView.setPullToRefreshEnabled(false);
                    }
                } else
                    mPullRefreshWebView.setPullToRefreshEnabled(false);

                header.setTitle(arrSplit[0]);
                my_activityStr = arrSplit[0];
                // A shop page swaps the plain title for the shop search bar.
                if (shopid != null) {
                    header.changeShopHeader(shopid);
                    findViewById(R.id.title).setVisibility(View.GONE);
                    findViewById(R.id.shop_search_ly).setVisibility(View.VISIBLE);
                }

            }


        }
    }


    /**
     * Exits only on a second Back press within 3 seconds; the first press only arms isExit and
     * shows a hint.
     */
    private void ToQuitTheApp() {
        if (isExit) {
            // Finishes every registered activity, not just this one.
            for (int i = 0; i < AppConstants.m_MainActivity.size(); i++) {
                AppConstants.m_MainActivity.get(i).finish();
            }
            SharedPreferences sp = getSharedPreferences(AppConstants.USER_INFO, MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // commit writes synchronously, so the flag is stored before System.exit ends the
            // process.
            editor.putBoolean("signoutFromBack", true);
            editor.commit();
            isExit = false;
            finish();
            // Brings up the home screen before the process is killed.
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(home);
            System.exit(0);
        } else {
            isExit = true;
            Toast.makeText(this, "再按一次退出APP", Toast.LENGTH_SHORT).show();
            mHandler.sendEmptyMessageDelayed(0, 3000);
        }

    }


    protected void onResume() {
        super.onResume();
        // Closes any loading dialog the page view left open while this activity was in the
        // background.
        if (wv != null)
            wv.closeProgressDialog();
        if (AppConstants.isCheckMap) {
            // Cleared while the config loads so another resume starts no second load; a null
            // result sets it again, so the next resume retries.
            AppConstants.isCheckMap = false;
            // 配置在后台加载，结果在 onPostExecute 中处理，不阻塞主线程
            new InitConfigTask(this) {
                @Override
                protected void onPostExecute(String[] result) {
                    super.onPostExecute(result);
                    // A null result means the load failed, so the user is told to check the
                    // network and the flag is set again for a retry.
                    if (result[0] == null) {
                        Tool.showToast(MainActivity.this, "请先检查网络", Toast.LENGTH_LONG);
                        AppConstants.isCheckMap = true;
                    } else {
                        // On "success" the tab screen opens at tab 0 and this page finishes; any
                        // other non-null result changes nothing.
                        if (result[0].equals("success")) {
                            Intent intent = new Intent();
                            intent.setClass(MainActivity.this, TabMainActivity.class);
                            intent.putExtra("headerType", "default");
                            intent.putExtra("tabindex", 0);
                            startActivity(intent);
                            finish();
                        }
                    }
                }
            }.executeOnExecutor(MyAsyncTask.SERIAL_EXECUTOR);
        }
    }

    /**
     * Does nothing until the handler has built the page view.
     */
    public void reLoadMainActivity() {
        if (wv != null) {
            wv.reRefreshWebView();
        }
    }

    /**
     * 调用浏览器
     */
    public void ThreadRun(final int flag, final String... params) {
        // The worker thread only posts a message; handler was created on the main thread, so the
        // page view is built on the UI thread.
        new Thread() {
            public void run() {
                Message msg = new Message();
                switch (flag) {
                    case 0:
                        msg.what = 0;
                        break;
                }
                handler.sendMessage(msg);

            }

        }.start();

    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                case 0:
                    // The page URL comes from the "url" extra, or the configured home page when
                    // that extra is absent.
                    wv = new WpwWebView(MainActivity.this, mPullRefreshWebView,
                            args("url", ConfigProvider
                                    .getConfigUrl("mapphomepage")),
                            MainActivity.this);
                    w = wv;
                    // Dismissed once and nulled, so a later showDialog call would create a new
                    // dialog.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    break;
            }
        }
    };


}
