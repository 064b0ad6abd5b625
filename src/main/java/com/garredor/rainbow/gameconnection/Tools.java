package com.garredor.rainbow.gameconnection;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Patterns;
import android.webkit.WebView;

import com.garredor.rainbow.api.tools.FileTools;
import com.garredor.rainbow.api.tools.StringTools;
import com.garredor.rainbow.api.types.ElementType;
import com.garredor.rainbow.gameconnection.activities.AbstractElementActivity;
import com.garredor.rainbow.gameconnection.activities.ElementListActivity;
import com.garredor.rainbow.gameconnection.gui.AbstractRemoteActivity;
import com.garredor.rainbow.gameconnection.gui.customActivities.map.RB_GeolocDataGroup;
import com.garredor.rainbow.gameconnection.gui.customActivities.map.RB_GeolocGroupListActivity;
import com.garredor.rainbow.gameconnection.gui.section.ElementActivity;
import com.garredor.rainbow.gameconnection.gui.section.RB_WebViewActivity;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_BasicElement;
import com.garredor.rainbow.gameconnection.model.ElementBased.RB_Element;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_Data;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_DataLocation;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_DataType;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_GeolocData;
import com.garredor.rainbow.gameconnection.model.modules.ModuleWrapper;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.EnumSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the screens: preferences, navigation intents, text, geometry, bitmaps.
 */
public class Tools
{
	/**
	 * Points closer than this are shown as one group on the maps.
	 */
	private static final float CLOSE_COORDINATES_DISTANCE_METERS = 30f;

	/**
	 * Types whose content is a list of child elements, shown by the element list screen.
	 */
	private static final EnumSet<ElementType> LIST_TYPES = EnumSet.of(ElementType.NewsList, ElementType.PhotoAlbumList,
			ElementType.MultiList, ElementType.ListBasic, ElementType.AlphabeticList, ElementType.GeolocList);

	//region Preferences and app info

	/**
	 * Reads a string from the default shared preferences; "" when the key is missing, never null.
	 * A null context falls back to Constantes.context.
	 */
	public static String getPreferenceValueForKey(String key, Context context)
	{
		// A stored empty string reads the same as a missing key; callers cannot tell the two
		// apart.
		return getPreferences(context).getString(key, "");
	}

	/**
	 * Stores a string in the default shared preferences; a null value removes the key.
	 */
	public static void setPreferenceValue(String key, String value, Context context)
	{
		SharedPreferences.Editor editor = getPreferences(context).edit();
		if (value == null)
		{
			editor.remove(key);
		}
		else
		{
			editor.putString(key, value);
		}
		// apply writes to disk in the background; the new value is visible to readers of these
		// preferences at once.
		editor.apply();
	}

	private static SharedPreferences getPreferences(Context context)
	{
		// A null context relies on Constantes.context having been set.
		return PreferenceManager.getDefaultSharedPreferences(context != null ? context : Constantes.context);
	}

	public static int getAppVersion(Context context)
	{
		try
		{
			// versionCode is the integer build number, not the displayed version name.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// Cannot happen for the app's own package.
			throw new RuntimeException(e);
		}
	}

