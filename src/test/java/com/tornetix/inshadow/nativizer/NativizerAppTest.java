/*
 * Drives Nativizer through Robolectric's shadowed package manager, application and print manager
 * to check its app-presence queries, its store-page and launch intents, and image printing. setUp
 * builds a started Activity, initializes a fresh Nativizer with it and its Application, and clears
 * the print recorder's lists, which are static and so would otherwise carry entries over from
 * earlier tests. The install helper registers fake packages with a chosen enabled flag. The
 * callback helpers write into the per-test answers list or calls counter, so each test can assert
 * both direct return values and what reached the callbacks.
 */
package com.tornetix.inshadow.nativizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import androidx.print.PrintHelper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/** App checks, store page, launch and print. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativizerAppTest.PrintRecorder.class)
public class NativizerAppTest {
  /**
   * Target package; it exists only where a test installs it or gives it a launcher activity.
   */
  private static final String GAME = "com.example.game";
  private Activity activity;
  private Application app;
  private Nativizer nativizer;
  /**
   * Holds each boolean delivered through callback(), in delivery order, so one list comparison
   * checks the values and order of several answers.
   */
  private final List<Boolean> answers = new ArrayList<>();
  /**
   * Incremented by either onResult of counter(); the tests assert 1 to show the void callback
   * fired exactly once.
   */
  private int calls;

  /** Robolectric has no print service: this records what is handed to PrintManager.print. */
  @Implements(PrintManager.class)
  public static class PrintRecorder {
    /**
     * Static because Robolectric creates the shadow instance itself; setUp clears both lists
     * before each test.
     */
    static final List<String> names = new ArrayList<>();
    static final List<PrintDocumentAdapter> adapters = new ArrayList<>();

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
      names.add(printJobName);
      adapters.add(documentAdapter);
      // Null suffices because the tests read only the recorded job name and adapter, never a
      // PrintJob.
      return null;
    }
  }

  @Before
  public void setUp() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    app = activity.getApplication();
    nativizer = new Nativizer();
    nativizer.Initialize(activity, app);
    PrintRecorder.names.clear();
    PrintRecorder.adapters.clear();
  }

  @Test
  public void appChecksAnswerFromThePackageManagerAlsoThroughCallbacks() {
    // Enabled install, so both checks are true for GAME, while the package that was never
    // installed gives false for both.
    install(GAME, true);

    assertTrue(nativizer.IsAppInstalled(GAME));
    assertTrue(nativizer.IsAppEnabled(GAME));
    assertFalse(nativizer.IsAppInstalled("com.example.missing"));
    assertFalse(nativizer.IsAppEnabled("com.example.missing"));
    nativizer.IsAppInstalled(GAME, callback());
    nativizer.IsAppEnabled(GAME, callback());
    nativizer.IsAppInstalled("com.example.missing", callback());
    nativizer.IsAppEnabled("com.example.missing", callback());
    // The order follows the four callback calls, and all four answers are present without idling
    // the main looper.
    assertEquals(List.of(true, true, false, false), answers);
  }

  @Test
  public void aDisabledAppIsInstalledButNotEnabled() {
    // enabled=false separates the two checks: the package is still listed, so IsAppInstalled stays
    // true, while IsAppEnabled follows ApplicationInfo.enabled.
    install(GAME, false);

    assertTrue(nativizer.IsAppInstalled(GAME));
    assertFalse(nativizer.IsAppEnabled(GAME));
  }

  @Test
  public void getAppOpensTheStorePageThenCallsBack() {
    nativizer.GetApp(GAME, counter());

    Intent view = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(Uri.parse("market://details?id=" + GAME), view.getData());
    assertEquals(1, calls);
  }

  @Test
  public void getAppFallsBackToTheWebPageWithoutAStoreApp() {
    Uri web = Uri.parse("https://play.google.com/store/apps/details?id=" + GAME);
    ResolveInfo browser = new ResolveInfo();
    browser.activityInfo = new ActivityInfo();
    browser.activityInfo.packageName = "com.example.browser";
    browser.activityInfo.name = "Browser";
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
    shadowOf(app).checkActivities(true);

    nativizer.GetApp(GAME);

    assertEquals(web, shadowOf(app).getNextStartedActivity().getData());
  }

  @Test
  public void launchAppStartsTheLauncherActivityThenCallsBack() {
    ComponentName main = new ComponentName(GAME, GAME + ".Main");
    // The activity together with an ACTION_MAIN/CATEGORY_LAUNCHER filter is what lets the package
    // manager resolve a launch intent for GAME.
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);

    nativizer.LaunchApp(GAME, counter());

    assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
    assertEquals(1, calls);
  }

  @Test
  public void launchAppStartsNothingForAnAppWithoutLauncher() {
    // Installed with no launcher activity: nothing is started, yet the callback still fires once.
    install(GAME, true);

    nativizer.LaunchApp(GAME, counter());

    assertNull(shadowOf(app).getNextStartedActivity());
    assertEquals(1, calls);
  }

  @Test
  public void printHandsTheTitledJobWithFitOrFillScaling() {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // A PNG that decodes to a real 4x4 bitmap, so the print path gets an image; the pixels
    // themselves are not checked.
    Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);

    assertTrue(nativizer.PrintImageFit(png.toByteArray(), "Fit"));
    assertTrue(nativizer.PrintImageFill(png.toByteArray(), "Fill"));

    assertEquals(List.of("Fit", "Fill"), PrintRecorder.names);
    // The adapter's scale mode sits in the private field mFittingMode, so it is read by
    // reflection; index 0 is the Fit job and index 1 the Fill job, by call order.
    assertEquals(PrintHelper.SCALE_MODE_FIT, (int) ReflectionHelpers.getField(PrintRecorder.adapters.get(0), "mFittingMode"));
    assertEquals(PrintHelper.SCALE_MODE_FILL, (int) ReflectionHelpers.getField(PrintRecorder.adapters.get(1), "mFittingMode"));
  }

  /**
   * The enabled flag lives on ApplicationInfo, which is what distinguishes IsAppEnabled from
   * IsAppInstalled in these tests.
   */
  private void install(String packageName, boolean enabled) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = packageName;
    info.applicationInfo.enabled = enabled;
    shadowOf(app.getPackageManager()).installPackage(info);
  }

  /**
   * Both onResult overloads count, so the tests hold whichever overload Nativizer invokes.
   */
  private IVoidResultCallback counter() {
    return new IVoidResultCallback() {
      @Override
      public void onResult() {
        calls++;
      }

      @Override
      public void onResult(Void unused) {
        calls++;
      }
    };
  }

  /**
   * Both overloads append, so the recorded answers do not depend on whether Nativizer passes a
   * primitive or a boxed result.
   */
  private IBooleanResultCallback callback() {
    return new IBooleanResultCallback() {
      @Override
      public void onResult(boolean result) {
        answers.add(result);
      }

      @Override
      public void onResult(Boolean result) {
        answers.add(result);
      }
    };
  }
}
