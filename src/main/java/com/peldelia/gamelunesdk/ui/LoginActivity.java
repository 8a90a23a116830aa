/*
 * Hosts the SDK login screen and, behind it, a stream of floating ad images. onCreate picks the
 * first fragment. A deep link whose host is "login" carries third-party login data: it is parsed
 * from the query and handed to LoginSelectFragment. Any other launch falls back to initDefualt,
 * which looks at the last stored user. Ads run between onResume and onPause: a Timer posts to the
 * main-thread handler every 2.5 seconds, showAdImage picks the next stored AdImage, and setAnim
 * floats it up the screen in its own tappable layer on the window's decor view. closeAdAnim clears
 * timer, imageLoader and size, which stops new ads and lets the next onResume restart them.
 */
package com.peldelia.gamelunesdk.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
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
import android.widget.Toast;

import com.peldelia.gamelunesdk.bean.AdImage;
import com.peldelia.gamelunesdk.bean.User;
import com.peldelia.gamelunesdk.bitmap.AsyncImageLoader;
import com.peldelia.gamelunesdk.bitmap.FileCache;
import com.peldelia.gamelunesdk.bitmap.MemoryCache;
import com.peldelia.gamelunesdk.db.dao.AdImageDao;
import com.peldelia.gamelunesdk.db.dao.UserDao;
import com.peldelia.gamelunesdk.util.Constants;
import com.peldelia.gamelunesdk.util.PeldeliaManager;
import com.peldelia.gamelunesdk.util.Resource;
import com.peldelia.gamelunesdk.util.Util;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/** 
 * 功能：登录选择
 */
public class LoginActivity extends BaseActivity {