	public static boolean isDebugBuild(Context context)
	{
		// True when the app is built with android:debuggable set.
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	//endregion

	//region Navigation and intents

	/**
	 * In-app page for a URL, or for an HTML or plain text (RB_WebViewActivity tells them apart).
	 * An internal link to an element, in the "?elemID=" form of the elements' share URL, opens
	 * the element screen, which loads the element by id.
	 */
	public static Intent getIntentForUrl(Context context, String url)
	{
		// The id must be digits, after "?" or "&", e.g. "page?a=1&elemID=42" opens element 42.
		// find searches the whole string, so an HTML text holding such a link also opens the
		// element.
		Matcher elementLink = Pattern.compile("[?&]elemID=(\\d+)").matcher(url);
		if (elementLink.find())
		{
			// group(1) holds only the digits and is passed on as a string id.
			return getIntentToLoadElement(elementLink.group(1), context);
		}
		Intent intent = new Intent(context, RB_WebViewActivity.class);
		intent.putExtra(RB_WebViewActivity.kUrlOrHtmlExtraKey, url);
		return intent;
	}

	/**
	 * Opens the URL in the system browser.
	 */
	public static void openWebPage(Context context, String url)
	{
		// Uri.parse does not check the URL; if no app can handle it, startActivity throws
		// ActivityNotFoundException.
		startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * Screen for the element by its type, as ModuleWrapper.buildDisplayingIntent maps types to
	 * screens, else the element screen; the element goes along as preloaded data.
	 */
	public static Intent getIntentToDisplayElement(RB_Element element, Context context)
	{
		// Lists build every child as an RB_BasicElement whatever its type (RB_ListElement
		// .buildChildFromRootData), and the typed screens cast their data to the class
		// RB_DataFactory builds for the type, so a basic element always gets the element screen.
		RB_DataType dataType = (element instanceof RB_BasicElement) ? RB_DataType.RB_DataTypeElement : RB_DataType.GetDataTypeFromElementType(element.getType());

		// Null when no module maps this type to a screen; the element screen is the fallback.
		Intent intent = ModuleWrapper.buildDisplayingIntent(context, dataType);
		if (intent == null)
		{
			intent = new Intent(context, ElementActivity.class);
		}
		// The target screens read the preloaded element under this same "AvailableObject" key, so
		// both sides must change together.
		intent.putExtra("AvailableObject", element);
		intent.putExtra(Constantes.kPageTitleExtraKey, element.getTitle());
		return intent;
	}

	/**
	 * Element screen that loads the element by its id.
	 */
	private static Intent getIntentToLoadElement(String id, Context context)
	{
		Intent intent = new Intent(context, ElementActivity.class);
		intent.putExtra(AbstractRemoteActivity.kELEMENT_ID_EXTRA_KEY, id);
		// Always the generic element type, since only the id is known here.
		intent.putExtra(AbstractRemoteActivity.kELEMENT_TYPE_EXTRA_KEY, RB_DataType.RB_DataTypeElement);
		return intent;
	}

	/**
	 * Element list screen that loads the element by its id, for a list type; the element screen,
	 * by id too, for any other type.
	 */
	public static Intent getIntentToDisplayElementWithID(String id, ElementType type, Context context)
	{
		// Any type outside LIST_TYPES, null included, loads through the element screen.
		if (!LIST_TYPES.contains(type))
		{
			return getIntentToLoadElement(id, context);
		}
		Intent intent = new Intent(context, ElementListActivity.class);
		// The list screen takes the id as an int, while the element screen keeps it as text.
		intent.putExtra(AbstractElementActivity.ELEMENT_ID_EXTRA_KEY, StringTools.getIntFromString(id));
		intent.putExtra(AbstractElementActivity.ELEMENT_TYPE_EXTRA_KEY, type);
		return intent;
	}

	/**
	 * A group opens the list of its points; a location opens the element it belongs to. As on the
	 * maps, a place with no details (shouldDisplayDetailButton) opens nothing.
	 */
	public static void displayDetailActivityForGeodata(RB_GeolocData data, Context context)
	{
		if (!data.shouldDisplayDetailButton())
		{
			return;
		}
		Intent intent = null;
		if (data instanceof RB_GeolocDataGroup)
		{
			intent = new Intent(context, RB_GeolocGroupListActivity.class);
			intent.putExtra(RB_GeolocGroupListActivity.DATA_KEY, (RB_GeolocDataGroup) data);
		}
		else if (data instanceof RB_DataLocation)
		{
			RB_Data linkedData = ((RB_DataLocation) data).getLinkedObject();
			// A location linked to nothing, or to data that is not an element, opens nothing.
			if (linkedData instanceof RB_Element)
			{
				intent = getIntentToDisplayElement((RB_Element) linkedData, context);
			}
		}

		if (intent != null)
		{
			startActivity(context, intent);
		}
	}

	public static void callPhoneNumber(Context context, String number)
	{
		// ACTION_DIAL only fills in the dialer, so no CALL_PHONE permission is needed; fromParts
		// encodes the number.
		startActivity(context, new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
	}

	public static void sendSMS(Context context, String number, String body)
	{
		// SENDTO with an smsto URI targets messaging apps; a null body leaves the "sms_body" extra
		// out.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null));
		if (body != null)
		{
			intent.putExtra("sms_body", body);
		}
		startActivity(context, intent);
	}

	public static void sendEmail(Context context, String to, String subject, String body)
	{
		// SENDTO with a mailto URI targets mail apps; a null subject or body is left out rather
		// than sent empty.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
		if (subject != null)
		{
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		if (body != null)
		{
			intent.putExtra(Intent.EXTRA_TEXT, body);
		}
		startActivity(context, intent);
	}

	/**
	 * Starting from a context that is not an activity (application, service) needs a new task.
	 */
	private static void startActivity(Context context, Intent intent)
	{
		// From an activity the new screen joins that activity's task and back stack.
		if (!(context instanceof Activity))
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	//endregion

	//region Text, numbers, geometry

	/**
	 * MD5 of the UTF-8 bytes, as 32 lower-case hex characters.
	 */
	public static String getMD5FromString(String text)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			// The signum 1 keeps the value positive; BigInteger drops leading zero bytes, and
			// %032x pads them back to 32 characters.
			return String.format("%032x", new BigInteger(1, digest));
		}
		catch (NoSuchAlgorithmException | UnsupportedEncodingException e)
		{
			// Both are required on every Java platform.
			throw new RuntimeException(e);
		}
	}

	public static boolean isEmailAdress(String email)
	{
		// Null is rejected first; matches requires the whole string to be an address.
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Plain text of an HTML fragment (tags dropped, entities decoded), as ElementActivity does for
	 * text to speech.
	 */
	public static String removeHTMLTags(String text)
	{
		// Null in, null out.
		return (text != null) ? Html.fromHtml(text).toString() : null;
	}

	/**
	 * French duration, e.g. "1h 05min" or "12 min". With roundUp a started minute counts as a
	 * whole one, so a time left of 30 seconds reads "1 min" rather than "0 min".
	 */
	public static String durationTextRepresentation(int seconds, boolean roundUp)
	{
		// e.g. 3930 s is 65 min, giving "1h 05min"; 30 s gives 1 min with roundUp and 0 min
		// without.
		int minutes = roundUp ? (seconds + 59) / 60 : seconds / 60;
		if (minutes >= 60)
		{
			// Minutes are padded to two digits only in the hour form: 125 min reads "2h 05min".
			return String.format(Locale.FRENCH, "%dh %02dmin", minutes / 60, minutes % 60);
		}
		return String.format(Locale.FRENCH, "%d min", minutes);
	}

	/**
	 * dip to pixels for the current density, rounded, e.g. 30 dip at density 2.0 gives 60.
	 */
	public static int getPixelsFromDip(float dip, Context context)
	{
		return Math.round(dip * context.getResources().getDisplayMetrics().density);
	}

	public static boolean isBluetoothAvailable()
	{
		// A null default adapter means the device has no Bluetooth hardware.
		return BluetoothAdapter.getDefaultAdapter() != null;
	}

	public static boolean isBluetoothEnabled()
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}

	/**
	 * False for null, for out-of-range values and for 0/0, which is what absent coordinates read
	 * as.
	 */
	public static boolean isValidCoordinates(LatLng point)
	{
		// Bounds are inclusive, so the poles and ±180 pass; NaN fails every comparison and is
		// invalid.
		return point != null
				&& point.latitude >= -90 && point.latitude <= 90
				&& point.longitude >= -180 && point.longitude <= 180
				&& !(point.latitude == 0 && point.longitude == 0);
	}

	/**
	 * True when the points are within a few tens of metres, i.e. at the same place: the maps
	 * merge such points into one group marker.
	 */
	public static boolean areCoordinatesClose(LatLng a, LatLng b)
	{
		if (a == null || b == null)
		{
			return false;
		}
		float[] distance = new float[1];
		// distanceBetween writes the distance in metres into distance[0]; a longer array would
		// also receive bearings, which are not needed here.
		android.location.Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, distance);
		// Inclusive: points exactly 30 m apart still group.
		return distance[0] <= CLOSE_COORDINATES_DISTANCE_METERS;
	}

	//endregion

	//region Views, bitmaps, files

	public static void pauseWebView(WebView webView)
	{
		// Null-safe so callers can pass a web view that was never created.
		if (webView != null)
		{
			webView.onPause();
		}
	}

	public static void resumeWebView(WebView webView)
	{
		if (webView != null)
		{
			webView.onResume();
		}
	}

	/**
	 * Scales the bitmap down, keeping its aspect ratio, so it fits maxWidth x maxHeight; a 0
	 * limit means no limit on that side, so 0/0 returns the bitmap unchanged.
	 */
	public static Bitmap resizeBitmapIfNeeded(Bitmap bitmap, int maxWidth, int maxHeight)
	{
		if (bitmap == null)
		{
			return null;
		}
		float scale = 1f;
		if (maxWidth > 0)
		{
			// Each side's ratio caps the scale, and starting at 1 means the bitmap is never
			// enlarged. e.g. 2000x1000 with limits 500x500: min(0.25, 0.5) = 0.25, giving 500x250.
			scale = Math.min(scale, (float) maxWidth / bitmap.getWidth());
		}
		if (maxHeight > 0)
		{
			scale = Math.min(scale, (float) maxHeight / bitmap.getHeight());
		}
		// The argument itself is returned here, so the result may be the same object as the input.
		if (scale >= 1f)
		{
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap,
				Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)),
				true);
	}

