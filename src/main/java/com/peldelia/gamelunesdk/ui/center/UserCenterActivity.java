/*
 * Hosts the user center: on a fresh start onCreate places a UserCenterFragment in the
 * peldelia_parent container, and accountUpgradeChange replaces it again. While the activity is
 * resumed, it plays the ad images read from AdImageDao. A Timer posts a message every 2.5 s after
 * a 1 s delay, and the Handler calls showAdImage on the main thread. Each image gets its own
 * transparent overlay in the decor view, floats upward with fade and scale for 10 s, opens its
 * shop link when touched, and removes its overlay when done. startAdAnim creates timer,
 * imageLoader and size only when stored images exist, and closeAdAnim clears them on pause and on
 * configuration change.
 */
package com.peldelia.gamelunesdk.ui.center;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.peldelia.gamelunesdk.bean.AdImage;
import com.peldelia.gamelunesdk.bitmap.AsyncImageLoader;
import com.peldelia.gamelunesdk.bitmap.FileCache;
import com.peldelia.gamelunesdk.bitmap.MemoryCache;
import com.peldelia.gamelunesdk.db.dao.AdImageDao;
import com.peldelia.gamelunesdk.impl.UserCenterCallBackValue;
import com.peldelia.gamelunesdk.ui.BaseActivity;
import com.peldelia.gamelunesdk.util.Constants;
import com.peldelia.gamelunesdk.util.Resource;
import com.peldelia.gamelunesdk.util.Util;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({ "NewApi", "ClickableViewAccessibility" })
public class UserCenterActivity extends BaseActivity implements UserCenterCallBackValue {

    private ViewGroup              anim_mask_layout;
    private AsyncImageLoader       imageLoader;
    private List<AdImage>          adImages;
    // Cached size of adImages. showAdImage compares the index against it to wrap back to 0.
    private int                    adImageCount;
    private Point                  size;
    private Timer                  timer;
    // Index of the next image to show. closeAdAnim does not reset it, so playback resumes where it
    // stopped, wrapped if the reloaded list is shorter.
    int                            adImageIndex;
    // Created with the activity on the main thread, so timer ticks reach showAdImage there rather
    // than on the Timer's own thread. The message content is ignored.
    Handler                        handler = new Handler() {

      @Override
      public void handleMessage(Message msg) {
          showAdImage();
      }
  };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 去掉标题栏
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature has to come before the content is set. Here setContentView also
        // runs before super.onCreate.
        setContentView(Resource.getLayout(this, "peldelia_center_fragment"));
        super.onCreate(savedInstanceState);

