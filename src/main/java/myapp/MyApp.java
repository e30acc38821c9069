/*
 * Application subclass that holds process-wide state for the app's screens: request and result
 * codes, the site base URL, the currency sign and name, location, search and login values, and a
 * registry of activities that can be finished together. attachBaseContext installs MultiDex before
 * onCreate runs. onCreate then creates the activity list, configures the shared ImageLoader and
 * starts X5 initialization. Most fields are plain in-memory values that are lost when the process
 * dies. adcode is the exception: it is also written to the "userInfo" SharedPreferences and read
 * back from there.
 */
package myapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.tencent.smtt.sdk.QbSdk;
import com.oblarel.NewCloudApp.ttxxp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 自定义的Application对象，实现初始化加载，应用程序退出时的一些销毁操作
 *
 */
public class MyApp extends Application  {

	public static String RequestVersion = "android gh/8_9 neriamiaw";
	public static String Codeversion = "9.0";
	/**
	 * Codes shared across activities. The request codes are all distinct, so a result callback can
	 * tell which request returned, and the result values 0, 1 and 2 stay clear of them.
	 */
	public static final int Result_FALSE_Code = 0;
	public static final int Ping_REQUEST_Code = 1001;
	public static final int Map_REQUEST_Code = 10004;
	public static final int Reback_REQUEST_Code = 10002;
	public static final int Login_REQUEST_Code = 100;
	public static final int Pay_REQUEST_Code = 10003;
	public static final int Map_CITY_Code = 10005;
	public static final int Result_SUCC_Code = 1;
	public static final int Payto_REQUEST_Code = 10008;
	public static final int Result_CHOOSE_Juan = 2;

	/**
	 * Static base URL used by ImgUrl, getWebConfig and the integral-rule URL. Because
	 * integralrulurl is built from it when the instance is constructed, a later change to siteurl
	 * does not reach that field.
	 */
	public static String siteurl = "http://m6.takeout.example";
	public String moneysign = "¥";
	public String moneyname = "元";
	/**
	 * Static and keyed by name. Putting the same name twice replaces the earlier activity, so that
	 * earlier activity is no longer finished by destoryActivity.
	 */
	private static Map<String, Activity> destoryMap = new HashMap<String, Activity>();
	public ImageLoader imageLoader;
	/**
	 * Stays null until onCreate runs, so getActivity returns null before then.
	 */
	private ArrayList<Activity> activityList = null;
	private boolean loa = false;
	private int selectScore;
	private int selectquan;
	private String integralrulurl = siteurl + "/index.php?ctrl=app&action=single&code=jfgz"; // 积分规则接口
	private static final String appcolor = "0";
	private String Lat = "0.0";
	private String Lng = "0.0";
	private String isallowziti = "";
	private String Mapname = "";
	private String sendtype = "";
	private String sharetype = "";
	private String APPID = "";
	public String mapnameParticular = "";
	private boolean loadimg = false;

	public boolean Ismap = false;
	public boolean searchmap = false;
	public boolean flagselect = false;
	/* 定位信息 */
	private String searchLat = "";
	private String searchLng = "";
	private String searchMap = "";
	private String mapcity = "";
	private String adcode = "";


	public String logintype = "";
	public String loginphone = "";
	public boolean regcode = false;
	public int regtime = 60;

	public String getMoneysign() {
		return moneysign;
	}

	/**
	 * 货币角标符号
	 */

	public void setMoneysign(String moneysign) {
		// Callers must pass a non-null value. An empty string leaves the current sign, "¥" by
		// default, in place.
		if(moneysign.equals("") || moneysign.equals(null)){

		}else {
			this.moneysign = moneysign;
		}
	}


	public String getMoneyname() {
		return moneyname;
	}

