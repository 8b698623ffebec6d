/*
 * Binds the views of one filter_item layout: two text views, a frame and a thumbnail image, plus
 * the ConstraintLayout root itself. inflate creates the tree and passes it to bind. bind looks up
 * the four children in order and stops at the first missing one, throwing with its resource name.
 * Otherwise it returns a binding whose fields are fixed for its lifetime.
 */
package app.viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bridetec.camboy.R;


public final class FilterItemBinding {
  private final ConstraintLayout rootView;

  /**
   * Found under R.id.addTextView.
   */
  public final TextView addText;

  /**
   * Found under R.id.badgeFameLayout, whose name differs from the field's.
   */
  public final FrameLayout badgeFrame;

  public final TextView filterNameText;

  public final ImageView filterThumbnail;

  /**
   * Same object as rootView, exposed under a second name. It is never looked up by id.
   */
  public final ConstraintLayout layout;

  private FilterItemBinding(ConstraintLayout rootView, TextView addText,
      FrameLayout badgeFrame, TextView filterNameText,
      ImageView filterThumbnail, ConstraintLayout layout) {
    this.rootView = rootView;
    this.addText = addText;
    this.badgeFrame = badgeFrame;
    this.filterNameText = filterNameText;
    this.filterThumbnail = filterThumbnail;
    this.layout = layout;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static FilterItemBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching and adds to parent only when asked, so the binding's root is
    // always the item view itself. With attachToParent true, the parent must not be null.
    View root = inflater.inflate(R.layout.filter_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FilterItemBinding bind(View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.addTextView;
      TextView addText = (TextView) rootView.findViewById(id);
      if (addText == null) {
        break missingId;
      }

      id = R.id.badgeFameLayout;
      FrameLayout badgeFrame = (FrameLayout) rootView.findViewById(id);
      if (badgeFrame == null) {
        break missingId;
      }

      id = R.id.filterNameTextView;
      TextView filterNameText = (TextView) rootView.findViewById(id);
      if (filterNameText == null) {
        break missingId;
      }

      id = R.id.filterThumbnailImageView;
      ImageView filterThumbnail = (ImageView) rootView.findViewById(id);
      if (filterThumbnail == null) {
        break missingId;
      }

      // No lookup and no change to id here, so this step cannot send control to the error path. A
      // root of another type fails with ClassCastException instead.
      ConstraintLayout layout = (ConstraintLayout) rootView;

      return new FilterItemBinding((ConstraintLayout) rootView, addText, badgeFrame, filterNameText,
          filterThumbnail, layout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
