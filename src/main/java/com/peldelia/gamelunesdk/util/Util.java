/*
 * Static helpers: files in the app's internal cache folder and a comma-joined JSON log built on
 * them, a string store in shared preferences that also holds the chosen language, checks on
 * account, password, nickname and email input, token-expiry and elapsed-time text, unit
 * conversion, network and package queries, and intents for links, the market and restart.
 * setLanguage saves the code through savePara, and getPrivacyPolicy and getServiceTerms read it
 * back through getPara, so a localized link depends on setLanguage having run. Log entries go from
 * addLog through writeFile and come back through readFile in readLog. The token and date methods
 * take seconds and turn them into milliseconds by appending three zeros.
 */
package com.peldelia.gamelunesdk.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Process;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.peldelia.gamelunesdk.pojo.GLInitParam;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {

	/**
	 * Time of the last click that isFastClick accepted as a new click; isFastClick is the only
	 * method that uses it.
	 */
	private static long lastClickTime;

	/**
	 * Monitor that serialises savePara writes; the empty array serves only as a lock.
	 */
	private static Byte[] lock = new Byte[0];

	/**
	 * Durations in milliseconds: min is 60,000, hour 3,600,000 and day 86,400,000, all within int
	 * range.
	 */
	public static int min = 1 * 60 * 1000;
	public static int hour = min * 60;
	public static int day = hour * 24;
	/**
	 * Without the L suffix, day * 30 would be 2,592,000,000 and overflow int, so the product is
	 * computed as a long; year then follows as 31,104,000,000.
	 */
	public static long month = day * 30L;
	public static long year = month * 12;
	public static int TOKEN_ACTIVE_TIME = hour;

	/**
	 * Upper bounds for isPasswordLenght and isAccountLenght; the lower bound of 6 is written
	 * inside those methods.
	 */
	public static int PASSWORD_MAX_LENGTH = 18;
	public static int ACCOUNT_MAX_LENGTH = 18;

	public static File newFolder(Context c, String name) {
		// The folder sits under the app's internal files directory, in the FILE_CACHE subfolder.
		String path = c.getFilesDir().getAbsolutePath()
				+ File.separator + Constants.FILE_CACHE + File.separator
				+ name;
		File file = new File(path);
		// mkdirs also creates FILE_CACHE on first use; its boolean result is not checked.
		if (!file.exists())
			file.mkdirs();
		return file;
	}

	public static File newFile(Context c, String folder, String name) {
		File folderFile = newFolder(c, folder);
		File file = new File(folderFile, name);
		// An existing file keeps its content, which lets writeFile append to the log across calls;
		// creation errors are only printed and the File is returned either way.
		if (!file.exists())
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		return file;
	}

	public static String getPrivacyPolicy(Context context){
		// getPara gives "" when no language was saved, so an unset language falls through to the
		// default URL.
		String lan = getPara(context, Constants.SP_LAN);
		String url = "https://peldelia.com/privacy-policy/";
		if (lan.equals("ar")){
			url = "https://gamelune.com/ar/%d8%ae%d8%b5%d8%a7%d8%a6%d8%b5-%d8%a7%d9%84%d8%ae%d8%b5%d9%88%d8%b5%d9%8a%d8%a9/";
		}else if (lan.equals("zh")){
			url = "https://peldelia.com/zh-hant/%e9%9a%b1%e7%a7%81%e6%a2%9d%e6%ac%be/";
		}else if (lan.equals("ch")){
			url = "https://peldelia.com/zh-hans/%E9%9A%90%E7%A7%81%E6%9D%A1%E6%AC%BE/";
		}
		return url;
	}

	public static String getServiceTerms(Context context){
		// Same branching as getPrivacyPolicy; any code other than ar, zh or ch, including an empty
		// one, keeps the first URL.
		String lan = getPara(context, Constants.SP_LAN);
		String url = "https://peldelia.com/terms-of-service/";
		if (lan.equals("ar")){
			url = "https://gamelune.com/ar/%d9%82%d9%88%d8%a7%d9%86%d9%8a%d9%86-%d8%a7%d9%84%d8%ae%d8%af%d9%85%d8%a9/";
		}else if (lan.equals("zh")){
			url = "https://peldelia.com/zh-hant/%e6%9c%8d%e5%8b%99%e6%a2%9d%e6%ac%be/";
		}else if (lan.equals("ch")){
			url = "https://peldelia.com/zh-hans/%e6%9c%8d%e5%8a%a1%e6%9d%a1%e6%ac%be/";
		}
		return url;
	}

	public static void setLanguage(Context activity, String lan) {
		// Null or empty input leaves both the stored language and the configuration unchanged.
		if (TextUtils.isEmpty(lan))
			return;
		Configuration config = activity.getResources().getConfiguration();
		// The code is saved before it is mapped, so an unknown code such as "fr" is stored as
		// given while the configuration falls back to English.
		savePara(activity, Constants.SP_LAN, lan);
		// "ch" maps to the mainland China locale and "zh" to the Taiwan locale, so the two codes
		// are not interchangeable.
		if (lan.equals("ch")) {
			config.locale = Locale.CHINA;
		} else if (lan.equals("ar")) {
			config.locale = new Locale(lan);
		} else if (lan.equals("zh")) {
			config.locale = Locale.TAIWAN;
		} else {
			config.locale = Locale.ENGLISH;
		}
		activity.getResources().updateConfiguration(config,
				activity.getResources().getDisplayMetrics());
	}

	public static void openApplicationMarket(Context context, String packageName,String url) {
		// If no installed app handles the market URI, startActivity throws; the catch then shows a
		// short toast and opens the web url instead.
		try {
			String marketUri = "market://details?id=" + packageName;
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(marketUri));
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "打开应用商店失败", Toast.LENGTH_SHORT).show();
			openLinkBySystem(context, url);
		}
	}

	/**
	 * There is no handler check here: if no app can view the url, startActivity throws to the
	 * caller.
	 */
	public static void openLinkBySystem(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		context.startActivity(intent);
	}

	public static int generateRandom(int min, int max) {
		try {
			// The bounds may come in either order; the lower one is inclusive and the upper one
			// exclusive, so generateRandom(3, 7) and generateRandom(7, 3) both return 3 to 6.
			// Equal bounds make nextInt(0) throw, and the catch then returns min.
			return min > max ? new Random().nextInt(min - max) + max :  new Random().nextInt(max - min) + min;
		} catch (Exception e) {
			e.printStackTrace();
			return min;
		}

	}
	//获取状态栏高度
	public static int getStatusBarHeight(Context context) {
		int result = 0;
		// Looks up the platform's own dimension by name; 0 is returned when no such resource
		// exists.
		int resourceId = context.getResources().getIdentifier(
				"status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest value: at density 1.5, 15 dp gives
		// 22.5 + 0.5 = 23 px.
		return (int) (dpValue * scale + 0.5f);
	}

	public static int px2dip(Context context, float pxValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Inverse of dip2px with the same rounding: at density 1.5, 23 px gives 15.33 + 0.5, which
		// truncates to 15 dp.
		return (int) (pxValue / scale + 0.5f);
	}

	public static boolean isNikenameLenght(String name) {
		// A nickname passes at 6 to 24 characters inclusive; a null name throws.
		if (name.length() > 24
				|| name.length() < 6) {
			return false;
		}
		return true;
	}

	public static boolean isAccountLenght(String account) {
		// Only the length is checked here; the character rules are in isAccount and isAccountTo.
		if (account.length() > ACCOUNT_MAX_LENGTH
				|| account.length() < 6) {
			return false;
		}
		return true;
	}

	public static boolean isPasswordLenght(String password) {
		if (password.length() > PASSWORD_MAX_LENGTH
				|| password.length() < 6) {
			return false;
		}
		return true;
	}

	public static boolean isAccessToken(long time) {
		// time is in seconds, and appending "000" to its decimal text multiplies it by 1000, so
		// 120 becomes 120000 ms.
		Date date = new Date(Long.valueOf(time + "000"));
		long cha = date.getTime() - System.currentTimeMillis();
		// Returns true when the expiry is already past or an hour or more away, and false only
		// when it falls within the next hour.
		if (cha <= 0 || cha >= hour)
			return true;
		else
			return false;
	}

	public static boolean isRefreshToken(long time) {
		Date date = new Date(Long.valueOf(time + "000"));
		long cha = date.getTime() - System.currentTimeMillis();
		// Same test as isAccessToken with a seven-day window of 604,800,000 ms, which still fits
		// in an int.
		if (cha <= 0 || cha >= day * 7)
			return true;
		else
			return false;
	}

	public synchronized static boolean isFastClick() {
		long currentTime = System.currentTimeMillis();
		boolean isAllowClick = false;
		// A click is fast when it lands 1 to 599 ms after the last accepted click. A fast click
		// does not move lastClickTime, so with taps every 400 ms from 0, the tap at 400 is fast
		// and the tap at 800 is accepted and becomes the new reference.
		if (currentTime - lastClickTime > 0
				&& (currentTime - lastClickTime) < 600) {
			isAllowClick = true;
		} else {
			lastClickTime = currentTime;
		}
		return isAllowClick;
	}

	public static boolean isEmail(String strEmail) {
		String strPattern = "^[A-Za-z\\d\\.\\_\\%\\+\\-]+@([A-Za-z\\d\\-]+\\.)+[A-Za-z]{2,}$";
		Pattern p = Pattern.compile(strPattern);
		Matcher m = p.matcher(strEmail);
		return m.matches();
	}
	public static boolean isAccountTo(String strAccount) {

		// Rejects a leading or trailing dot, underscore or hyphen; isAccount's pattern already
		// requires a letter or digit first, so this check adds the rule for the last character.
		if(strAccount.startsWith(".")
				|| strAccount.startsWith("_")
				|| strAccount.startsWith("-")
				|| strAccount.endsWith(".")
				|| strAccount.endsWith("_")
				|| strAccount.endsWith("-")){

			return false;
		}
		return true;
	}
	public static boolean isAccount(String strAccount) {
		// One letter or digit, then 5 to 17 letters, digits, dots, hyphens or underscores, for 6
		// to 18 characters in total.
		String strPattern = "^([A-Za-z\\d]{1})[A-Za-z\\d\\.\\-\\_]{5,17}$";
		Pattern p = Pattern.compile(strPattern);
		Matcher m = p.matcher(strAccount);
		return m.matches();
	}
	public static boolean isPasswordTo(String strPassword) {

		// The same edge rule as isAccountTo; isPassword alone allows these characters at either
		// end.
		if(strPassword.startsWith(".")
				|| strPassword.startsWith("_")
				|| strPassword.startsWith("-")
				|| strPassword.endsWith(".")
				|| strPassword.endsWith("_")
				|| strPassword.endsWith("-")){

			return false;
		}
		return true;
	}
	public static boolean isPassword(String strPassword) {
		// Any character outside letters, digits, dot, hyphen and underscore, such as a space,
		// fails the match.
		String strPattern = "^[A-Za-z\\d\\.\\-\\_]{6,18}$";

		Pattern p = Pattern.compile(strPattern);
		Matcher m = p.matcher(strPassword);
		return m.matches();
	}

	public static String getLocalMacAddress(Context context) {
        WifiManager wifi = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        return info.getMacAddress();
    }

	public static String getTimeString() {
		Date date = new Date();
		// The four S letters zero-pad the milliseconds to four digits, so the result has 18 digits
		// and 7 ms ends in 0007.
		DateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSSS");
		String time = format.format(date);
		return time;
	}

	public static GLInitParam loadInitParams(Context act, GLInitParam params)
			throws IOException, PackageManager.NameNotFoundException {
		Properties properties = new Properties();
		// A missing asset makes open throw an IOException to the caller.
		InputStream is = act.getAssets().open("gameluneinit.properties");
		try {
			properties.load(is);
		} finally {
			is.close();
		}
		// A file with no entries is treated as a failure, the same as an unreadable one.
		if(properties.isEmpty()) {
			throw new IOException();
		}

		// A passed-in object is filled in place, so its existing values survive for any key the
		// file omits.
		if(params == null) {
			params = new GLInitParam();
		}

		String temp = properties.getProperty("gameId");
		// Each key overrides its field only when the file contains it.
		if(temp != null) params.setGameId(temp);

		temp = properties.getProperty("googlePublicKey");
		if (temp != null) params.setGooglePublicKey(temp);

		temp = properties.getProperty("gamePublicKey");
		if (temp != null) params.setGamePublicKey(temp);

		temp = properties.getProperty("kochavaAppGuid");
		if (temp != null) params.setKochavaAppGuid(temp);

		// The property key differs from the setter's name, and the file must use the key shown
		// here.
		temp = properties.getProperty("wizzoLevel");
		if (temp != null) params.setWappierLevel(temp);

		PackageManager pkgManager = act.getPackageManager();
		// GET_META_DATA is needed for metaData to be filled; Bundle.getInt returns 0 when the
		// entry is absent.
		ApplicationInfo appInfo = pkgManager.getApplicationInfo(act.getPackageName(),
				PackageManager.GET_META_DATA);
		params.setWappierState(appInfo.metaData.getInt("peldelia_wappier_state"));
		return params;
	}

	public static String formatDate(Context cxt ,long time) {
		String str = "";
		Date date = new Date(Long.valueOf(time + "000"));
		// The resource text uses the digit 0 as a placeholder, and replaceAll swaps every "0"
		// character for the count. A login time at or after now reads as 1 minute.
		long cha = System.currentTimeMillis() - date.getTime();
		if (cha <= 0) {
			str = cxt.getString(Resource.getString(cxt,"peldelia_last_login_minis_ago"));
			str = str.replaceAll("0", "1");
		} else if (cha < hour) {
			// Below an hour the count is whole minutes, raised to at least 1: 20 seconds reads as
			// 1 and 150 seconds as 2.
			int minis = (int)(cha / min );
			if (minis == 0) {
				minis++;
			}
			str = cxt.getString(Resource.getString(cxt,"peldelia_last_login_minis_ago"));
			str = str.replaceAll("0", String.valueOf(minis));
		} else if (cha < day) {
			str = cxt.getString(Resource.getString(cxt,"peldelia_last_login_hour_ago"));
			// Hours are truncated, so 2 h 59 min gives 2.
			str = str.replaceAll("0", String.valueOf(cha / hour));
		} else if (cha < day * 30L){
			str = cxt.getString(Resource.getString(cxt,"peldelia_last_login_day_ago"));
			// Day counts run from 1 to 29; anything of 30 days or more gets the fixed count 30.
			str = str.replaceAll("0", String.valueOf(cha / day));
		} else {
			str = cxt.getString(Resource.getString(cxt,"peldelia_last_login_day_ago"));
			str = str.replaceAll("0", "30");
		}
		
		return str;
	}
	
	public static void savePara(Context context, String key, String value) {
		// Writes are serialised on lock, and commit is synchronous, so the value is stored when
		// this returns; failures are only printed.
		synchronized (lock) {
			try {
				SharedPreferences settings = context.getSharedPreferences(
						Constants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
				settings.edit().putString(key, value).commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static String getPara(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences(
				Constants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		// A missing key gives "" rather than null, which the language checks rely on.
		return settings.getString(key, "");
	}
	
	public static void addLog(Context context, String gid, String uid, String openid, String data ){
		// Each entry is one JSON object followed by a comma. Only data goes through JSON quoting;
		// gid, uid and openid are placed between quotes as they are. time is the first ten digits
		// of the millisecond clock, which for current clock values is whole seconds.
		String params = "{\"gid\":\"" + gid + "\",\"uid\":\"" + uid + "\",\"openid\":\"" + openid + "\",\"time\":\""
				+ String.valueOf(System.currentTimeMillis()).substring(0, 10) + "\",\"log\":" + JSONObject.quote(data) + "},";
		
		try {
			// newFile never truncates and writeFile appends, so entries build up; this class never
			// clears the file.
			File f = newFile(context, Constants.LOG_CACHE, Constants.LOG);
			Util.writeFile(context, f, params);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	public static String readLog(Context context){
		String log = "";
		try {
			File f = Util.newFile(context, Constants.LOG_CACHE, Constants.LOG);
			log = Util.readFile(context, f);
			
			// Drops the comma after the last entry, so "{a},{b}," becomes "{a},{b}", which a
			// caller can wrap as a JSON array.
			if(!log.isEmpty()){
				log = log.substring(0, log.length() - 1);	
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		return log;
	}

	public static void writeFile(Context context, File file,String writestr)
			throws IOException {
		try {
			// Opens in append mode. Errors are printed and swallowed even though the method
			// declares IOException.
			FileOutputStream fout = new FileOutputStream(file, true);
			byte[] bytes = writestr.getBytes();
			fout.write(bytes);
			fout.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String readFile(Context context, File file) throws IOException {
		String res = "";
		try {
			FileInputStream fin = new FileInputStream(file);
			// The whole file is read in one call sized by available(); the bytes are decoded as
			// UTF-8, and any error returns "".
			int length = fin.available();
			byte[] buffer = new byte[length];
			fin.read(buffer);
			res = new String(buffer, "UTF-8");
			fin.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * 判断网络状态
	 * 
	 * @return true 有网络 ， false 没有网络
	 */
	public static boolean checkNetwork(Context context) {
		// When getNetStatus reports -1 for no network, the user also sees a toast before false is
		// returned.
		if (getNetStatus(context) == -1) {
			Toast.makeText(context, Resource.getString(context, "peldelia_check_network"), Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
	
	/**
	 * 判断网络类型
	 * 
	 * @return -1 没有网络，否则为网络类型
	 */
	public static int getNetStatus(Context context) {
		// Stays -1 when there is no active network or it is unavailable; otherwise the result is a
		// ConnectivityManager type constant such as TYPE_WIFI.
		int netType = -1;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null && ni.isAvailable()) {
			netType = ni.getType();
		}
		return netType;
	}
	
	public static String encode(String data) {
		MLog.d("peldelia_http", "加密之前 request:data=" + data);
		String encode = "";
		try {
			// Base64 DEFAULT output can contain newlines, +, / and =, which URL encoding escapes
			// so the value fits a form body whose field is named data.
			encode = URLEncoder.encode(
					Base64.encodeToString(data.getBytes(), Base64.DEFAULT), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		MLog.d("peldelia_http", "encode:" + "-----data=" + encode);
		return "data=" + encode;
	}
	
	public static boolean isSdCardExist() {
		// True only when external storage is mounted for reading and writing; a read-only mount
		// reports a different state.
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * apk version Name
	 */
	public static String getVersionName(Context cxt) {
		// Both version getters read from getPackageInfo's result, which is null if the lookup
		// failed.
		return getPackageInfo(cxt).versionName;
	}

	/**
	 * apk version Code
	 */
	public static int getVersionCode(Context cxt) {
		return getPackageInfo(cxt).versionCode;
	}

	private static PackageInfo getPackageInfo(Context cxt) {
		PackageInfo pi = null;

		try {
			PackageManager pm = cxt.getPackageManager();
			pi = pm.getPackageInfo(cxt.getPackageName(),
					PackageManager.GET_CONFIGURATIONS);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return pi;
	}

	/***
	 * 是否安装了某个apk 包名
	 */
	public static boolean isPkgInstalled(Context cxt, String pkgname) {
		PackageInfo packageInfo = null;
		try {
			// A missing package throws NameNotFoundException, which maps to false.
			packageInfo = cxt.getPackageManager().getPackageInfo(pkgname, 0);
		} catch (PackageManager.NameNotFoundException e) {
			packageInfo = null;
			e.printStackTrace();
		}
		if (packageInfo == null) {
			return false;
		} else {
			return true;
		}
	}

	/***
	 * 重启程序
	 */
	public static void restartAPP(Context cxt) {
		PackageInfo packageInfo = Util.getPackageInfo(cxt);
		Intent launchIntent = cxt.getPackageManager()
				.getLaunchIntentForPackage(packageInfo.packageName);
		// The launch activity is started first, and then the current process is killed, so the app
		// comes back in a new process.
		cxt.startActivity(launchIntent);
		Process.killProcess(Process.myPid()); // 结束自己，重启
	}
}