	public void setMoneyname(String moneyname) {

		// Same rule as setMoneysign: an empty string keeps the current name.
		if(moneyname.equals("") || moneyname.equals(null)){

		}else {
			this.moneyname = moneyname;
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Installing here, before onCreate, lets classes in secondary dex files load during
		// startup.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		setTheme(android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
		if (null == activityList) {
			activityList = new ArrayList<Activity>();
		}
		// getInstance initializes the global ImageLoader singleton; this field only keeps a
		// reference to it.
		imageLoader = getInstance();

		initX5();
	}

	private void initX5() {
		QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
			@Override
			public void onCoreInitFinished() {

			}

			@Override
			public void onViewInitFinished(boolean b) {

			}

		};
		// Both callbacks are empty, so the result of X5 initialization is never acted on.
		QbSdk.initX5Environment(this, cb);
	}

	public ArrayList<Activity> getActivity() {
		return activityList;
	}

	public boolean isLoa() {
		return loa;
	}

	public void setLoa(boolean loa) {
		this.loa = loa;
	}

	public String getComnayname() {
		return "示例商城";
	}

	public static String ImgUrl(String imgs) {
		try {
			// Null input throws inside the try and comes back as "". Strings of five characters or
			// fewer are returned unchanged. A value not starting with "http" gets the site prefix:
			// "/up/a.jpg" becomes siteurl + "/up/a.jpg", and "up/a.jpg" gets the same result
			// through the added slash.
			if (imgs.equals(null) || imgs.equals("") || imgs.length() <= 5) {

			} else {
				if (imgs.indexOf("http") != 0) {
					if (imgs.indexOf("/") == 0) {
						imgs = siteurl + imgs;
					}else{
						imgs = siteurl + "/" + imgs;
					}
				}
			}
		} catch (Exception e) {
			imgs = "";
		}
		return imgs;
	}

	public String getVersion() {
		return Codeversion;
	}

	public String getIntegarlRulrul() {
		return integralrulurl;
	}

	public String getWebConfig() {
		return siteurl;
	}

	public String getAppcolor() {
		return appcolor;
	}

	public String getIsallowziti() {
		return isallowziti;
	}

	public void setIsallowziti(String isallowziti) {
		this.isallowziti = isallowziti;
	}

	public void setLng(String lng) {
		Lng = lng;
	}

	public String getLng() {
		return Lng;
	}

	public void setLat(String lat) {
		Lat = lat;
	}

	public String getLat() {
		return Lat;
	}

	public int getSelectScore() {
		return selectScore;
	}

	public void setSelectScore(int selectScore) {
		this.selectScore = selectScore;
	}

	public int getSelectquan() {
		return selectquan;
	}

	public void setSelectquan(int selectquan) {
		this.selectquan = selectquan;
	}

	public void setMapname(String mapname) {
		Mapname = mapname;
	}

	public String getMapname() {
		return Mapname;
	}

	public String getSendtype() {
		return sendtype;
	}

	public void setSendtype(String type) {
		this.sendtype = type;
	}

	public String getSharetype() {
		return sharetype;
	}

	public void setSharetype(String sharetype) {
		this.sharetype = sharetype;
	}

	public String getAPPID() {
		return APPID;
	}

	public void setAPPID(String aPPID) {
		APPID = aPPID;
	}

	public void setsearch(boolean search) {
		this.searchmap = search;
	}



	public String getAdcode() {

		SharedPreferences sharedPreferences=  getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		Log.i("sharedPreferences为", "sharedPreferences为"+sharedPreferences.getString("userInfo",""));
		// The in-memory field is preferred. While it is still at its initial value, for instance
		// after a process restart, the copy saved by setAdcode is returned instead.
		String savedAdcode= sharedPreferences.getString("adcode","");
		if (adcode == "")
			return savedAdcode;
		return adcode;
	}
	public void setAdcode(String adcode) {
		// commit() writes synchronously, so the value is on disk before the in-memory field
		// changes.
		getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit()
				.putString("adcode", adcode).commit();
		this.adcode = adcode;
	}

	public void setCity(String city) {
		mapcity = city;
	}

	public String getCity() {
		return mapcity;
	}

