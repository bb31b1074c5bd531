/*
 * Shows a web portal in a WebView framed by native chrome: a header holding a theme switch, a
 * login button and brand images, and a five-tab dock at the bottom. onCreate builds the views,
 * sets up the WebView and its two clients, then loads the home URL with the first page fragment.
 * The dark or light state lives in themeDark, which both the header switch and the page's own
 * theme set; applyNativeTheme repaints the chrome and always ends by rebuilding the dock. The
 * current tab in selected and a pending file-chooser callback in fileCallback are shared between
 * the web clients and the activity's lifecycle methods.
 */
package ir.cylevio.shell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class MainActivity extends Activity {
  private static final String HOME = "https://home-portal.example/?native=1";
  private static final int PICK_FILE = 1201;
  /**
   * pages, labels and icons are parallel arrays indexed by tab position. renderDock loops over
   * labels.length, so all three must keep the same length and order. openTab appends pages[index]
   * to HOME, so tab 3 loads HOME followed by "#requests".
   */
  private final String[] pages = {"#home", "#audiences", "#platforms", "#requests", "#about"};
  private final String[] labels = {"خانه", "مسیرها", "خدمات", "درخواست\u200cها", "راهنما"};
  private final int[] icons = {R.drawable.nav_home, R.drawable.nav_route, R.drawable.nav_grid, R.drawable.nav_file, R.drawable.nav_help};
  /**
   * ink colours the login text and the unselected dock items in light mode; gold always marks the
   * selected tab, whatever the theme.
   */
  private final int ink = Color.rgb(13, 31, 52), gold = Color.rgb(164, 115, 37);
  private WebView web;
  private LinearLayout header, dock, loginButton, themeButton;
  private ImageView loginPerson, brandWordmark, themeIcon;
  private TextView loginTitle;
  private Typeface persianRegular, persianBold;
  /**
   * Index of the dock item drawn in gold. It changes only through openTab, so navigating inside
   * the page does not move it.
   */
  private int selected = 0;
  private boolean themeDark;
  /**
   * The WebView's pending file-chooser request, held until onActivityResult answers it. Only one
   * is kept, because a new request first answers the old one with null.
   */
  private ValueCallback<Uri[]> fileCallback;

  /**
   * Converts density-independent units to rounded physical pixels; for example, 60 at density 2.75
   * gives 165.
   */
  private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

  /**
   * Builds a centred TextView and uses persianRegular when it is loaded. onCreate loads that
   * typeface before any label is built.
   */
  private TextView label(String text, int sp, int color) { TextView out = new TextView(this); out.setText(text); out.setTextSize(sp); out.setTextColor(color); out.setGravity(Gravity.CENTER); if (persianRegular != null) out.setTypeface(persianRegular); return out; }

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    persianRegular = Typeface.createFromAsset(getAssets(), "fonts/Vazirmatn-Regular.ttf");
    persianBold = Typeface.createFromAsset(getAssets(), "fonts/Vazirmatn-Bold.ttf");
    getWindow().setStatusBarColor(Color.rgb(248, 249, 251));
    getWindow().setNavigationBarColor(Color.WHITE);
    // ADJUST_RESIZE, together with the insets listener below, lets the WebView shrink above the
    // keyboard.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.WHITE); setContentView(root);
    // Pad for system bars and hide the dock while the keyboard is showing.
    root.setOnApplyWindowInsetsListener((v, insets) -> {
      int top, bottom; boolean ime;
      // On API 30 and later the keyboard inset is read separately. The bottom padding takes the
      // taller of the bars and the keyboard, and the keyboard counts as shown only when it is
      // taller than the bars; for example, bars of 48 and a keyboard of 800 give a padding of 800
      // and hide the dock.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Insets systemBars = insets.getInsets(WindowInsets.Type.systemBars());
        Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
        top = systemBars.top; bottom = Math.max(systemBars.bottom, keyboard.bottom); ime = keyboard.bottom > systemBars.bottom;
      } else { top = insets.getSystemWindowInsetTop(); bottom = insets.getSystemWindowInsetBottom(); ime = false; }
      root.setPadding(0, top, 0, bottom);
      // dock is created after this listener is attached, so this check covers insets that arrive
      // before then.
      if (dock != null) dock.setVisibility(ime ? View.GONE : View.VISIBLE);
      // The insets are consumed so that child views do not pad again for the same bars.
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? WindowInsets.CONSUMED : insets.consumeSystemWindowInsets();
    });

    header = new LinearLayout(this);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setPadding(dp(12), 0, dp(12), 0);
    header.setBackgroundColor(Color.WHITE);
    root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(60)));

    // themeButton is a pill-shaped switch. Its gravity puts the knob icon on the left in light
    // mode, and applyNativeTheme moves it to the right in dark mode.
    themeButton = new LinearLayout(this); themeButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT); themeButton.setPadding(dp(3), 0, dp(3), 0);
    GradientDrawable themeShape = new GradientDrawable(); themeShape.setColor(Color.rgb(223, 206, 176)); themeShape.setCornerRadius(dp(18));
    themeButton.setBackground(themeShape); themeIcon = new ImageView(this); themeIcon.setImageResource(R.drawable.nav_moon); GradientDrawable knob = new GradientDrawable(); knob.setColor(Color.WHITE); knob.setCornerRadius(dp(12)); themeIcon.setBackground(knob);
    themeButton.addView(themeIcon, new LinearLayout.LayoutParams(dp(19), dp(19))); header.addView(themeButton, new LinearLayout.LayoutParams(dp(38), dp(24)));
    // Flips the native state first, then clicks the page's own theme toggle so both sides agree.
    // If the page has no such element, the optional chaining makes the script do nothing.
    themeButton.setOnClickListener(v -> { themeDark = !themeDark; applyNativeTheme(); web.evaluateJavascript("document.querySelector('[data-theme-toggle]')?.click()", null); });

    loginButton = new LinearLayout(this); loginButton.setGravity(Gravity.CENTER); GradientDrawable border = new GradientDrawable(); border.setColor(Color.WHITE); border.setCornerRadius(dp(9)); border.setStroke(dp(1), Color.rgb(146, 157, 171)); loginButton.setBackground(border);
    loginTitle = label("ورود", 13, ink); loginTitle.setTypeface(persianBold); loginButton.addView(loginTitle);
    loginPerson = new ImageView(this); loginPerson.setImageResource(R.drawable.member);
    LinearLayout.LayoutParams personParams = new LinearLayout.LayoutParams(dp(19), dp(19));
    personParams.leftMargin = dp(5); loginButton.addView(loginPerson, personParams); loginButton.setOnClickListener(v -> loginMenu());
    LinearLayout.LayoutParams loginParams = new LinearLayout.LayoutParams(dp(72), dp(34)); loginParams.leftMargin = dp(9); header.addView(loginButton, loginParams);

    // A zero-width view with weight 1 takes the spare width, pushing the wordmark and symbol to
    // the far end from the switch and login button.
    View gap = new View(this); header.addView(gap, new LinearLayout.LayoutParams(0, 1, 1));
    brandWordmark = new ImageView(this); brandWordmark.setImageResource(R.drawable.wordmark); brandWordmark.setScaleType(ImageView.ScaleType.FIT_CENTER);
    header.addView(brandWordmark, new LinearLayout.LayoutParams(dp(112), dp(30)));
    // Both brand images act as a home button through openTab(0), which also resets the dock
    // highlight.
    brandWordmark.setOnClickListener(v -> openTab(0));
    ImageView symbol = new ImageView(this); symbol.setImageResource(R.drawable.symbol); symbol.setScaleType(ImageView.ScaleType.FIT_CENTER);
    LinearLayout.LayoutParams symbolParams = new LinearLayout.LayoutParams(dp(44), dp(44));
    symbolParams.leftMargin = dp(5); header.addView(symbol, symbolParams);
    symbol.setOnClickListener(v -> openTab(0));

    View hr = new View(this); hr.setBackgroundColor(Color.rgb(218, 225, 235)); root.addView(hr, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
    // Height 0 with weight 1 gives the WebView all the height left between the header rule and the
    // dock.
    web = new WebView(this); root.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    // Multiple-window support sends window.open and similar calls through onCreateWindow below.
    // File access is off, while content access stays on.
    web.getSettings().setJavaScriptEnabled(true); web.getSettings().setDomStorageEnabled(true); web.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); web.getSettings().setSupportMultipleWindows(true); web.getSettings().setMediaPlaybackRequiresUserGesture(true); web.getSettings().setAllowFileAccess(false); web.getSettings().setAllowContentAccess(true); web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); web.getSettings().setUseWideViewPort(true); web.getSettings().setLoadWithOverviewMode(true);
    // Cookies, including third-party ones, are accepted here and written out in onPause.
    CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
    web.setWebViewClient(new WebViewClient() {
      @Override public void onPageStarted(WebView view, String url, Bitmap icon) {}
      // evaluateJavascript returns results as JSON, which is why the theme check compares against
      // the quoted string. A theme change reported by the page repaints only the native chrome and
      // does not send anything back to the page.
      @Override public void onPageFinished(WebView view, String url) {
        // The injected scripts run only on the home portal hosts. The style element is tagged with
        // an id and the click listener with a window flag, so running again on the same document
        // adds each of them only once.
        if (url.startsWith("https://home-portal.example/") || url.startsWith("https://www.home-portal.example/")) {
          // Hide the site's own header and mobile nav, and keep partner platform links inside this WebView.
          view.evaluateJavascript("(function(){var s=document.getElementById('evex-native-style');if(!s){s=document.createElement('style');s.id='evex-native-style';s.textContent='@media(max-width:700px){.evex-app-shell>.site-header,.evex-app-shell>.mobile-nav{display:none!important}.evex-app-shell .app-scroll-with-header{padding-block-start:0!important;scroll-padding-block-start:8px!important}.evex-app-shell .app-scroll{grid-row:1/-1;height:100dvh!important}.evex-app-shell{display:block!important}}';document.head.appendChild(s)}document.querySelectorAll('a[target=_blank]').forEach(a=>a.removeAttribute('target'));if(!window.evexNativeLinks){window.evexNativeLinks=true;window.addEventListener('click',function(e){var a=e.target.closest('a[href]');if(!a)return;try{var u=new URL(a.href);if(['stock-portal.example','metal-portal.example','capital-portal.example','exchange-portal.example'].some(h=>u.hostname===h||u.hostname.endsWith('.'+h))){e.preventDefault();e.stopImmediatePropagation();location.assign(u.href)}}catch(x){}},true)}})()", null);
          // Sync the native chrome with the page's theme.
          view.evaluateJavascript("document.documentElement.dataset.theme", value -> { boolean dark = "\"dark\"".equals(value); if (themeDark != dark) { themeDark = dark; applyNativeTheme(); } });
        }
      }
      // Returning false lets the WebView load http and https itself; route returns true for any
      // other scheme after handing it to another app.
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return route(request.getUrl()); }
    });
    web.setWebChromeClient(new WebChromeClient() {
      // Popup windows are caught by a throwaway WebView and their URL is opened in the main one; the
      // throwaway is destroyed once it has handed a URL on.
      @Override public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) { WebView popup = new WebView(MainActivity.this); popup.setWebViewClient(new WebViewClient() { @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) { web.loadUrl(request.getUrl().toString()); web.post(v::destroy); return true; } @Override public void onPageStarted(WebView v, String url, Bitmap icon) { if (!url.equals("about:blank")) { web.loadUrl(url); web.post(v::destroy); } v.stopLoading(); } }); WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj; transport.setWebView(popup); resultMsg.sendToTarget(); return true; }
      // A new chooser request first answers any pending one with null so that it is not left
      // waiting. If no app can pick files, the callback is answered with null at once and false is
      // returned.
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) { if (fileCallback != null) fileCallback.onReceiveValue(null); fileCallback = callback; try { startActivityForResult(params.createIntent(), PICK_FILE); return true; } catch (ActivityNotFoundException e) { fileCallback = null; callback.onReceiveValue(null); return false; } }
    });

    // The RTL layout direction puts the first tab, home, at the right-hand end of the dock.
    dock = new LinearLayout(this); dock.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); dock.setBackgroundColor(Color.WHITE); root.addView(dock, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(67)));
    // The order matters: renderDock and applyNativeTheme need every view built, and
    // requestApplyInsets asks for insets again now that the dock exists.
    renderDock(); applyNativeTheme(); root.requestApplyInsets(); web.loadUrl(HOME + pages[0]);
  }

  // Non-web schemes are handed to other apps; web URLs stay in the WebView.
  private boolean route(Uri url) { String scheme = url.getScheme(); if ("https".equals(scheme) || "http".equals(scheme)) return false; try { startActivity(new Intent(Intent.ACTION_VIEW, url)); } catch (Exception ignored) {} return true; }
  /**
   * Updates selected and redraws the dock before loading, so the highlight changes at once; the
   * fragment is appended to HOME, which already carries a query string.
   */
  private void openTab(int index) { selected = index; renderDock(); web.loadUrl(HOME + pages[index]); }

  /**
   * Rebuilds the dock from scratch on every call instead of recolouring it, so the old items are
   * cleared first.
   */
  private void renderDock() {
    dock.removeAllViews();
    for (int index = 0; index < labels.length; index++) {
      LinearLayout item = new LinearLayout(this); item.setOrientation(LinearLayout.VERTICAL); item.setGravity(Gravity.CENTER);
      // The selected item is always gold; the others use the light text colour in dark mode and
      // ink in light mode.
      int color = selected == index ? gold : (themeDark ? Color.rgb(237, 244, 255) : ink);
      ImageView icon = new ImageView(this); icon.setImageResource(icons[index]); icon.setColorFilter(color);
      TextView text = label(labels[index], 11, color); if (selected == index) text.setTypeface(persianBold);
      LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(23), dp(29)); iconParams.gravity = Gravity.CENTER_HORIZONTAL; item.addView(icon, iconParams);
      item.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(24)));
      // page copies the loop index into a final variable that the click lambda can capture.
      dock.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1)); final int page = index; item.setOnClickListener(view -> openTab(page));
    }
  }

  /**
   * Repaints every part of the native chrome from themeDark alone, building new drawables each
   * time. It never touches the page, so a caller that changes the page theme must do that itself.
   */
  private void applyNativeTheme() {
    int background = themeDark ? Color.rgb(11, 29, 48) : Color.WHITE;
    int textColor = themeDark ? Color.rgb(237, 244, 255) : ink;
    header.setBackgroundColor(background); dock.setBackgroundColor(background);
    brandWordmark.setImageResource(themeDark ? R.drawable.wordmark_dark : R.drawable.wordmark);
    loginTitle.setTextColor(textColor); loginPerson.setColorFilter(textColor);
    GradientDrawable loginShape = new GradientDrawable(); loginShape.setColor(themeDark ? Color.rgb(32, 54, 76) : Color.WHITE); loginShape.setCornerRadius(dp(9)); loginShape.setStroke(dp(1), themeDark ? Color.rgb(98, 119, 144) : Color.rgb(146, 157, 171)); loginButton.setBackground(loginShape);
    GradientDrawable shape = new GradientDrawable(); shape.setColor(themeDark ? Color.rgb(26, 50, 77) : Color.rgb(223, 206, 176)); shape.setCornerRadius(dp(18)); themeButton.setBackground(shape); themeButton.setGravity((themeDark ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL); themeIcon.setImageResource(themeDark ? R.drawable.nav_sun : R.drawable.nav_moon);
    renderDock();
  }
  /**
   * names and urls are parallel arrays, and the dialog's which index picks the URL. The URL loads
   * in the main WebView, where route leaves https untouched.
   */
  private void loginMenu() { String[] names = {"سهام نمونه", "طلای نمونه", "سرمایه\u200cگذاری", "صرافی رمزارز"}; String[] urls = {"https://app.stock-portal.example/", "https://app.metal-portal.example/", "https://www.capital-portal.example/", "https://www.exchange-portal.example/"}; new AlertDialog.Builder(this).setTitle("ورود به پلتفرم").setItems(names, (dialog, which) -> web.loadUrl(urls[which])).show(); }
  /**
   * Back walks the WebView history first and asks to quit only when no history is left.
   */
  @Override public void onBackPressed() { if (web.canGoBack()) web.goBack(); else new AlertDialog.Builder(this).setMessage("از برنامه خارج می\u200cشوید؟").setNegativeButton("انصراف", null).setPositiveButton("خروج", (d, w) -> finish()).show(); }
  /**
   * Only the chooser request is answered. parseResult turns the result code and intent into the
   * Uri array, and the callback is then cleared so it is answered only once.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) { super.onActivityResult(requestCode, resultCode, data); if (requestCode == PICK_FILE && fileCallback != null) { fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data)); fileCallback = null; } }
  /**
   * flush writes the in-memory cookies to storage while the activity is in the background.
   */
  @Override protected void onPause() { super.onPause(); if (web != null) web.onPause(); CookieManager.getInstance().flush(); }
  @Override protected void onResume() { super.onResume(); if (web != null) web.onResume(); }
  @Override protected void onDestroy() { if (web != null) web.destroy(); super.onDestroy(); }
}
