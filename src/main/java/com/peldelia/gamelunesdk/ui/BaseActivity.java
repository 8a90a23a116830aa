/*
 * Shared base for the SDK's popup-style activities: each instance registers with PeldeliaManager
 * when created and is passed to its finishActivity when destroyed. Unless isFullScreen is set, the
 * "peldelia_parent" container is sized to a fraction of the screen and centred, both at creation
 * and after each configuration change, when the stored language is also re-applied. Enter keys are
 * swallowed to hide the soft keyboard, and initVersion lets three quick taps on the title button
 * show the SDK version.
 */
package com.peldelia.gamelunesdk.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.peldelia.gamelunesdk.PeldeLiaSDK;
import com.peldelia.gamelunesdk.util.Constants;
import com.peldelia.gamelunesdk.util.PeldeliaManager;
import com.peldelia.gamelunesdk.util.MLog;
import com.peldelia.gamelunesdk.util.Resource;
import com.peldelia.gamelunesdk.util.Util;

/**
 * Activity基类
 */
public class BaseActivity extends FragmentActivity {

    /**
     * Popup size in pixels, recomputed from the display size and overwritten on every call to
     * initViewParent or initViewParentCenter.
     */
    protected int windowWidth, windowHeight;
    protected int adImageW = 100;
    protected int adImageH = 100;
    protected boolean isFullScreen = false;//是否全屏布局
    /** Hits, milliseconds   统计版本连点
     *  第一次点击的时候，会把该数组向前移动，并取第一个数的值（刚开始都为0）
     *   相减和500比较，如果大于500就不会进入 if 判断
     */
    private long[] mHits;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // isFullScreen is read right after this, so a subclass must set it before calling
        // super.onCreate, and the layout holding peldelia_parent must already be the content view
        // for the sizing to find it.
        super.onCreate(savedInstanceState);
        PeldeliaManager.getPeldeliaManager().addActivity(this);

        // A launcher MAIN intent reaching an activity that is not its task's root finishes this
        // new instance and returns early, keeping the existing task's screens in front and
        // skipping the sizing below.
        if (!this.isTaskRoot()) {
            Intent mainIntent = getIntent();
            String action = mainIntent.getAction();
            if (mainIntent.hasCategory(Intent.CATEGORY_LAUNCHER)
                    && action.equals(Intent.ACTION_MAIN)) {
                this.finish();
                return;
            }
        }

        //初始化布局
        if (!isFullScreen)
        initViewParentCenter();
    }

    /**
     * 初始化父布局大小和位置
     */
    @SuppressLint("NewApi")
    protected void initViewParent() {

        // Sizes the window itself rather than a child view: the display size is scaled by
        // orientation, written into the window attributes with full opacity and no background
        // dimming, and the window is centred.
        Display display = getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);
        windowWidth = outSize.x;
        windowHeight= outSize.y;

        //根据当前方向设置弹窗大小
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) { //横屏
            // Landscape keeps 56% of the width and 76% of the height, e.g. 1920x1080 gives
            // 1075x820 after int truncation.
            windowWidth= (int) (windowWidth* 0.56);
            windowHeight= (int) (windowHeight* 0.76);
        } else { //竖屏
            // Portrait takes 85% of the width and then 90% of that scaled width as the height,
            // e.g. 1080x1920 gives 918 wide and 826 high.
            windowWidth= (int) (windowWidth* 0.85);
            windowHeight= (int) (windowWidth* 0.90);
        }

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.height = windowHeight;
        params.width = windowWidth;
        params.alpha = 1.0f; //透明度
        params.dimAmount = 0.0f; //背景不变暗
        getWindow().setAttributes(params);
        //设置窗口位置
        getWindow().setGravity(Gravity.CENTER);
    }

    @SuppressLint("NewApi")
    protected void initViewParentCenter() {
        // Same scaling as initViewParent, but applied to the peldelia_parent view instead of the
        // window.
        Display display = getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);
        windowWidth = outSize.x;
        windowHeight= outSize.y;

        //根据当前方向设置弹窗大小
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) { //横屏
            windowWidth= (int) (windowWidth* 0.56);
            windowHeight= (int) (windowHeight* 0.76);
        } else { //竖屏
            windowWidth= (int) (windowWidth* 0.85);
            windowHeight= (int) (windowWidth* 0.90);
        }

        // The cast and the RelativeLayout params require peldelia_parent to be a FrameLayout
        // inside a RelativeLayout; the new params replace any size set in XML.
        FrameLayout peldelia_parent = (FrameLayout) findViewById(Resource.getId(this,"peldelia_parent"));
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(windowWidth, windowHeight);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        peldelia_parent.setLayoutParams(layoutParams);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PeldeliaManager.getPeldeliaManager().finishActivity(this);
    }

    /**
     * 监听回车事件
     * @param event
     * @return
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Both the down and up events of Enter are consumed by returning true, so no view receives
        // Enter; the soft keyboard is hidden from the focused view's window when the input method
        // is active.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE );
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Runs only when the activity handles the change itself instead of being recreated, so
        // language and popup size are re-applied here for the new orientation.
        super.onConfigurationChanged(newConfig);
        Util.setLanguage(this, Util.getPara(this, Constants.SP_LAN));
        if (!isFullScreen)
            initViewParentCenter();
        MLog.e(Constants.TAG, "*****onConfigurationChanged");
    }

    protected void initVersion() {
        // Holds the uptime of the last three clicks; each click shifts the array left and stores
        // now at the end. E.g. clicks at 1000, 1200 and 1400 ms give 1000 >= 1400 - 500, so the
        // toast shows; a third click 600 ms after the first does not.
        mHits = new long[3];
        ImageButton img = (ImageButton) findViewById(Resource.getId(this,"peldelia_btn_title"));
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.arraycopy(mHits, 1, mHits, 0, mHits.length-1);
                mHits[mHits.length-1] = SystemClock.uptimeMillis();
                if (mHits[0] >= (SystemClock.uptimeMillis()-500)) {
                    // Release builds show SDK_VERSION; debug builds show one of the other version
                    // strings.
                    if (!PeldeLiaSDK.isDebug()) {
                        Toast.makeText(getApplicationContext(), Constants.SDK_VERSION, Toast.LENGTH_SHORT).show();
                    } else {
                        if ("https://test.portal.example".contains("test.portal.example"))
                            Toast.makeText(getApplicationContext(), Constants.SDK_VERSION_TEST, Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(getApplicationContext(), Constants.SDK_VERSION_DV, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

}
