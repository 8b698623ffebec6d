/*
 * Holds the two child views of filter_gb_configuration_layout, an image and a seek bar, under a
 * ConstraintLayout root. inflate builds the tree and always delegates to bind. bind looks up
 * imageView and then seekBar, and throws naming the first id that is missing.
 */
package app.viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bridetec.camboy.R;


public final class FilterGbConfigurationBinding {
  private final ConstraintLayout rootView;

  public final ImageView imageView;

  public final SeekBar seekBar;

  private FilterGbConfigurationBinding(ConstraintLayout rootView,
      ImageView imageView, SeekBar seekBar) {
    this.rootView = rootView;
    this.imageView = imageView;
    this.seekBar = seekBar;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Only the three-argument form exists here, so callers must supply the parent and the attach
   * flag. Attaching with a null parent throws NullPointerException.
   */
  public static FilterGbConfigurationBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.filter_gb_configuration_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FilterGbConfigurationBinding bind(View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.imageView;
      ImageView imageView = (ImageView) rootView.findViewById(id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.seekBar;
      SeekBar seekBar = (SeekBar) rootView.findViewById(id);
      if (seekBar == null) {
        break missingId;
      }

      // Reached only when both lookups are non-null. The root cast fails with ClassCastException
      // if the layout root is not a ConstraintLayout.
      return new FilterGbConfigurationBinding((ConstraintLayout) rootView, imageView, seekBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
