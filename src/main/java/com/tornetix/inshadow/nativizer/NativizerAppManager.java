/*
 * Static helpers that answer whether a package is installed or enabled, open its store page, or
 * start it, each taking the package name and a Context.
 */
package com.tornetix.inshadow.nativizer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

public class NativizerAppManager {
  private static final String TAG = "Nativizer";

  public static boolean isAppInstalled(String appId, Context context) {
    PackageManager pm = context.getPackageManager();
    boolean installed = false;
    try {
      // Flags 0 asks only for basic package info; an unknown package ends as false.
      pm.getPackageInfo(appId, 0);
      installed = true;
    } catch (PackageManager.NameNotFoundException e) {
      installed = false;
    }
    return installed;
  }

  public static boolean isAppEnabled(String appId, Context context) {
    boolean enabled = false;
    try {
      ApplicationInfo info = context.getPackageManager().getApplicationInfo(appId, 0);
      // Reflects the application's enabled flag; an unknown package gives false.
      enabled = info.enabled;
    } catch (PackageManager.NameNotFoundException e) {
      enabled = false;
    }
    return enabled;
  }

  public static void getApp(String appId, Context context) {
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
    } catch (ActivityNotFoundException anfe) {
      // No store app handles market:// links, open the web page instead
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appId));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
    }
  }

  public static void launchApp(String appId, Context context) {
    // Null when the package is missing or has no launcher entry, and then nothing happens.
    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(appId);
    if (launchIntent != null) {
      context.startActivity(launchIntent);//null pointer check in case package name was not found
    }
  }
}