	/**
	 * Decodes the file with the largest power-of-two sample size that keeps it at least
	 * reqWidth x reqHeight (no sampling when a size is 0). Null when the file is not an image.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// First pass reads only the image size, allocating no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// A missing or undecodable file leaves no positive size.
		if (options.outWidth <= 0 || options.outHeight <= 0)
		{
			return null;
		}

		int sampleSize = 1;
		if (reqWidth > 0 && reqHeight > 0)
		{
			// Doubles while the next halving still meets both sizes. e.g. 4000x3000 for 1000x1000:
			// at 2 the next step gives 1000x750, which is too short, so sampleSize stays 2.
			while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight)
			{
				sampleSize *= 2;
			}
		}

		// Second pass decodes the pixels, reading the file from disk again.
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Extracts a zip stream into the folder. FileTools only unzips files, so the stream is first
	 * copied next to the folder (copyStream closes it), then that file is extracted and deleted.
	 */
	public static void unzip(InputStream zip, String destinationFolder)
	{
		File folder = new File(destinationFolder);
		// The temporary zip lies beside the folder, e.g. /x/data gives /x/data.zip, so the parent
		// folder must be writable.
		File zipFile = new File(folder.getParentFile(), folder.getName() + ".zip");
		if (FileTools.copyStream(zip, zipFile))
		{
			// Extraction is skipped when the copy fails.
			FileTools.unZipFile(zipFile.getPath(), destinationFolder);
		}
		// Deleted on both paths, so a partial copy does not linger.
		zipFile.delete();
	}

	//endregion
}
