/*
 * Wraps the root view inflated from the screenshot layout and hands it back through getRoot.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;

import com.bridetec.camboy.R;

/**
 * Holds the root of activity_screenshot.
 */
public final class ScreenshotBinding {
  private final View rootView;

  private ScreenshotBinding(View rootView) {
    this.rootView = rootView;
  }

  public View getRoot() {
    return rootView;
  }

  public static ScreenshotBinding inflate(LayoutInflater inflater) {
    // No parent is given, so the caller has to attach the returned root itself.
    return new ScreenshotBinding(inflater.inflate(R.layout.activity_screenshot, null, false));
  }
}