	/**
	 * Most recently created animation layer; each setAnim call overwrites it, so older layers are
	 * reached only through their own animation listeners.
	 */
	private ViewGroup anim_mask_layout;
	/**
	 * Non-null only while ads run; together with imageLoader it tells onResume whether startAdAnim
	 * must run again.
	 */
	private Timer timer;
	private AsyncImageLoader imageLoader;
	/**
	 * Display size in pixels, read in startAdAnim; showAdImage does nothing while it is null.
	 */
	private Point size;
	private List<AdImage> adImages;
	/**
	 * Cached size of adImages; adImageIndex cycles from 0 to adImageCount - 1 and keeps its
	 * position across pause and resume.
	 */
	private int adImageCount;
	int adImageIndex;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 设置无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Passes this class to the shared manager's finishActivity before this instance builds its
		// layout.
		PeldeliaManager.getPeldeliaManager().finishActivity(LoginActivity.class);
		// Must come after requestWindowFeature, since Android rejects window features once content
		// is set; the fragments below are placed into this layout's peldelia_parent view.
		setContentView(Resource.getLayout(this, "peldelia_center_fragment"));
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Uri data = intent.getData();
		// Stays empty when the activity is not opened through a URI, so the check below sends such
		// launches to initDefualt.
		String host = "";
		if(data != null){
			host = data.getHost();
		}
		if("login".equals(host)){
			String query = data.getQuery();
			boolean isVerify = true;
			String third = null;
			String thirdInfo = null;
			if(TextUtils.isEmpty(query)){
				isVerify = false;
			}else{
				try{
					// Drops the first five characters of the query and parses the rest as a JSON
					// object with third, thirdInfo and lan; a query shorter than five characters,
					// bad JSON or a missing key throws into the catch below.
					String substring = query.substring(5, query.length());
					JSONObject jsonObject = new JSONObject(substring); 
					third = jsonObject.getString("third");
					thirdInfo = jsonObject.getString("thirdInfo");
					String lan = jsonObject.getString("lan");
					if(!TextUtils.isEmpty(lan)){
						Util.setLanguage(LoginActivity.this, lan);
					}
				}catch(Exception e){
					e.printStackTrace();
					Toast.makeText(this, Resource.getString(LoginActivity.this, "peldelia_url_invalidation"), Toast.LENGTH_SHORT).show();
				}
			}
			// Also catches a parse failure or empty values, e.g. a query with third set but
			// thirdInfo empty still fails verification and shows the toast.
			if(TextUtils.isEmpty(third) || TextUtils.isEmpty(thirdInfo)){
				isVerify = false;
			}
			// LoginSelectFragment is shown in both cases; without arguments it only offers the
			// login choices, while with them its onResume starts the third-party login.
			FragmentTransaction supportFragmentTransaction = getSupportFragmentManager().beginTransaction();
			LoginSelectFragment fragment = new LoginSelectFragment();

			if(!isVerify){
				Toast.makeText(this, Resource.getString(LoginActivity.this, "peldelia_url_invalidation"), Toast.LENGTH_SHORT).show();
			}else{
				Bundle bundle = new Bundle();
				bundle.putString("host", host );
				bundle.putString("third", third);
				bundle.putString("thirdInfo", thirdInfo);
				fragment.setArguments(bundle);
			}
			supportFragmentTransaction.replace(Resource.getId(this, "peldelia_parent"), fragment);
			supportFragmentTransaction.addToBackStack("LoginSelectFragment");
			supportFragmentTransaction.commit();
		}else{
			initDefualt();
		}
	}


	/**
	 * 没打开app没有执行三方登录操作，默认执行该方法。
	 */
	private void initDefualt(){
		//判断是否有本地用户，如果有，执行我的用户登录。没有执行登录选择页面。
	   	UserDao userDao = UserDao.getInstance(this);
	   	// getLast gives null when no user is stored; a stored user goes straight to the shortcut
	   	// login screen, otherwise the choice screen is shown.
	   	User user = userDao.getLast();
	   	userDao.close();
	   	FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
	   	if(user != null){
	   		ShortcutLoginFragment fragment = new ShortcutLoginFragment();
	   		fragmentTransaction.replace(Resource.getId(this, "peldelia_parent"), fragment);
	   		fragmentTransaction.addToBackStack("ShortcutLoginFragment");
	   	}else{
	   		LoginSelectFragment fragment = new LoginSelectFragment();
	   		fragmentTransaction.replace(Resource.getId(this, "peldelia_parent"), fragment);
	   		fragmentTransaction.addToBackStack("LoginSelectFragment");
	   	}
	   	fragmentTransaction.commit();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops the ad timer and nulls imageLoader and size, so handler messages still queued find
		// them null and show nothing.
		closeAdAnim();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Both are null on first resume and after closeAdAnim; when no ad images are stored they
		// stay null, so the table is read again on every resume.
		if(timer == null && imageLoader == null){
			startAdAnim();
		}
	}

    /**
     * Empty override: the back key neither leaves this activity nor pops the fragment back stack.
     */
    @Override
    public void onBackPressed() {
    }

    
   private void startAdAnim(){
	    // Reads all stored ads each time; with none stored, no timer or loader is created.
	    AdImageDao adImageDao = AdImageDao.getInstance(this);
		adImages = adImageDao.selectAll();
		adImageDao.close();
		adImageCount = adImages.size();
		if(adImageCount == 0){
			return;
		}
		Display display = getWindowManager().getDefaultDisplay();
		size = new Point(); 
		display.getSize(size); 
		
		MemoryCache mcache = new MemoryCache();
		FileCache fcache = new FileCache(this, Constants.IMAGE_CACHE);
		imageLoader = new AsyncImageLoader(this, mcache, fcache);
	 
		timer = new Timer();
		TimerTask task = new TimerTask() {  
		    @Override  
		    public void run() {  
		        //设置定时器到时后发送消息  
		        Message message = new Message();  
		        message.what = 1;  
		        handler.sendMessage(message);  
		    }  
		};
        // First ad after 1 s, then one every 2.5 s; with 10 s animations about four ads (10000 /
        // 2500) are on screen at once.
        timer.schedule(task, 1000, 2500);
   }
   
   /**
    * adImages, adImageCount and adImageIndex are kept, and animations already running finish on
    * their own.
    */
   private void closeAdAnim(){
	   if (timer != null) {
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
   
   /**
    * Created while the activity is constructed on the main thread, so it is bound to the main
    * looper.
    */
   Handler handler = new Handler() {
	   @Override  
       public void handleMessage(Message msg) {   
		   showAdImage();
	   }
   };
   
   @SuppressLint("NewApi")
   private void showAdImage(){
	   // Wraps the index: with three stored ads the order is 0, 1, 2, 0, 1, and so on.
	   if(adImageIndex >= adImageCount){
		   adImageIndex = 0;
	   }
	   // Guards against messages that were queued before closeAdAnim nulled these fields.
	   if(imageLoader != null && size != null){
	       ImageView buyImg = new ImageView(LoginActivity.this);
	       int[] start_location = new int[2];
	       // Starts up to 120 px from the left edge and 60 px above the bottom of the display.
	       start_location[0] = Util.generateRandom(0, 120);
	       start_location[1] = size.y-60;
	       AdImage adImage = adImages.get(adImageIndex);
	       // Loads the image into the view asynchronously; the view is animated right away and
	       // shows the image once loading finishes.
	       imageLoader.loadBitmap(buyImg, adImage.getImgUrl());
	       adImageIndex++;
	       
	       setAnim(buyImg,adImage.getShopUrl(), start_location);
	   } 
   }
   
   
   /**
    * @Description: 创建动画层
    */
   private ViewGroup createAnimLayout(final String shopUrl) {  
       // Each ad gets its own 400 px wide, full-height layer added at index 0 of the decor view;
       // the ad's shop link is kept in the layer's tag and read back on touch.
       ViewGroup rootView = (ViewGroup) this.getWindow().getDecorView();  
       final LinearLayout animLayout = new LinearLayout(this);  
       LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(400, ViewGroup.LayoutParams.MATCH_PARENT);  
       animLayout.setLayoutParams(lp);  
       animLayout.setId(Integer.MAX_VALUE);  
       animLayout.setTag(shopUrl);
       animLayout.setBackgroundResource(android.R.color.transparent);
       // Only ACTION_DOWN is handled, and it returns true only when the press lands on the ad as
       // currently drawn, so other touches go on to other views.
       animLayout.setOnTouchListener(new View.OnTouchListener() {  
    	   @SuppressLint("ClickableViewAccessibility")
		   @Override  
           public boolean onTouch(View v, MotionEvent motionEvent) {  
               boolean result = false;  
               switch (motionEvent.getAction()) {  
               case MotionEvent.ACTION_DOWN:  
            	   float x = motionEvent.getX();
        		   float y = motionEvent.getY();
        		   
        		   // The layer holds a single child, the ad image.
        		   View child = animLayout.getChildAt(0);
        		   if(containPoint(child, x, y)){
        			   Util.openLinkBySystem(LoginActivity.this, (String) v.getTag());
        			   result = true;
        		   }
                   break;  
               default:  
                   break;  
                }  
               return result;  
            }  
        });  
       
       rootView.addView(animLayout,0);  
       return animLayout;  
   }  
   
   /**
    * 判断该view的区域内是否包含了x,y坐标
    */
   private boolean containPoint(View view, float x, float y){
	   // Hit test against where the animation draws the view, not where its layout puts it; with
	   // no running animation it reports a miss, so the ad stops being tappable once its animation
	   // is cleared.
	   if(view == null)return false;
	   Transformation trans = new Transformation();
	   Animation animation = view.getAnimation();
	   if(animation == null)return false;
	   animation.getTransformation(view.getDrawingTime(), trans);
	   Matrix matrix = trans.getMatrix();
	   int dx = view.getLeft();
	   int dy = view.getTop();
	   // Moves the touch into view-local coordinates, undoes the animation matrix, then moves
	   // back: a view at top 800 drawn 500 px higher and touched at y 310 gives 310 - 800 = -490,
	   // inverted to 10, plus 800 = 810, inside a hit rect that starts at 800.
	   float transX = x - dx;
	   float transY = y - dy;
	   Matrix mat = new Matrix();
	   boolean invert = matrix.invert(mat);
	   // If the matrix cannot be inverted, the raw touch point is tested.
	   if(invert){
		   float[] pointsSrc = new float[2]; 
		   pointsSrc[0] = transX; 
		   pointsSrc[1] = transY; 
		   float[] pointsEnd = new float[2];
		   mat.mapPoints(pointsEnd, pointsSrc);
		    transX = pointsEnd[0] + dx;
		    transY = pointsEnd[1] + dy;
	   }
	   Rect rect = new Rect();
	   view.getHitRect(rect);
	   return rect.contains((int)transX, (int)transY);
   }
  
   /** 
    * @Description: 将目标view添加到动画层
    */
   private View addViewToAnimLayout(ViewGroup vg, View view, int[] location) {  
       int x = location[0];  
       int y = location[1];  
       LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(adImageW, adImageH);  
       // Left and top margins place the ad at its start point inside the layer.
       lp.leftMargin = x;  
       lp.topMargin = y;  
       view.setLayoutParams(lp);  
       return view;  
   }  
  
   private void setAnim(final View adView, String url, int[] start_location) {  
       anim_mask_layout = createAnimLayout(url);  
       anim_mask_layout.addView(adView); //把广告图添加到动画层  
       final View animView = addViewToAnimLayout(anim_mask_layout, adView, start_location);  
       int[] end_location = new int[2];  
       // Horizontal drift between -60 and 140 px from the start; moving by minus the display
       // height carries the ad from near the bottom to above the top edge.
       end_location[0] = Util.generateRandom(-60, 140);
       end_location[1] = -size.y;
       
       int endX = end_location[0];  
       int endY = end_location[1];  
       
       // Sideways drift moves at constant speed while the rise below accelerates, giving a curved
       // path.
       TranslateAnimation translateAnimationX = new TranslateAnimation(0, endX, 0, 0);  
       translateAnimationX.setInterpolator(new LinearInterpolator());  
       translateAnimationX.setRepeatCount(0);// 动画重复执行的次数  
       translateAnimationX.setFillAfter(true);  
       
       TranslateAnimation translateAnimationY = new TranslateAnimation(0, 0, 0, endY);  
       translateAnimationY.setInterpolator(new AccelerateInterpolator());  
       translateAnimationY.setRepeatCount(0);// 动画重复执行的次数  
       translateAnimationY.setFillAfter(true);  

	  // Grows from 10% to full size about the view's top-left corner while fading in from
	  // transparent.
	  ScaleAnimation scaleAnimation = new ScaleAnimation(0.1f, 1, 0.1f, 1); 
	  AlphaAnimation anim=new AlphaAnimation(0,1);
       
       // false keeps each child's own interpolator; the 10 s duration set on the set is applied to
       // every child.
       AnimationSet animationSet = new AnimationSet(false);  
       animationSet.setFillAfter(false);
       animationSet.addAnimation(translateAnimationY);  
       animationSet.addAnimation(translateAnimationX);  
       animationSet.addAnimation(scaleAnimation);  
       animationSet.addAnimation(anim); 
       animationSet.setDuration(10000);
       animView.startAnimation(animationSet); 
       
       // Registered after startAnimation, which still works because the animation only begins on
       // the next drawn frame.
       animationSet.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				adView.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Removes the whole layer, the ad's parent, from the decor view so finished layers
				// do not pile up.
				adView.setVisibility(View.GONE);
				animView.clearAnimation();
				((ViewGroup) getWindow().getDecorView()).removeView((View) animView.getParent());
			}
		});
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
   	super.onConfigurationChanged(newConfig);
   	// Restarting rereads the display size, so new ads use the new screen bounds; the ad index
   	// continues where it stopped.
   	closeAdAnim();
   	startAdAnim();
   }


   @Override
   protected void onDestroy() {
   	// The ad timer is stopped in onPause, not here.
   	super.onDestroy();
   }
}