	public String getlogintype() {
		return logintype;
	}

	public void setlogintype(String logintype) {
		this.logintype = logintype;
	}

	public String getloginphone() {
		return loginphone;
	}

	public void setloginphone(String loginphone) {
		this.loginphone = loginphone;
	}

	public void setsearchLat(String searchLat) {
		this.searchLat = searchLat;
	}

	public void setsearchLng(String searchLng) {
		this.searchLng = searchLng;
	}

	public void setsearchMap(String searchMap) {
		// The full text is kept in mapnameParticular, while searchMap holds a display form. A
		// 12-character name becomes its first 10 characters plus "...", and a name of 10 or fewer
		// characters is kept as is. The argument must be non-null.
		mapnameParticular = searchMap;
		if (searchMap.length() > 10) {
			this.searchMap = searchMap.substring(0, 10) + "...";
		} else {
			this.searchMap = searchMap;
		}
	}

	public boolean getIsmap() {
		return Ismap;
	}

	public void setIsmap(boolean isMap) {
		this.Ismap = isMap;
	}

	public void setloadimg(boolean loadimg) {
		this.loadimg = loadimg;

	}

	public boolean getloadimg() {
		return loadimg;
	}

	public static DisplayImageOptions getDefaultOptions() {

		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		// A new options object is built on each call. nopicture is shown for an empty URI and on
		// failure, bg_jiazai is shown while loading, and results are cached both in memory and on
		// disk. RGB_565 uses 2 bytes per pixel instead of the 4 that ARGB_8888 needs.
		DisplayImageOptions defaultOptions = builder
				.showImageForEmptyUri(R.drawable.nopicture)
				.showImageOnFail(R.drawable.nopicture)
				.showImageOnLoading(R.drawable.bg_jiazai)
				.resetViewBeforeLoading(true)
				.cacheOnDisk(true)
				.cacheInMemory(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		return defaultOptions;
	}

	public ImageLoader getInstance() {

		int memoryCacheSize;
		// 50 * 1024 * 1024 = 52,428,800 bytes, which fits in the int cast used below. The memory
		// cache is 2 * 1024 * 1024 = 2,097,152 bytes, and three download threads are used.
		long diskCacheSize = 50 * 1024 * 1024;
		int threadPoolSize = 3;
		memoryCacheSize = 2 * 1024 * 1024;

		ImageLoaderConfiguration imageconfig=	new ImageLoaderConfiguration.Builder(this)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.memoryCacheExtraOptions(480, 800)
				// 即保存的每个缓存文件的最大长宽
				.diskCacheExtraOptions(480, 800, null)
				.threadPoolSize(threadPoolSize)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.tasksProcessingOrder(QueueProcessingType.FIFO)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new LruMemoryCache(memoryCacheSize))
				.memoryCacheSize(memoryCacheSize)
				.memoryCacheSizePercentage(13)
				.diskCacheSize((int) diskCacheSize)
				.diskCacheFileCount(100)
				// 缓存的文件数量
				.diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
				.imageDownloader(new BaseImageDownloader(getApplicationContext()))
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
				.writeDebugLogs()
				.build();

		// init configures the singleton, and the same instance is returned. onCreate calls this
		// method once at startup.
		ImageLoader.getInstance().init(imageconfig);
		return ImageLoader.getInstance();

	}

	/**
	 * 向Map中添加Activity。
	 */
	public static void addDestoryActivity(Activity activity, String activityName) {
		// The activity is held until destoryActivity removes it.
		destoryMap.put(activityName, activity);
	}

	/**
	 * 遍历所有Activity并finish
	 */
	public static void destoryActivity(String activityName) {
		// Every registered activity is finished and removed, whatever activityName is passed.
		// Removing entries through the iterator is what allows the map to be emptied while it is
		// being walked.
		Iterator<String> iterator = destoryMap.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			destoryMap.get(key).finish();
			iterator.remove();
		}
	}

}
