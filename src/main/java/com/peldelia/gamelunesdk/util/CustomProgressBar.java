/*
 * A loading dialog styled by "peldelia_progress_dialog" whose layout holds an image that spins
 * while shown. The content view is set in onCreate, which runs during the first show, so show()
 * looks up the image only after calling super.show(). dispatchKeyEvent never calls the superclass,
 * so the dialog's own back handling, which would cancel it, does not run.
 */
package com.peldelia.gamelunesdk.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

/***
 * 自定义等待效果
 * 
 */
public class CustomProgressBar extends Dialog {
	private Context context;

	public CustomProgressBar(Context context) {
		super(context, Resource.getStyle(context, "peldelia_progress_dialog"));
		this.context = context;
	}

	/**
	 * Same as the single-argument constructor, but also sets progressText as the dialog title.
	 */
	public CustomProgressBar(Context context, String progressText) {
		super(context, Resource.getStyle(context, "peldelia_progress_dialog"));
		this.context = context;
		setTitle(progressText);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Resource.getLayout(context, "peldelia_progress"));
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag = false;
		// Back returns false (not handled) and every other key returns true (consumed); neither
		// reaches the dialog's default key handling.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			flag = false;// 关闭back键
			break;
		default:
			flag = true;// 其它按键返回true
			break;
		}
		return flag;
	}

	@Override
	public void show() {
		super.show();
		ImageView im = (ImageView) findViewById(Resource.getId(context,
				"peldelia_img_pro"));
		Animation animation = im.getAnimation();
		// A new animation is loaded and started only when the image has none or its animation has
		// not started; showing the dialog again while one is running keeps it.
		if (animation== null || !animation.hasStarted()) {
			animation = AnimationUtils.loadAnimation(context,
					Resource.getAnim(context, "peldelia_anim_progress"));
			im.setAnimation(animation);
			animation.startNow();
		}
	}

	/**
	 * Only delegates to Dialog.cancel(); the animation is left on the image.
	 */
	@Override
	public void cancel() {
		super.cancel();
	}
}
