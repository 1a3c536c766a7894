/*
 * Exercises Nativizer's save and share calls with external storage set to mounted and a three-byte
 * array as the image, since the bytes are copied and compared, never decoded. Saved files are
 * checked under the public Pictures folder plus a subfolder. Shared files are checked by mapping
 * the content Uri's last segment back into the app cache dir. Started intents come from the
 * application shadow, and the targeted shares are checked by installing packages with a
 * package-name-only helper.
 */
package com.tornetix.inshadow.nativizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

/** Saving and sharing, through Nativizer after Initialize as the game calls it. */
@RunWith(RobolectricTestRunner.class)
public class NativizerShareTest {
  /**
   * Saving and sharing copy these bytes verbatim, so byte equality is the whole content check.
   */
  private static final byte[] IMAGE = {1, 2, 3};
  private Activity activity;
  private Application app;
  private Nativizer nativizer;

  @Before
  public void setUp() {
    // FileProvider keeps each authority's roots in a static cache, while every test has its own
    // cache dir.
    ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    app = activity.getApplication();
    // Mounted is the default for every test; one test overrides it to read-only.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    nativizer = new Nativizer();
    // The two-argument Initialize leaves the default subfolder, Supercoloring, as the first test
    // shows.
    nativizer.Initialize(activity, app);
  }

  @Test
  public void saveImageWritesThePngToTheAppFolderAndScansIt() throws Exception {
    assertTrue(nativizer.SaveImage(IMAGE, "Cat", "A cat"));

    File saved = new File(pictures(), "Supercoloring/Cat.png");
    assertArrayEquals(IMAGE, Files.readAllBytes(saved.toPath()));
    // The saved file's absolute path must be among the paths handed to MediaScannerConnection.
    assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()));
  }

  @Test
  public void initializeWithAFolderSavesThere() throws Exception {
    // The four-argument form takes the package name and a folder name that replaces Supercoloring.
    nativizer.Initialize(activity, app, app.getPackageName(), "MyApp");

    assertTrue(nativizer.SaveImage(IMAGE, "Cat", "A cat"));
    assertArrayEquals(IMAGE, Files.readAllBytes(new File(pictures(), "MyApp/Cat.png").toPath()));
  }

  @Test
  public void saveAndImageSharesReturnFalseWhenStorageIsNotMounted() {
    // Read-only counts as not mounted: every image operation returns false and starts no activity.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);

    assertFalse(nativizer.SaveImage(IMAGE, "Cat", "A cat"));
    assertFalse(nativizer.ShareImage(IMAGE));
    assertFalse(nativizer.ShareImageToTwitter(IMAGE));
    assertFalse(nativizer.ShareImageToFacebook(IMAGE));
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void shareImageSendsTheCachedPngThroughTheFileProvider() throws Exception {
    assertTrue(nativizer.ShareImage(IMAGE));

    Intent chooser = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    // assertEquals compares the whole default text, so its exact spacing is part of the contract.
    assertEquals("Check out! I just have colored this!   https://www.studio.example/",
        send.getStringExtra(Intent.EXTRA_TEXT));
    assertArrayEquals(IMAGE, readStream(send));
  }

  @Test
  public void sharingMessageSkipsEmptyPartsAndTags() {
    nativizer.ShareImage(IMAGE, "Hi", new String[] {"a", "", "b"}, "L");
    // The empty tag is dropped and the others get a # prefix; a null message and null tags with an
    // empty link yield an empty text.
    assertEquals("Hi  #a #b  L", sentIntent().getStringExtra(Intent.EXTRA_TEXT));
    nativizer.ShareImage(IMAGE, null, null, "");
    assertEquals("", sentIntent().getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void twitterSharesNameTheAppOnlyWhenInstalled() throws Exception {
    assertTrue(nativizer.ShareURIToTwitter("Look"));
    // Without the app installed, the text share carries no target package.
    assertNull(shadowOf(app).getNextStartedActivity().getPackage());

    // Once the package is installed, both the image and the text share target it, and the image
    // goes out as image/png through the provider.
    install("com.twitter.android");
    assertTrue(nativizer.ShareImageToTwitter(IMAGE));
    Intent image = shadowOf(app).getNextStartedActivity();
    assertEquals("com.twitter.android", image.getPackage());
    assertEquals("image/png", image.getType());
    assertArrayEquals(IMAGE, readStream(image));
    assertTrue(nativizer.ShareURIToTwitter("Look"));
    assertEquals("com.twitter.android", shadowOf(app).getNextStartedActivity().getPackage());
  }

  @Test
  public void facebookSharesTakeTheFirstInstalledAppInOrder() {
    // katana wins over orca and lite over katana, whatever the install order, which shows a fixed
    // preference order.
    install("com.facebook.orca");
    install("com.facebook.katana");
    nativizer.ShareImageToFacebook(IMAGE);
    assertEquals("com.facebook.katana", shadowOf(app).getNextStartedActivity().getPackage());
    nativizer.ShareURIToFacebook("Look");
    assertEquals("com.facebook.katana", shadowOf(app).getNextStartedActivity().getPackage());
    install("com.facebook.lite");
    nativizer.ShareURIToFacebook("Look");
    assertEquals("com.facebook.lite", shadowOf(app).getNextStartedActivity().getPackage());
  }

  @Test
  public void shareUriSendsPlainTextThroughAChooser() {
    assertTrue(nativizer.ShareURI("https://www.studio.example/cat"));

    Intent chooser = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("text/plain", send.getType());
    assertEquals("https://www.studio.example/cat", send.getStringExtra(Intent.EXTRA_TEXT));
  }

  private File pictures() {
    return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
  }

  private Intent sentIntent() {
    return shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
  }

  /** Checks the stream is a read-granted Uri of the plug-in's provider and returns its file's bytes. */
  private byte[] readStream(Intent send) throws Exception {
    // The stream must be a content Uri whose authority embeds the host app's package name, with
    // read permission granted on the intent.
    Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("content", uri.getScheme());
    assertEquals("com.tornetix.inshadow.nativizer." + app.getPackageName() + ".fileprovider", uri.getAuthority());
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    // Assumes the shared PNG sits directly in the cache dir under the Uri's last path segment.
    return Files.readAllBytes(new File(app.getCacheDir(), uri.getLastPathSegment()).toPath());
  }

  private void install(String packageName) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    // Only the package name is set, which is all the presence checks in these tests need.
    shadowOf(app.getPackageManager()).installPackage(info);
  }
}
