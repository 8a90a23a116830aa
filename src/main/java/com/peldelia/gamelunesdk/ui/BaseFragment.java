/*
 * Base for the SDK's fragments: onCreate caches the host activity, the GLApplication instance and
 * a progress bar and applies the stored language, so subclasses can use these fields from
 * onCreateView onward; onDestroy cancels the bar and drops references. initVersion wires the
 * three-tap version toast to a title button in the inflated view, and the helpers either remove a
 * quick-login user and log out or swap the container to the login selection screen.
 */
package com.peldelia.gamelunesdk.ui;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.peldelia.gamelunesdk.PeldeLiaSDK;
import com.peldelia.gamelunesdk.bean.User;
import com.peldelia.gamelunesdk.db.dao.UserDao;
import com.peldelia.gamelunesdk.util.Constants;
import com.peldelia.gamelunesdk.util.CustomProgressBar;
import com.peldelia.gamelunesdk.util.GLApplication;
import com.peldelia.gamelunesdk.util.Resource;
import com.peldelia.gamelunesdk.util.Util;

/**
 * Fragment基类
 */
public class BaseFragment extends Fragment {

    protected GLApplication application;
    protected FragmentActivity activity;
    protected CustomProgressBar progressBar;
    private long[] mHits;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured once here, since the fragment is attached by onCreate; subclasses use this
        // field instead of calling getActivity.
        activity = getActivity();
        application = GLApplication.getInstance();
        progressBar = new CustomProgressBar(activity);
        Util.setLanguage(activity, Util.getPara(activity, Constants.SP_LAN));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides the bar if a request is still showing it when the fragment goes away.
        progressBar.cancel();
        application = null;
        mHits = null;
    }

    protected void initVersion(View inflate) {
        // Three click times in uptime milliseconds; three taps within 500 ms show the version, as
        // in BaseActivity.
        mHits = new long[3];
        ImageButton img = (ImageButton) inflate.findViewById(Resource.getId(getActivity(), "peldelia_btn_title"));
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.arraycopy(mHits, 1, mHits, 0, mHits.length-1);
                mHits[mHits.length-1] = SystemClock.uptimeMillis();
                if (mHits[0] >= (SystemClock.uptimeMillis()-500)) {
                    if (!PeldeLiaSDK.isDebug()) {
                        // Release builds show the version in a long toast, debug builds in a short
                        // one.
                        Toast.makeText(getActivity(), Constants.SDK_VERSION, Toast.LENGTH_LONG).show();
                    } else {
                        if ("https://test.portal.example".contains("test.portal.example"))
                            Toast.makeText(getActivity(), Constants.SDK_VERSION_TEST, Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(getActivity(), Constants.SDK_VERSION_DV, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * 遍历回退栈中的条目
     */
    protected void popAllFragment() {
        FragmentManager manager = activity.getSupportFragmentManager();
        int backStackEntryCount = manager.getBackStackEntryCount();

        for (int i = 0; i < backStackEntryCount; i++) {
            FragmentManager.BackStackEntry backStackEntryAt = getActivity()
                    .getSupportFragmentManager().getBackStackEntryAt(i);
        }
    }

    /**
     * 删除该用户记录并登出
     * @param user 快捷登录用户
     */
    protected void skipShortcutLoginFragment(User user) {

        // The user's stored record is deleted by ID and the DAO closed before GLLogout runs.
        UserDao db = UserDao.getInstance(activity);
        db.deleteById(user.getUserId());
        db.close();

        PeldeLiaSDK.getInstance().GLLogout();
    }

    /**
     * 跳转登录选择界面
     */
    protected void skipLoginSelectFragment() {
        popAllFragment();
        // Replaces whatever fills peldelia_parent with a new LoginSelectFragment recorded on the
        // back stack; commitAllowingStateLoss lets this commit even after the activity has saved
        // its state, at the risk of the change being lost if the activity is restored.
        FragmentTransaction mFragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        // Replace whatever is in the fragment_container view with this fragment,
        LoginSelectFragment selectFragment = new LoginSelectFragment();
        mFragmentTransaction.replace(Resource.getId(activity, "peldelia_parent"), selectFragment);
        mFragmentTransaction.addToBackStack("LoginSelectFragment");
        mFragmentTransaction.commitAllowingStateLoss();
    }
}
