/*
 * Binds a list of User records to rows of a list or spinner, each row showing an account-type
 * icon, the nickname, a formatted login time and a close icon. Each row is inflated once and then
 * reused through a ViewHolder kept in the view's tag. Each close icon carries its row position as
 * a tag, hands clicks to the listener given to the constructor, and then asks the adapter to
 * redraw.
 */
package com.peldelia.gamelunesdk.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.peldelia.gamelunesdk.bean.User;
import com.peldelia.gamelunesdk.util.Constants;
import com.peldelia.gamelunesdk.util.Resource;
import com.peldelia.gamelunesdk.util.Util;

import java.util.List;

public class UserAdapter extends BaseAdapter implements SpinnerAdapter
{

	private List<User> data;
	private Context context;
	private LayoutInflater mInflater;
	private View.OnClickListener onClickListener;

	public UserAdapter(List<User> users, Context context, View.OnClickListener l)
	{
		this.data = users;
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
		this.onClickListener = l;
	}

	@Override
	public int getCount()
	{
		// A null list counts as empty, so no row is requested; getItem has no such guard.
		return this.data != null ? this.data.size() : 0;
	}

	@Override
	public Object getItem(int position)
	{
		return this.data.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	class ViewHolder
	{
		ImageView peldelia_img;
		TextView peldelia_txt_username;
		TextView peldelia_txt_time;
		ImageView peldelia_close;

	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		ViewHolder holder;
		// A recycled row already carries the ViewHolder set on it when it was first inflated, so
		// the findViewById lookups are skipped.
		if (view != null)
		{
			holder = (ViewHolder) view.getTag();
		}
		else
		{
			view = mInflater.inflate(Resource.getLayout(context, "peldelia_userlist"), null);
			holder = new ViewHolder();
			holder.peldelia_img = (ImageView) view.findViewById(Resource.getId(context, "peldelia_img"));
			holder.peldelia_txt_username = (TextView) view.findViewById(Resource.getId(context, "peldelia_txt_username"));
			holder.peldelia_txt_time = (TextView) view.findViewById(Resource.getId(context, "peldelia_txt_time"));
			holder.peldelia_close = (ImageView) view.findViewById(Resource.getId(context, "peldelia_close"));
			view.setTag(holder);
		}

		User user = data.get(position);
		// If the type matches none of the four constants, no image is set, and a recycled row
		// keeps the icon of the user it showed before.
		if (user.getUserType().equals(Constants.AccountType_Guest))
		{
			holder.peldelia_img.setImageResource(Resource.getDrawable(context, "peldelia_phone_small_b"));
		}
		else if (user.getUserType().equals(Constants.AccountType_GL))
		{
			holder.peldelia_img.setImageResource(Resource.getDrawable(context, "peldelia_gl_small_b"));
		}
		else if (user.getUserType().equals(Constants.AccountType_GooglePlus))
		{
			holder.peldelia_img.setImageResource(Resource.getDrawable(context, "peldelia_google_plus_small_b"));
		}
		else if (user.getUserType().equals(Constants.AccountType_Facebook))
		{
			holder.peldelia_img.setImageResource(Resource.getDrawable(context, "peldelia_facebook_small_b"));
		}

		holder.peldelia_txt_username.setText(user.getNickName());

		holder.peldelia_txt_time.setText(Util.formatDate(context, Long.valueOf(user.getLogintime())));

		// The outer listener receives only the view, so this tag is how it can tell which user's
		// close icon was tapped.
		holder.peldelia_close.setTag(position);
		holder.peldelia_close.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onClickListener.onClick(v);
				// This runs after the outer listener, so any change that listener made to the
				// shared list is redrawn.
				notifyDataSetChanged();
			}
		});

		return view;
	}

}