        // On a restore the fragment manager re-creates the existing fragment, so a new one is
        // placed only on a fresh start.
        if (savedInstanceState == null) {
            initDefualt();
        }

    }

    private void initDefualt() {

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        UserCenterFragment userCenterFragment = new UserCenterFragment();
        transaction.replace(Resource.getId(this, "peldelia_parent"), userCenterFragment);
        transaction.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both being null means no playback is active, so a resume after closeAdAnim restarts it.
        // With no stored images they stay null, and the DAO is queried again on every resume.
        if(timer == null && imageLoader == null){
            startAdAnim();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        closeAdAnim();
    }

    @Override
    public void accountUpgradeChange() {
        initDefualt();
    }

    @Override
    public void onBackPressed() {

    }
    
    private void startAdAnim(){
        
        // The DAO is closed as soon as the list is read. Playback then uses only the in-memory
        // list until the next start.
        AdImageDao dao = AdImageDao.getInstance(UserCenterActivity.this);
        adImages = dao.selectAll();
        dao.close();
        adImageCount = adImages.size();
        
        if(adImageCount != 0){
            Display display = getWindowManager().getDefaultDisplay();
            size = new Point();
            // Screen size in pixels. size.y sets both the start row, 60 px above the bottom, and
            // the upward travel distance.
            display.getSize(size);
            
            MemoryCache mcache = new MemoryCache();
            FileCache fcache = new FileCache(this, Constants.IMAGE_CACHE);
            imageLoader = new AsyncImageLoader(this, mcache, fcache);
            
            timer = new Timer();
            TimerTask tt = new TimerTask() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                }
            };
            // The first tick comes after 1000 ms and then one every 2500 ms. With 10000 ms
            // animations, about four images are in flight at once.
            timer.schedule(tt, 1000, 2500);
        }
    }
    
    private void closeAdAnim(){
        
        // Cancelling stops new ticks, but a message already queued can still reach showAdImage,
        // which then skips because timer is null. Animations already running play to their end.
        if(timer != null){
            timer.cancel();
            timer = null;
        }
        
        if(imageLoader != null){
            imageLoader = null;
        }
        
        if(size != null){
            size = null;
        }
    }
    
    @SuppressLint("NewApi")
    private void showAdImage(){
        
        // Wraps after the last image or after a reload to a shorter list. For example, with 3
        // images the indexes run 0, 1, 2, 0.
        if(adImageIndex >= adImageCount){
            adImageIndex = 0;
        }
        // Skips ticks that arrive after closeAdAnim, when size and imageLoader are already null.
        if(timer != null){
            final ImageView buyImg = new ImageView(this);
            
            final int[] start_location = new int[2];
            // On a 1920 px tall screen, for example, the image starts at y 1860 and at a random x
            // from Util.generateRandom(0, 120).
            start_location[0] = Util.generateRandom(0, 120);// 随机产生初始动画点的X坐标
            start_location[1] = size.y - 60;// 初始动画点的Y坐标

            AdImage adImage = adImages.get(adImageIndex);
            
            imageLoader.loadBitmap(buyImg, adImage.getImgUrl());
            
            adImageIndex++;
            setAnim(buyImg, adImage.getShopUrl(), start_location);
        }
    }

    /**
     * 创建动画层
     */
    private ViewGroup createAnimLayout(String skipUrl) {
        // Each image gets its own 400 px wide, full-height transparent LinearLayout, added at
        // index 0 of the decor view. The shop URL is stored as its tag so the touch handler can
        // open it.
        ViewGroup rootView = (ViewGroup) this.getWindow().getDecorView();
        LinearLayout animLayout = new LinearLayout(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(400, LinearLayout.LayoutParams.MATCH_PARENT);
        animLayout.setLayoutParams(lp);
        animLayout.setId(Integer.MAX_VALUE);
        animLayout.setTag(skipUrl);
        animLayout.setBackgroundResource(android.R.color.transparent);
        animLayout.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean isTrue = false;
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    float x = event.getX();
                    float y = event.getY();
                    // A down event counts as a hit only when it falls inside the animated child's
                    // current drawn position. Returning false otherwise leaves the touch to other
                    // views.
                    if(containPoint(animLayout.getChildAt(0), x, y)){
                        Util.openLinkBySystem(UserCenterActivity.this, (String) v.getTag());
                        isTrue = true;
                    }
                    break;
                    
                }
                return isTrue;
            }
        });
        rootView.addView(animLayout, 0);
        return animLayout;
    }
    
    // The animation moves the image only as it is drawn, so its layout bounds stay at the start
    // point. This maps the touch back through the inverse of the current animation matrix and
    // tests the result against the hit rect. Example: with the view at left 50, top 1860 and a
    // current translation of (0, -900), a touch at (60, 1000) becomes local (10, -860). The
    // inverse turns that into (10, 40), which is tested at (60, 1900) inside the view's rect.
    private boolean containPoint(View view, float x, float y){
        
        if(view == null){
            return false;
        }
        
        Transformation trans = new Transformation();
        Animation anim = view.getAnimation();
        // With no animation attached, for example after onAnimationEnd cleared it, no touch counts
        // as a hit.
        if(anim == null){
            return false;
        }
        anim.getTransformation(view.getDrawingTime(), trans);
        Matrix matrix = trans.getMatrix();
        
        int dx = view.getLeft();
        int dy = view.getTop();
        
        float lx = x - dx;
        float ly = y - dy;
        
        //点坐标逆向转换
        Matrix mat = new Matrix();
        // If the matrix cannot be inverted, the untransformed point is tested as is.
        if(matrix.invert(mat)){
            float[] pointsSrc = {lx, ly};
            float[] pointsEnd = {0.0f, 0.0f};
            mat.mapPoints(pointsEnd, pointsSrc);
            lx = pointsEnd[0] + dx;
            ly = pointsEnd[1] + dy;
        }
        
        Rect rect = new Rect();
        view.getHitRect(rect);
        
        return rect.contains((int)lx, (int)ly);
    }

    /**
     * 设置View在动画层中的位置
     */
    private View addViewToAnimLayout(final ViewGroup vg, final View view, int[] location) {
        int x = location[0];
        int y = location[1];
        // The margins place the image at the start point inside its own overlay. The size comes
        // from adImageW and adImageH.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(adImageW, adImageH);
        lp.leftMargin = x;
        lp.topMargin = y;

        view.setLayoutParams(lp);
        return view;
    }

    /**
     * 设置动画
     */
    private void setAnim(View v, String skipUrl, int[] start_location) {
        
        anim_mask_layout = createAnimLayout(skipUrl);
        anim_mask_layout.addView(v);// 把广告图片添加到动画层
        final View animView = addViewToAnimLayout(anim_mask_layout, v, start_location);
        
        // 计算位移
        int[] end_location = new int[2];
        end_location[0] = Util.generateRandom(-60, 140);// 随机产生结束点的X坐标
        // Travel of minus the full screen height carries an image that starts near the bottom past
        // the top edge.
        end_location[1] = -size.y;// 向上移出屏幕外

        int endX = end_location[0];
        int endY = end_location[1];
        
        // Sideways movement is linear while upward movement accelerates, so the image drifts at a
        // steady pace and speeds up as it rises.
        TranslateAnimation translateAnimationX = new TranslateAnimation(0,endX, 0, 0);
        translateAnimationX.setInterpolator(new LinearInterpolator());
        translateAnimationX.setRepeatCount(0);// 动画重复执行的次数
        translateAnimationX.setFillAfter(true);

        TranslateAnimation translateAnimationY = new TranslateAnimation(0, 0, 0, endY);
        translateAnimationY.setInterpolator(new AccelerateInterpolator());
        translateAnimationY.setRepeatCount(0);// 动画重复执行的次数
        translateAnimationY.setFillAfter(true);
        
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.1f, 1.0f, 0.1f, 1.0f);
        
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        
        // With false, each child keeps its own interpolator. The set's 10000 ms duration is
        // applied to all four children.
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.setFillAfter(false);
        animationSet.addAnimation(translateAnimationY);
        animationSet.addAnimation(translateAnimationX);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(alphaAnimation);
        
        animationSet.setDuration(10000);// 动画的执行时间
        animView.startAnimation(animationSet);
        // 动画监听事件
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            // 动画的开始
            @Override
            public void onAnimationStart(Animation animation) {
                v.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.GONE);
                animView.clearAnimation();
                ((ViewGroup) getWindow().getDecorView()).removeView((View) animView.getParent());
            }
        });

    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        closeAdAnim();
        startAdAnim();
    }
}
