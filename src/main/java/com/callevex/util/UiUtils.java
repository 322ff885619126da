/*
 * Static Android helpers for dp conversion, device classing, keyboard hiding, a Cast probe, text
 * sharing and opening a uri in an installed video app picked by package prefix. The
 * package-targeted helpers all end in shareToPackage and throw a bare Throwable when no app
 * matches, so callers must catch it.
 */
package com.callevex.util;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.google.android.gms.cast.framework.CastContext;
import com.mad.video.R;

import java.io.File;
import java.util.List;

public class UiUtils {

	public static int dipToPx(Context context, int dip)
	{
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// applyDimension returns a float that the cast truncates: 10 dip at density 2.625 is
		// 26.25, which gives 26.
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, displayMetrics);

	}

	public static String getDeviceType(Context context)
	{
		// TV is checked first, so a TV never reports phone or tab; otherwise the isPhone boolean
		// resource decides.
		if (isTvBox(context))
			return "tv";

		if(context.getResources().getBoolean(R.bool.isPhone))return "phone";
		return "tab";
	}


	public static void hideKeyboard(Context context, EditText editText)
	{
		if(context != null && editText != null) {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}

	public static boolean isCastAvailable(Context context)
	{
		try {
			// Returns true only on API 21 or later, when not on a TV, and when getSharedInstance
			// does not throw; any Throwable gives false.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && !UiUtils.isTvBox(context)) {
				CastContext.getSharedInstance(context);
				return true;
			}
			return false;
		}catch (Throwable e)
		{
			e.printStackTrace();
		}
		return false;
	}


	public static boolean isTvBox(Context context) {
		try {
			UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
			return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
		}catch (Throwable ignore){
			return false;
		}
	}


	public static void share(Activity activity, String title, String urlToShare)
    {
		try
		{
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_SUBJECT, title);
			share.putExtra(Intent.EXTRA_TEXT, urlToShare);
			// Errors such as no app handling ACTION_SEND are printed, not thrown.
			activity.startActivity(share);
		}catch (Throwable e)
		{
			e.printStackTrace();
		}
    }

    public static void shareAllcast(Activity activity,String url) throws Throwable{
		UiUtils.shareAllCast(activity, Uri.parse(url));
    }

	public static void shareAllCast(Activity activity,Uri uri) throws Throwable{
		shareToPackage(activity,uri,"com.example.cast");
	}


	public static void shareAllcast(Activity activity, File file) throws Throwable {
		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file);
		} else {
			uri = Uri.fromFile(file);
		}
		shareAllCast(activity, uri);
	}

	public static void shareXCast(Activity activity,Uri uri) throws Throwable{
		shareToPackage(activity,uri,"cast.video.screenmirroring.casttotv");
	}

	public static void shareLocalCast(Activity activity,Uri uri) throws Throwable{
		shareToPackage(activity,uri,"de.example.localcast");
	}

	// Opens the uri in the first installed video player whose package starts with packageName
	private static void shareToPackage(Activity activity,Uri uri,String packageName) throws Throwable{
		Uri mDetectParseUri = Uri.parse("http://"+"test.mp4");
		final Intent mDetectIntent = new Intent(Intent.ACTION_VIEW, mDetectParseUri);
		mDetectIntent.setDataAndType(mDetectParseUri, "video/*");

		boolean canShare = false;
		List<ResolveInfo> infos = activity.getPackageManager().queryIntentActivities(mDetectIntent, 0);
		if (infos.size() > 0) {
			for (ResolveInfo info : infos) {
				if (info.activityInfo.packageName.startsWith(packageName)) {
					final Intent mIntent = new Intent(Intent.ACTION_VIEW, uri);

					mIntent.setDataAndType(uri, "video/*");

					// setClassName pins the exact matching activity, so no chooser appears and
					// later matches are ignored.
					activity.startActivity(mIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name));
					canShare = true;
					break;
				}
			}
		}

		// The Throwable carries no message; an empty query result also ends here.
		if(!canShare)throw new Throwable();
	}

}
