/*
 * A link span drawn with the parent's link styling, except that the underline is switched off
 * afterwards.
 */
package com.peldelia.gamelunesdk.view;

import android.text.TextPaint;
import android.text.style.URLSpan;

/**
 * 无下划线的链接
 */
public class URLSpanNoUnderline extends URLSpan {

	public URLSpanNoUnderline(String url) {
		super(url);
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		super.updateDrawState(ds);
		ds.setUnderlineText(false);
	}
}
