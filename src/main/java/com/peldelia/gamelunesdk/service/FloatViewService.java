/*
 * Service that, on creation, puts a draggable floating button in an overlay window anchored at the
 * bottom-left of the screen. Dragging moves the window through updateViewLayout. A tap opens
 * UserCenterActivity in a new task and asks the SDK to destroy the float button. On destroy the
 * service sends a broadcast and removes the overlay. startX and startY are shared between the
 * initial placement and the touch listener, and the layout must be measured before any drag so its
 * height is known.
 */
package com.peldelia.gamelunesdk.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.peldelia.gamelunesdk.PeldeLiaSDK;
import com.peldelia.gamelunesdk.ui.center.UserCenterActivity;
import com.peldelia.gamelunesdk.util.MLog;
import com.peldelia.gamelunesdk.util.Resource;

public class FloatViewService extends Service {

    private static final String TAG = "PELDELIA";
    //显示的布局
    private LinearLayout mFloatLayout;
    private WindowManager.LayoutParams wmParams;
    private WindowManager mWindowManager;

    private ImageView mFloatView;

    /**
     * These serve two roles: at first they give the window's initial offset (0 from the left, 152
     * from the bottom), and then each ACTION_DOWN overwrites them with the touch point inside the
     * view.
     */
    private float startX = 0;
    private float startY = 152;
    LinearLayout view;

    @Override
    public void onCreate() {
        super.onCreate();
        MLog.i(TAG, "FloatViewService=onCreate");
        createFloatView();
    }


    @Override
    public IBinder onBind(Intent intent) {
        MLog.i(TAG, "FloatViewService=onBind");
        return null;
    }

    /**
     * If the process is killed, the system restarts the service and redelivers the last intent, so
     * onCreate runs again and rebuilds the overlay.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_REDELIVER_INTENT;
    }

    @SuppressLint("RtlHardcoded")
    private void createFloatView() {
        wmParams = new WindowManager.LayoutParams();
        mWindowManager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);

        // Not focusable, so key input keeps going to the window underneath while the button floats
        // above it.
        wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        wmParams.format = PixelFormat.RGBA_8888;
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        // With LEFT|BOTTOM gravity, x counts from the left edge and y counts upward from the
        // bottom edge.
        wmParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
        wmParams.x = (int) startX;
        wmParams.y = (int) startY;
        // 设置悬浮窗口长宽数据
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        // 获取浮动窗口视图所在布局
        mFloatLayout = (LinearLayout) inflater.inflate(Resource.getLayout(getApplicationContext(), "peldelia_float"), null);
        // 添加mFloatLayout
        mWindowManager.addView(mFloatLayout, wmParams);
        mFloatView = (ImageView) mFloatLayout.findViewById(Resource.getId(getApplicationContext(), "peldelia_img_float"));
        mFloatView.setImageResource(Resource.getDrawable(getApplicationContext(), PeldeLiaSDK.getInstance().getFloatButtonStyle()));
        mFloatView.setAlpha(100f);
        // Measuring with UNSPECIFIED specs makes getMeasuredHeight valid before the first layout
        // pass, which the drag math below relies on.
        mFloatLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        // 设置监听浮动窗口的触摸移动
        mFloatView.setOnTouchListener(new View.OnTouchListener() {
            // 本次触摸是否发生过拖动，抬起时据此决定是否消费事件
            boolean dragged;

            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                // Stays false unless a drag happens, so DOWN and plain taps still reach the view's
                // own handling and the click listener can fire.
                boolean handled = false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = event.getX();
                        startY = event.getY();
                        dragged = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // A MOVE that leaves the finger exactly at the down point is not counted
                        // as a drag.
                        if (event.getX() - startX != 0 || event.getY() - startY != 0) {
                            dragged = true;
                            // This keeps the finger at the same spot on the button. Example: rawX
                            // 300 and startX 40 give x 260. With a screen height of 1920, rawY
                            // 1000, startY 20 and a measured height of 100, y = 1920 - 1000 + 20 -
                            // 100 = 840, so the button's bottom sits 840 px above the screen
                            // bottom.
                            wmParams.x = (int) (event.getRawX() - startX);
                            // 窗口以底部为基准，y 为按钮底边到屏幕底部的距离
                            wmParams.y = (int) (getResources().getDisplayMetrics().heightPixels - event.getRawY() + startY - mFloatLayout.getMeasuredHeight());
                            // 刷新
                            mWindowManager.updateViewLayout(mFloatLayout, wmParams);
                            handled = dragged;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // After a drag this returns true, which consumes the UP so no click is
                        // triggered. A tap with no drag returns false and the view performs the
                        // click.
                        handled = dragged;
                        break;
                    default:
                        break;
                }

                return handled;
            }
        });

        mFloatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 悬浮按钮点击事件
                Intent intent = new Intent(getApplicationContext(),
                        UserCenterActivity.class);
                // Needed because the activity is started from a service context, which has no task
                // of its own.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
                PeldeLiaSDK.getInstance().destoryFloatButton();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MLog.i(TAG, "FloatViewService=onDestroy");
        // Sent on every destroy, even when no overlay was created.
        sendBroadcast(new Intent("com.peldelia.gamelunesdk.service_destory"));
        // Only an overlay that was actually added is removed, and the references are then dropped
        // so the views can be released.
        if (mFloatLayout != null) {
            // 移除悬浮窗口
            mWindowManager.removeView(mFloatLayout);
            mWindowManager = null;
            mFloatLayout = null;
            mFloatView = null;
        }

    }

}
