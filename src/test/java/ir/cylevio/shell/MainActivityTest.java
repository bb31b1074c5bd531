/*
 * Robolectric tests that drive MainActivity through its views and WebView callbacks and check the
 * results through shadows: loaded URLs, evaluated scripts, started intents, dialogs, colors, fonts
 * and drawables. Each test gets a freshly launched activity from launch(), which finds the header,
 * WebView and dock by their child positions in the content root. Tests act by clicking views or by
 * calling the WebViewClient and WebChromeClient that the activity registered on the WebView. The
 * file-chooser tests share the answers list and the params object, and the theme tests compare
 * against the color constants.
 */
package ir.cylevio.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Expected home URL; tab pages are this URL plus a fragment, such as "#home" or "#requests".
   */
  private static final String HOME = "https://home-portal.example/?native=1";
  /**
   * Color.rgb packs opaque ARGB, so INK is 0xFF0D1F34. In the tests GOLD marks the selected tab in
   * both themes, INK is unselected tab text in light mode, and LIGHT and DARK are text and chrome
   * background in dark mode.
   */
  private static final int INK = Color.rgb(13, 31, 52), GOLD = Color.rgb(164, 115, 37), LIGHT = Color.rgb(237, 244, 255), DARK = Color.rgb(11, 29, 48);

  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private LinearLayout root, header, dock;
  private WebView web;

  @Before public void launch() {
    // setup() runs create, start, resume and visible, so the views are laid out and the first page
    // load has happened before any test runs.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    // Root child 1 is not used; the indexes 0, 2 and 3 are fixed, so reordering the activity's
    // layout breaks every test.
    root = (LinearLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    header = (LinearLayout) root.getChildAt(0);
    web = (WebView) root.getChildAt(2);
    dock = (LinearLayout) root.getChildAt(3);
  }

  /**
   * Each dock tab is a LinearLayout whose second child is its label.
   */
  private TextView tabText(int index) { return (TextView) ((LinearLayout) dock.getChildAt(index)).getChildAt(1); }
  /**
   * The family name in the shadow's font description is the asset path the typeface was created
   * from, for example "fonts/Vazirmatn-Bold.ttf".
   */
  private String font(TextView text) { return shadowOf(text.getTypeface()).getFontDescription().getFamilyName(); }
  /**
   * Throws ClassCastException unless the background is a ColorDrawable.
   */
  private int background(View view) { return ((ColorDrawable) view.getBackground()).getColor(); }
  /**
   * Gives the resource id the drawable was created from, for comparison with R.drawable ids.
   */
  private int image(View view) { return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId(); }
  /**
   * The proxy returns the same Uri for every method, so it only serves code that reads getUrl().
   */
  private WebResourceRequest request(String url) { return (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url)); }

  /** A page that keeps every script evaluated in it, since the shadow keeps only the last. */
  private WebView page(List<String> scripts) { return new WebView(activity) { @Override public void evaluateJavascript(String script, ValueCallback<String> callback) { scripts.add(script); super.evaluateJavascript(script, callback); } }; }

  @Test public void launchBuildsChromeAndLoadsHome() {
    assertEquals(5, header.getChildCount());
    assertEquals(5, dock.getChildCount());
    // Tab 0 sits to the right of tab 4, so the dock runs right to left.
    assertTrue(dock.getChildAt(0).getLeft() > dock.getChildAt(4).getLeft());
    assertEquals(GOLD, tabText(0).getCurrentTextColor());
    assertEquals("fonts/Vazirmatn-Bold.ttf", font(tabText(0)));
    assertEquals(INK, tabText(1).getCurrentTextColor());
    assertEquals("fonts/Vazirmatn-Regular.ttf", font(tabText(1)));
    assertEquals(HOME + "#home", shadowOf(web).getLastLoadedUrl());
  }

  @Test public void dockTabSelectsAndLoadsItsPage() {
    // Tab 3 loads "#requests" and takes the bold gold style from tab 0.
    dock.getChildAt(3).performClick();
    assertEquals(HOME + "#requests", shadowOf(web).getLastLoadedUrl());
    assertEquals(GOLD, tabText(3).getCurrentTextColor());
    assertEquals("fonts/Vazirmatn-Bold.ttf", font(tabText(3)));
    assertEquals(INK, tabText(0).getCurrentTextColor());
  }

  @Test public void brandImagesGoHome() {
    // Header children 3 and 4 both go home. Each round first switches to tab 2, so the jump back
    // to "#home" and tab 0 can be observed.
    for (int child : new int[] {3, 4}) {
      dock.getChildAt(2).performClick();
      header.getChildAt(child).performClick();
      assertEquals(HOME + "#home", shadowOf(web).getLastLoadedUrl());
      assertEquals(GOLD, tabText(0).getCurrentTextColor());
      assertEquals(INK, tabText(2).getCurrentTextColor());
    }
  }

  @Test public void themeSwitchFlipsChromeAndClicksPageToggle() {
    LinearLayout themeButton = (LinearLayout) header.getChildAt(0);
    // The first click switches to dark chrome and the second click switches back to light.
    themeButton.performClick();
    assertEquals(DARK, background(header));
    assertEquals(DARK, background(dock));
    assertEquals(LIGHT, ((TextView) ((LinearLayout) header.getChildAt(1)).getChildAt(0)).getCurrentTextColor());
    assertEquals(R.drawable.wordmark_dark, image(header.getChildAt(3)));
    assertEquals(R.drawable.nav_sun, image(themeButton.getChildAt(0)));
    // Masking keeps only the horizontal gravity bits, so vertical gravity does not affect the
    // check.
    assertEquals(Gravity.RIGHT, themeButton.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
    assertEquals(LIGHT, tabText(1).getCurrentTextColor());
    assertEquals(GOLD, tabText(0).getCurrentTextColor());
    // Besides restyling the native chrome, the click runs a script that clicks the page's own
    // theme toggle.
    assertEquals("document.querySelector('[data-theme-toggle]')?.click()", shadowOf(web).getLastEvaluatedJavascript());
    themeButton.performClick();
    assertEquals(Color.WHITE, background(header));
    assertEquals(R.drawable.wordmark, image(header.getChildAt(3)));
    assertEquals(R.drawable.nav_moon, image(themeButton.getChildAt(0)));
  }

  @Test public void homePortalPageGetsScriptsAndSetsTheme() {
    List<String> scripts = new ArrayList<>();
    WebView page = page(scripts);
    shadowOf(web).getWebViewClient().onPageFinished(page, "https://www.home-portal.example/#home");
    assertEquals(2, scripts.size());
    assertTrue(scripts.get(0).contains("evex-native-style"));
    // evaluateJavascript hands back a JSON-encoded result, so the page's theme arrives as
    // "\"dark\"" with quotes, and the chrome follows it.
    shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("\"dark\"");
    assertEquals(DARK, background(header));
    assertEquals(LIGHT, tabText(1).getCurrentTextColor());
    shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("\"light\"");
    assertEquals(Color.WHITE, background(header));
    assertEquals(INK, tabText(1).getCurrentTextColor());
  }

  @Test public void otherHostsGetNoScript() {
    List<String> scripts = new ArrayList<>();
    // A host outside the home domain gets no injected script.
    shadowOf(web).getWebViewClient().onPageFinished(page(scripts), "https://app.stock-portal.example/");
    assertTrue(scripts.isEmpty());
  }

  @Test public void loginMenuLoadsPickedPlatform() {
    // Header child 1 opens a list of four platforms; picking item 2 loads its address in the same
    // WebView.
    header.getChildAt(1).performClick();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(4, shadowOf(dialog).getItems().length);
    shadowOf(dialog).clickOnItem(2);
    assertEquals("https://www.capital-portal.example/", shadowOf(web).getLastLoadedUrl());
  }

  @Test public void webLinksStayAndOtherSchemesGoToApps() {
    // http and https return false, so the WebView loads them itself; any other scheme returns true
    // and goes out as an ACTION_VIEW intent.
    assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://a.example/")));
    assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("http://a.example/")));
    assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("tel:123")));
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals(Uri.parse("tel:123"), started.getData());
    // With checkActivities(true), startActivity fails when no activity resolves the intent. The
    // unknown scheme is still consumed (true), but no activity is recorded.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("nothing:takes-this")));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test public void popupUrlLoadsInMainWebView() {
    // onCreateWindow puts a popup WebView into this transport; the message targets the main
    // looper.
    WebView.WebViewTransport transport = web.new WebViewTransport();
    assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
    WebView popup = transport.getWebView();
    // A popup starting at about:blank is ignored, so the last loaded URL stays home.
    shadowOf(popup).getWebViewClient().onPageStarted(popup, "about:blank", null);
    assertEquals(HOME + "#home", shadowOf(web).getLastLoadedUrl());
    shadowOf(popup).getWebViewClient().onPageStarted(popup, "https://news.example/a", null);
    assertEquals("https://news.example/a", shadowOf(web).getLastLoadedUrl());
    // Both onPageStarted and shouldOverrideUrlLoading on the popup forward a real URL to the main
    // WebView.
    shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request("https://news.example/b"));
    assertEquals("https://news.example/b", shadowOf(web).getLastLoadedUrl());
  }

  /**
   * Collects, in order, every value passed to the file-path callback, including null.
   */
  private final List<Object> answers = new ArrayList<>();
  /**
   * Open-one-file params whose createIntent() gives a GET_CONTENT picker for any type.
   */
  private final WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
    @Override public int getMode() { return MODE_OPEN; }
    @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
    @Override public boolean isCaptureEnabled() { return false; }
    @Override public CharSequence getTitle() { return null; }
    @Override public String getFilenameHint() { return null; }
    @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
  };
  /**
   * Asserts that the chrome client accepted the request and returns the intent it started for a
   * result.
   */
  private ShadowActivity.IntentForResult choose() {
    assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, params));
    return shadowOf(activity).getNextStartedActivityForResult();
  }

  @Test public void pickedFileReachesPage() {
    ShadowActivity.IntentForResult picker = choose();
    assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
    Uri file = Uri.parse("content://files/1");
    // The result goes through FileChooserParams.parseResult, which under the registered shadow
    // turns an OK result with data into a one-element array.
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
    assertArrayEquals(new Uri[] {file}, (Uri[]) answers.get(0));
  }

  @Test public void secondRequestAndCancelAnswerNull() {
    choose();
    // A second request answers the still-pending first callback with null; that is why one answer
    // already exists before any result comes back.
    ShadowActivity.IntentForResult picker = choose();
    assertEquals(1, answers.size());
    assertNull(answers.get(0));
    // A cancelled result makes parseResult return null, so the second callback also receives null.
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
    assertEquals(2, answers.size());
    assertNull(answers.get(1));
  }

  @Test public void backWalksHistoryThenAsksToQuit() {
    // While there is history, back calls goBack() once and shows no dialog.
    shadowOf(web).setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    shadowOf(web).setCanGoBack(false);
    activity.onBackPressed();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    // Runs queued main-looper work so any posted finish would take effect before the check.
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isFinishing());
  }

  /**
   * System bars are 24 at the top and 48 at the bottom; the keyboard inset is the given height at
   * the bottom.
   */
  private void insets(int keyboard) { root.dispatchApplyWindowInsets(new WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48)).setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, keyboard)).build()); }

  @Test public void keyboardHidesDockAndItsLeavingShowsIt() {
    // With an 800 keyboard, the bottom padding is 800 instead of 48, the top stays 24, and the
    // dock is hidden.
    insets(800);
    assertEquals(24, root.getPaddingTop());
    assertEquals(800, root.getPaddingBottom());
    assertEquals(View.GONE, dock.getVisibility());
    // With the keyboard gone, the bottom padding falls back to the 48 navigation-bar inset and the
    // dock shows again.
    insets(0);
    assertEquals(48, root.getPaddingBottom());
    assertEquals(View.VISIBLE, dock.getVisibility());
  }

  @Test public void lifecycleReachesWebView() {
    controller.pause();
    assertTrue(shadowOf(web).wasOnPauseCalled());
    controller.resume();
    assertTrue(shadowOf(web).wasOnResumeCalled());
    // Destroy is reached only after pause and stop, in that order.
    controller.pause().stop().destroy();
    assertTrue(shadowOf(web).wasDestroyCalled());
  }
}
