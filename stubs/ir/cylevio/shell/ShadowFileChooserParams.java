/*
 * Stand-in for the device's WebView renderer, which Robolectric does not have: a shadow of
 * WebChromeClient.FileChooserParams with only parseResult, the member MainActivity calls. It
 * turns the picker's result into what the page receives: the picked Uri as a one-element array,
 * or null for a cancelled or empty result. robolectric.properties registers it for every run.
 */
package ir.cylevio.shell;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
  @Implementation
  protected static Uri[] parseResult(int resultCode, Intent data) {
    if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return null;
    return new Uri[] {data.getData()};
  }
}
