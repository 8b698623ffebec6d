/*
 * Looks up the views of the about_us_layout resource once and keeps them in final fields, so
 * callers reach each child without repeated findViewById calls. Both inflate methods build the
 * view tree and hand it to bind. bind checks every required child in a fixed order and either
 * builds the binding or throws, naming the first id it could not find. getRoot returns the
 * inflated top-level view.
 */
package app.viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bridetec.camboy.R;


public final class AboutUsBinding {
  /**
   * Top-level view of the inflated layout. bind casts it to ConstraintLayout, so a layout whose
   * root is another type fails there with ClassCastException.
   */
  private final ConstraintLayout rootView;

  /**
   * Found under R.id.close_window, whose name differs from the field's.
   */
  public final ImageButton closeWindowButton;

  public final ImageView imageView;

  public final LinearLayout replaceLayout;

  public final LinearLayout splashColorCamLayout;

  public final TextView title;

  public final TextView versionNumber;

  public final TextView versionText;

  public final LinearLayout vhsCamLayout;

  /**
   * Private, so instances come only from bind, after every view has been found and is non-null.
   */
  private AboutUsBinding(ConstraintLayout rootView,
      ImageButton closeWindowButton, ImageView imageView,
      LinearLayout replaceLayout, LinearLayout splashColorCamLayout,
      TextView title, TextView versionNumber, TextView versionText,
      LinearLayout vhsCamLayout) {
    this.rootView = rootView;
    this.closeWindowButton = closeWindowButton;
    this.imageView = imageView;
    this.replaceLayout = replaceLayout;
    this.splashColorCamLayout = splashColorCamLayout;
    this.title = title;
    this.versionNumber = versionNumber;
    this.versionText = versionText;
    this.vhsCamLayout = vhsCamLayout;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's own layout_ attributes produce no layout params until
   * it is added to a container.
   */
  public static AboutUsBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static AboutUsBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflation always passes false and attaches by hand below, so the returned view is the layout
    // root rather than the parent, which is what bind needs. The parent is still passed so the
    // root's layout params are built for it. With attachToParent true, parent must be non-null or
    // addView throws NullPointerException.
    View root = inflater.inflate(R.layout.about_us_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static AboutUsBinding bind(View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // The labeled block is left with break at the first null lookup, and the return at its end
    // means the code after it runs only on failure. Only the first missing id is reported, so the
    // order of lookups decides which name appears.
    missingId: {
      id = R.id.close_window;
      // A view with this id but another class fails the cast with ClassCastException rather than
      // the missing-view error.
      ImageButton closeWindowButton = (ImageButton) rootView.findViewById(id);
      if (closeWindowButton == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = (ImageView) rootView.findViewById(id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.replaceLayout;
      LinearLayout replaceLayout = (LinearLayout) rootView.findViewById(id);
      if (replaceLayout == null) {
        break missingId;
      }

      id = R.id.splashColorCamLayout;
      LinearLayout splashColorCamLayout = (LinearLayout) rootView.findViewById(id);
      if (splashColorCamLayout == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = (TextView) rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      id = R.id.version_number;
      TextView versionNumber = (TextView) rootView.findViewById(id);
      if (versionNumber == null) {
        break missingId;
      }

      id = R.id.version_text;
      TextView versionText = (TextView) rootView.findViewById(id);
      if (versionText == null) {
        break missingId;
      }

      id = R.id.vhsCamLayout;
      LinearLayout vhsCamLayout = (LinearLayout) rootView.findViewById(id);
      if (vhsCamLayout == null) {
        break missingId;
      }

      return new AboutUsBinding((ConstraintLayout) rootView, closeWindowButton, imageView,
          replaceLayout, splashColorCamLayout, title, versionNumber, versionText, vhsCamLayout);
    }
    // id still holds the id that came back null, and getResourceName turns it into a readable name
    // such as package:id/title when the title view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
