/*
 * Bridges a Unity activity to Android: it writes image bytes as PNG files, shares them or text
 * through ACTION_SEND intents, and passes notifications, app checks, store and launch requests and
 * printing to helper classes. An Initialize overload must run first, since the other methods read
 * the stored activity and context and the static FileProvider authority and picture folder. Image
 * sharing writes a timestamped file to the cache directory, wraps it in a FileProvider content URI
 * and grants the receiver read access. Save, share and print methods catch exceptions and report
 * failure as false.
 */
package com.tornetix.inshadow.nativizer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class Nativizer {
  private static final String TAG = "Nativizer";
  /**
   * Static, so whichever Initialize call ran last sets it for every instance;
   * FileProvider.getUriForFile throws if no provider with this authority is declared for the app,
   * and the image share methods then return false.
   */
  private static String authority = "com.tornetix.inshadow.nativizer.fileprovider";
  /**
   * Set only by the two-argument Initialize; the other overloads take the package name as a
   * parameter and leave this field unchanged.
   */
  private static String packageName;
  /**
   * Folder under the public Pictures directory that SaveImage writes into, held with a leading
   * slash so it can be appended directly to a path; static like authority.
   */
  private static String AppFolder;
  /**
   * Null until Initialize runs; notification and print calls pass it as the activity, while file,
   * share and app calls use UnityContext.
   */
  private Activity UnityActivity;
  private Context UnityContext;

  public void Initialize(Activity activity, Context context) {
    this.UnityActivity = activity;
    this.UnityContext = context;
    // Reads the package name from the context instead of taking it from the caller.
    packageName = this.UnityContext.getPackageName();
    // For example, package "com.example.app" gives
    // "com.tornetix.inshadow.nativizer.com.example.app.fileprovider".
    authority = "com.tornetix.inshadow.nativizer." + packageName + ".fileprovider";
    // Default folder when the caller gives none.
    AppFolder = "/Supercoloring";
  }

  /**
   * Uses the given packageName only to build the authority; the static packageName field is not
   * assigned here.
   */
  public void Initialize(Activity activity, Context context, String packageName) {
    this.UnityActivity = activity;
    this.UnityContext = context;
    authority = "com.tornetix.inshadow.nativizer." + packageName + ".fileprovider";
    AppFolder = "/Supercoloring";
  }

  public void Initialize(Activity activity, Context context, String packageName, String appFolder) {
    this.UnityActivity = activity;
    this.UnityContext = context;
    authority = "com.tornetix.inshadow.nativizer." + packageName + ".fileprovider";
    // Concatenating a char with a String gives a String, so appFolder "Art" becomes "/Art"; a name
    // that already starts with a slash ends up with two.
    AppFolder = '/' + appFolder;
  }

  /**
   * Writes title.png into the public Pictures folder plus AppFolder, then asks the media scanner
   * to index it. With AppFolder "/Supercoloring" and title "cat" the file is
   * <Pictures>/Supercoloring/cat.png, and an existing file of that name is overwritten. Returns
   * false, without logging, when external storage is not mounted or any step throws.
   */
  public boolean SaveImage(byte[] image, String title, String description) {
    if (!canWrite()) {
      return false;
    }

    try {
      File savedImage = writeFile(image,
          Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + AppFolder, title);
      // Tell the media scanner about the new file so that it is
      // immediately available to the user.
      galleryAddPicture(savedImage);
    } catch (Exception ex) {
      return false;
    }

    return true;
  }

  /**
   * Shares with a fixed message and store link and no hashtags.
   */
  public boolean ShareImage(byte[] image) {
    return ShareImage(image,"Check out! I just have colored this!", null, "https://www.studio.example/");
  }

  /**
   * Writes the bytes to the cache directory as shared_<timestamp>.png, exposes the file through a
   * FileProvider content URI, and lets the user pick the receiving app from a chooser. Returns
   * true once the chooser is started, not when the share completes; returns false if storage is
   * not mounted, the file cannot be written, the URI cannot be built or no activity can be
   * started.
   */
  public boolean ShareImage(byte[] image, String message, String[] hashTags, String linkToStore) {
    if (!canWrite()) {
      Log.e("Unity Nativizer", "Can not write to external drive");
      return false;
    }

    try {
      // The timestamp has one-second resolution, so two shares in the same second write the same
      // file name and the second write replaces the first.
      File savedImage = writeFile(image, UnityContext.getCacheDir().getAbsolutePath(), "shared_" + getTimeSuffix());
      Intent share = new Intent(Intent.ACTION_SEND);
      // Without this read grant the receiving app cannot open the content URI.
      share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      //make it possible to pass Uri through intent`s data/extra
      Uri uri = FileProvider.getUriForFile(UnityContext, authority, savedImage);
      share.putExtra(Intent.EXTRA_STREAM, uri);
      share.setData(uri);
      share.setType("image/*"); // set mime type

      // The caption built from message, hashtags and link goes out as EXTRA_TEXT next to the
      // image.
      share.putExtra(Intent.EXTRA_TEXT, sharingMessage(message, hashTags, linkToStore));

      Intent chooser = Intent.createChooser(share, "Share Coloring");
      // UnityContext may not be an Activity, and starting an activity from a non-Activity context
      // requires FLAG_ACTIVITY_NEW_TASK.
      chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      UnityContext.startActivity(chooser);

    } catch (Exception ex) {
      Log.e("Unity Nativizer", "Exception thrown: " + ex);
      return false;
    }

    return true;
  }

  public boolean ShareImageToTwitter(byte[] image) {
    return ShareImageToTwitter(image, "Check out! I just have colored this!", null, "https://www.studio.example/");
  }

  /**
   * Same file and URI steps as ShareImage, but the intent is started directly with no chooser. It
   * is aimed at the Twitter package when that is installed; otherwise the system resolves any
   * ACTION_SEND handler, and if none exists the exception is caught and false returned.
   */
  public boolean ShareImageToTwitter(byte[] image, String message, String[] hashTags, String linkToStore) {
    if (!canWrite()) {
      Log.e("Unity Nativizer", "Can not write to external drive");
      return false;
    }

    try {
      File savedImage = writeFile(image, UnityContext.getCacheDir().getAbsolutePath(), "shared_" + getTimeSuffix());
      Intent shareTwitter = new Intent(Intent.ACTION_SEND);
      shareTwitter.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // Set on the send intent itself here because no chooser wraps it.
      shareTwitter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      //make it possible to pass Uri through intent`s data/extra
      Uri uri = FileProvider.getUriForFile(UnityContext, authority, savedImage);
      shareTwitter.putExtra(Intent.EXTRA_STREAM, uri);
      shareTwitter.setData(uri);

      shareTwitter.putExtra(Intent.EXTRA_TEXT, sharingMessage(message, hashTags, linkToStore));

      if (isPackageInstalled(UnityContext, "com.twitter.android")) {
        shareTwitter.setPackage("com.twitter.android");
      }
      // The type is declared as PNG whatever format the bytes are in.
      shareTwitter.setType("image/png");

      UnityContext.startActivity(shareTwitter);
    } catch (Exception ex) {
      Log.e("Unity Nativizer", "Exception thrown: " + ex);
      return false;
    }
    return true;
  }

  public boolean ShareImageToFacebook(byte[] image) {
    return ShareImageToFacebook(image, "Check out! I just have colored this!", null, "https://www.studio.example/");
  }

  /**
   * Like ShareImageToTwitter, but tries four Facebook package names and targets the first one
   * installed.
   */
  public boolean ShareImageToFacebook(byte[] image, String message, String[] hashTags, String linkToStore) {
    if (!canWrite()) {
      Log.e("Unity Nativizer", "Can not write to external drive");
      return false;
    }

    try {
      File savedImage = writeFile(image, UnityContext.getCacheDir().getAbsolutePath(), "shared_" + getTimeSuffix());
      Intent shareFacebook = new Intent(Intent.ACTION_SEND);
      shareFacebook.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      shareFacebook.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      //make it possible to pass Uri through intent`s data/extra
      Uri uri = FileProvider.getUriForFile(UnityContext, authority, savedImage);
      shareFacebook.putExtra(Intent.EXTRA_STREAM, uri);
      shareFacebook.setData(uri);

      shareFacebook.putExtra(Intent.EXTRA_TEXT, sharingMessage(message, hashTags, linkToStore));

      // The order of these checks decides which app wins when several are installed; with none
      // installed the intent stays untargeted.
      if (isPackageInstalled(UnityContext, "com.facebook.android")) {
        shareFacebook.setPackage("com.facebook.android");
      } else if (isPackageInstalled(UnityContext, "com.facebook.lite")) {
        shareFacebook.setPackage("com.facebook.lite");
      } else if (isPackageInstalled(UnityContext, "com.facebook.katana")) {
        shareFacebook.setPackage("com.facebook.katana");
      } else if (isPackageInstalled(UnityContext, "com.facebook.orca")) {
        shareFacebook.setPackage("com.facebook.orca");
      }
      shareFacebook.setType("image/png");

      UnityContext.startActivity(shareFacebook);
    } catch (Exception ex) {
      Log.e("Unity Nativizer", "Exception thrown: " + ex);
      return false;
    }
    return true;
  }

  /**
   * Shares text only, so unlike the image methods it needs no storage check or FileProvider URI.
   */
  public boolean ShareURI(String message) {
    try {
      Intent share = new Intent(Intent.ACTION_SEND);
      share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      share.putExtra(Intent.EXTRA_TEXT, message);
      share.setType("text/plain");

      Intent chooser = Intent.createChooser(share, "Share Coloring URL");
      chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      UnityContext.startActivity(chooser);

    } catch (Exception ex) {
      Log.e("Unity Nativizer", "Exception thrown: " + ex);
      return false;
    }

    return true;
  }

  /**
   * Text counterpart of ShareImageToTwitter: targeted at Twitter when installed, otherwise left to
   * the system.
   */
  public boolean ShareURIToTwitter(String message) {
    try {
      Intent shareTwitter = new Intent(Intent.ACTION_SEND);
      shareTwitter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      shareTwitter.putExtra(Intent.EXTRA_TEXT, message);
      shareTwitter.setType("text/plain");
      if (isPackageInstalled(UnityContext, "com.twitter.android")) {
        shareTwitter.setPackage("com.twitter.android");
      }

      UnityContext.startActivity(shareTwitter);
    } catch (Exception ex) {
      Log.e("Unity Nativizer", "Exception thrown: " + ex);
      return false;
    }
    return true;
  }

  /**
   * Text counterpart of ShareImageToFacebook, with the same order of Facebook package checks.
   */
  public boolean ShareURIToFacebook(String message) {

    try {
      Intent shareFacebook = new Intent(Intent.ACTION_SEND);
      shareFacebook.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      shareFacebook.putExtra(Intent.EXTRA_TEXT, message);
      shareFacebook.setType("text/plain");
      if (isPackageInstalled(UnityContext, "com.facebook.android")) {
        shareFacebook.setPackage("com.facebook.android");
      } else if (isPackageInstalled(UnityContext, "com.facebook.lite")) {
        shareFacebook.setPackage("com.facebook.lite");
      } else if (isPackageInstalled(UnityContext, "com.facebook.katana")) {
        shareFacebook.setPackage("com.facebook.katana");
      } else if (isPackageInstalled(UnityContext, "com.facebook.orca")) {
        shareFacebook.setPackage("com.facebook.orca");
      }

      UnityContext.startActivity(shareFacebook);
    } catch (Exception ex) {
      Log.e("Unity Nativizer", "Exception thrown: " + ex);
      return false;
    }
    return true;
  }

  public int PublishLocalNotification(long when, String title, String message, String iconName, String bigIconName, String sound, int count) {
    // Passes future as true, so the notification is scheduled for when rather than shown at once.
    return PublishLocalNotification(when, title, message, iconName, bigIconName, sound, count, true);
  }

  /**
   * The returned id is what CancelLocalNotification(int) needs to remove this notification later.
   */
  public int PublishLocalNotification(long when, final String title, final String message, String iconName, String bigIconName, String sound, final int count, boolean future) {
    Log.i(TAG, String.format("PublishLocalNotification: publish at [%s] \" %s \" - \" %s \" (%s)", when, title, message, count));
    // The hash of a random UUID gives an arbitrary int, which may be negative; it serves as both
    // the notification id and the alarm request code.
    int notificationId = UUID.randomUUID().hashCode();
    // When future is true NativizerNotification schedules an AlarmManager alarm at the wall-clock
    // time when; otherwise it shows the notification now. Either way the id is recorded in shared
    // preferences so CancelLocalNotification() can find it.
    NativizerNotification.notify(UnityContext, UnityActivity, future, when, notificationId, title, message, count, iconName, bigIconName, sound);
    return notificationId;
  }

  /** Cancels the scheduled notification with the given id. */
  public void CancelLocalNotification(int notificationId) {
    Log.i(TAG, "CancelLocalNotification: " + notificationId);
    // Removes both a shown notification with this id and any pending alarm for it.
    NativizerNotification.cancel(UnityContext, notificationId);
  }

  /** Remove all scheduled notifications. */
  public void CancelLocalNotification() {
    Log.i(TAG, "CancelLocalNotification: all");
    // Also cancels every id recorded by earlier publishes and then clears that record.
    NativizerNotification.cancel(UnityContext);
  }

  /** Checks if the app of the given id is installed or not. Returns true if installed, false otherwise.*/
  public boolean IsAppInstalled(String appId) {
    return NativizerAppManager.isAppInstalled(appId, UnityContext);
  }

  /** Checks if the app of the given id is installed or not. Returns will be delivered with onResult callback as true if installed, false otherwise.*/
  public void IsAppInstalled(String appId, IBooleanResultCallback callback) {
    // The callback runs synchronously on the calling thread before this method returns.
    boolean installed = NativizerAppManager.isAppInstalled(appId, UnityContext);
    callback.onResult(installed);
  }

  /** Checks if the app of the given id is enabled or not. Returns true if enabled, false otherwise.*/
  public boolean IsAppEnabled(String appId) {
    return NativizerAppManager.isAppEnabled(appId, UnityContext);
  }

  /** Checks if the app of the given id is enabled or not. Returns will be delivered with onResult callback as true if enabled, false otherwise.*/
  public void IsAppEnabled(String appId, IBooleanResultCallback callback) {
    boolean enabled = NativizerAppManager.isAppEnabled(appId, UnityContext);
    callback.onResult(enabled);
  }

  /** Opens the app page of target app on store, falling back to the Google Play web page. */
  public void GetApp(String appId) {
    NativizerAppManager.getApp(appId, UnityContext);
  }

  /** Opens the app page of target app on store with returning onResult callback after operation. */
  public void GetApp(String appId, IVoidResultCallback callback) {
    // The callback runs after getApp returns; if both the market and web intents fail to start,
    // getApp throws and the callback is not called.
    NativizerAppManager.getApp(appId, UnityContext);
    callback.onResult();
  }

  /** Launches the app with a available launcher intent */
  public void LaunchApp(String appId) {
    NativizerAppManager.launchApp(appId, UnityContext);
  }

  /** Launches the app with a available launcher intent with returning at onResult callback after operation. */
  public void LaunchApp(String appId, IVoidResultCallback callback) {
    // The callback runs even when the app has no launch intent and nothing was started.
    NativizerAppManager.launchApp(appId, UnityContext);
    callback.onResult();
  }

  /** Prints given binary image object using NativizerPrinter - with Fit strategy. */
  public boolean PrintImageFit(byte[] binary, String title) {
    try {
      // Any exception from the printer is logged and turned into false.
      return NativizerPrinter.PrintFit(UnityContext, UnityActivity, binary, title);
    } catch (Exception ex) {
      Log.e("Unity Nativizer", "Exception thrown: " + ex);
      return false;
    }
  }

  /** Prints given binary image object using NativizerPrinter - with Fill strategy. */
  public boolean PrintImageFill(byte[] binary, String title) {
    try {
      return NativizerPrinter.PrintFill(UnityContext, UnityActivity, binary, title);
    } catch (Exception ex) {
      Log.e("Unity Nativizer", "Exception thrown: " + ex);
      return false;
    }
  }

  private String getTimeSuffix() {
    // Uses the device's default time zone; Locale.US keeps the digits ASCII whatever the device
    // locale, so the file name never holds other digit forms.
    return new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(new Date());
  }

  private Date parseTime(String time) throws Exception {
    // Same pattern as getTimeSuffix, so it can read back the suffix of a shared_ file name; a
    // string whose start does not match throws ParseException.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
    return sdf.parse(time);
  }

  private String formatTime(Date date) throws Exception {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
    return sdf.format(date);
  }

  /**
   * Builds the share caption: message plus a space, then " #tag" for each non-empty hashtag, then
   * two spaces and the link. For example "Hi", {"a", "", "b"} and "L" give "Hi  #a #b  L". Null or
   * empty parts are skipped, but a null element inside hashTags throws NullPointerException, which
   * the share methods turn into false.
   */
  private String sharingMessage(String message, String[] hashTags, String linkToStore) {
    StringBuffer sb = new StringBuffer();
    if (message != null && !message.isEmpty()) {
      sb.append(message);
      sb.append(' ');
    }
    if (hashTags != null && hashTags.length > 0) {
      for (String hashTag : hashTags) {
        if (!hashTag.isEmpty()) {
          sb.append(" #");
          sb.append(hashTag);
        }
      }
    }
    if (linkToStore != null && !linkToStore.isEmpty()) {
      sb.append("  ");
      sb.append(linkToStore);
    }
    return sb.toString();
  }

  private void galleryAddPicture(File imageFile) {
    // Null MIME types let the scanner infer the type from the .png extension; the null callback
    // means the scan runs asynchronously with no completion signal.
    MediaScannerConnection.scanFile(UnityContext,
        new String[] { imageFile.getAbsolutePath() }, null, null);
  }

  /**
   * The result of mkdirs is ignored, so a missing directory surfaces as an IOException from
   * FileOutputStream. ".png" is appended whatever the bytes contain.
   */
  private File writeFile(byte[] image, String directory, String title) throws IOException {
    new File(directory).mkdirs();
    File file = new File(directory, title + ".png");

    // FileOutputStream truncates an existing file of the same name, so a repeated title overwrites
    // it.
    BufferedOutputStream fOut = new BufferedOutputStream(new FileOutputStream(file));
    try {
      fOut.write(image);

      // flush the output stream; it is closed even when a write fails
      fOut.flush();
    } finally {
      fOut.close();
    }

    return file;
  }

  private boolean canWrite() {
    // Only the fully mounted state counts; a read-only mount or missing media gives false.
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * Static helper used by the share methods; GET_META_DATA asks for metadata that is not read, and
   * an unknown package returns false through NameNotFoundException.
   */
  public static boolean isPackageInstalled(Context context, String packageName) {
    PackageManager pm = context.getPackageManager();
    try {
      pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

}
