/*
 * Collects the views of the activity_main layout into final fields under a ConstraintLayout root.
 * These include buttons and their text labels, a RecyclerView of filters, a GbView surface, layout
 * containers, a Group, a progress bar and several image views. The inflate methods build the tree
 * and pass it to bind, which finds each child by id in a fixed order. bind either constructs the
 * binding or throws, naming the first id that is absent. The fields are final and only the private
 * constructor sets them, so a binding never changes after bind returns.
 */
package app.viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;

import com.bridetec.camboy.R;
import com.bridetec.cameralib.GbView;


public final class MainActivityBinding {
  /**
   * Returned by getRoot. The same object is also exposed as rootLayout.
   */
  private final ConstraintLayout rootView;

  /**
   * Found under R.id.aboutUs.
   */
  public final TextView aboutUsText;

  public final ImageView backImageView;

  /**
   * Found under R.id.cameraSurfaceLinearLayout.
   */
  public final LinearLayout cameraSurfaceLayout;

  /**
   * Found under R.id.captueButton, whose name differs from the field's.
   */
  public final Button captureButton;

  public final TextView captureText;

  public final TextView colorSelector;

  public final ConstraintLayout constrainFilterCatalog;

  public final ImageView crossView;

  /**
   * Found under R.id.filterConfigContainer. It is a separate view from filterConfigLayout, though
   * both are LinearLayouts with similar names.
   */
  public final LinearLayout filterConfigContainer;

  public final LinearLayout filterConfigLayout;

  /**
   * bind requires this view to be present but sets no adapter or layout manager on it.
   */
  public final RecyclerView filtersRecyclerView;

  public final Button galleryButton;

  public final TextView galleryText;

  /**
   * Declared as GbView from the camera library import. bind casts the found view to that class, so
   * the layout must use it for R.id.glSurface.
   */
  public final GbView glSurface;

  public final ImageView gridGbColor;

  public final Group group;

  public final ImageView imageView2;

  /**
   * Found under R.id.loading.
   */
  public final FrameLayout loadingLayout;

  /**
   * Same object as rootView. bind assigns it from the root without any lookup.
   */
  public final ConstraintLayout rootLayout;

  /**
   * Found under R.id.matrix_title.
   */
  public final ImageView matrixTitle;

  public final ImageView moreImage;

  public final ProgressBar progressBarCircular;

  public final LinearLayout recordingLayout;

  public final TextView recordingText;

  public final Button removeMark;

  public final ImageView resetImageView;

  public final Button selectCameraButton;

  public final TextView selectCameraText;

  public final Button selectFilter;

  public final ImageView topLines;

  public final TextView videoTip;

  /**
   * Found under R.id.actionButtons. It is checked after videoTip, so it is reported missing only
   * if every earlier view is present.
   */
  public final LinearLayout actionButtons;

  public final LinearLayout actionButtonLabels;

  /**
   * Arguments are taken by position, and many neighbouring ones share a type. A swapped pair of
   * TextViews or ImageViews therefore still compiles, so the call in bind must keep the same order
   * as this list.
   */
  private MainActivityBinding(ConstraintLayout rootView, TextView aboutUsText,
      ImageView backImageView, LinearLayout cameraSurfaceLayout,
      Button captureButton, TextView captureText, TextView colorSelector,
      ConstraintLayout constrainFilterCatalog, ImageView crossView,
      LinearLayout filterConfigContainer, LinearLayout filterConfigLayout,
      RecyclerView filtersRecyclerView, Button galleryButton,
      TextView galleryText, GbView glSurface, ImageView gridGbColor,
      Group group, ImageView imageView2, FrameLayout loadingLayout,
      ConstraintLayout rootLayout, ImageView matrixTitle,
      ImageView moreImage, ProgressBar progressBarCircular,
      LinearLayout recordingLayout, TextView recordingText,
      Button removeMark, ImageView resetImageView,
      Button selectCameraButton, TextView selectCameraText,
      Button selectFilter, ImageView topLines, TextView videoTip,
      LinearLayout actionButtons, LinearLayout actionButtonLabels) {
    this.rootView = rootView;
    this.aboutUsText = aboutUsText;
    this.backImageView = backImageView;
    this.cameraSurfaceLayout = cameraSurfaceLayout;
    this.captureButton = captureButton;
    this.captureText = captureText;
    this.colorSelector = colorSelector;
    this.constrainFilterCatalog = constrainFilterCatalog;
    this.crossView = crossView;
    this.filterConfigContainer = filterConfigContainer;
    this.filterConfigLayout = filterConfigLayout;
    this.filtersRecyclerView = filtersRecyclerView;
    this.galleryButton = galleryButton;
    this.galleryText = galleryText;
    this.glSurface = glSurface;
    this.gridGbColor = gridGbColor;
    this.group = group;
    this.imageView2 = imageView2;
    this.loadingLayout = loadingLayout;
    this.rootLayout = rootLayout;
    this.matrixTitle = matrixTitle;
    this.moreImage = moreImage;
    this.progressBarCircular = progressBarCircular;
    this.recordingLayout = recordingLayout;
    this.recordingText = recordingText;
    this.removeMark = removeMark;
    this.resetImageView = resetImageView;
    this.selectCameraButton = selectCameraButton;
    this.selectCameraText = selectCameraText;
    this.selectFilter = selectFilter;
    this.topLines = topLines;
    this.videoTip = videoTip;
    this.actionButtons = actionButtons;
    this.actionButtonLabels = actionButtonLabels;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the root's own layout_ attributes produce no
   * layout params until it is added somewhere.
   */
  public static MainActivityBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static MainActivityBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false so the call returns the layout root itself. parent
    // only supplies layout params, and the manual addView attaches the root when requested, which
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static MainActivityBinding bind(View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // Every lookup sets id before calling findViewById, so when a result is null the break leaves
    // id holding that exact id. The return at the end of the block means the code after it runs
    // only on failure.
    missingId: {
      id = R.id.aboutUs;
      // Each cast here throws ClassCastException if the layout has a view with this id but of
      // another class.
      TextView aboutUsText = (TextView) rootView.findViewById(id);
      if (aboutUsText == null) {
        break missingId;
      }

      id = R.id.backImageView;
      ImageView backImageView = (ImageView) rootView.findViewById(id);
      if (backImageView == null) {
        break missingId;
      }

      id = R.id.cameraSurfaceLinearLayout;
      LinearLayout cameraSurfaceLayout = (LinearLayout) rootView.findViewById(id);
      if (cameraSurfaceLayout == null) {
        break missingId;
      }

      id = R.id.captueButton;
      Button captureButton = (Button) rootView.findViewById(id);
      if (captureButton == null) {
        break missingId;
      }

      id = R.id.capture_text;
      TextView captureText = (TextView) rootView.findViewById(id);
      if (captureText == null) {
        break missingId;
      }

      id = R.id.colorSelector;
      TextView colorSelector = (TextView) rootView.findViewById(id);
      if (colorSelector == null) {
        break missingId;
      }

      id = R.id.constrainFilterCatalog;
      ConstraintLayout constrainFilterCatalog = (ConstraintLayout) rootView.findViewById(id);
      if (constrainFilterCatalog == null) {
        break missingId;
      }

      id = R.id.crossView;
      ImageView crossView = (ImageView) rootView.findViewById(id);
      if (crossView == null) {
        break missingId;
      }

      id = R.id.filterConfigContainer;
      LinearLayout filterConfigContainer = (LinearLayout) rootView.findViewById(id);
      if (filterConfigContainer == null) {
        break missingId;
      }

      id = R.id.filterConfigLayout;
      LinearLayout filterConfigLayout = (LinearLayout) rootView.findViewById(id);
      if (filterConfigLayout == null) {
        break missingId;
      }

      id = R.id.filtersRecyclerView;
      RecyclerView filtersRecyclerView = (RecyclerView) rootView.findViewById(id);
      if (filtersRecyclerView == null) {
        break missingId;
      }

      id = R.id.galleryButton;
      Button galleryButton = (Button) rootView.findViewById(id);
      if (galleryButton == null) {
        break missingId;
      }

      id = R.id.galleryText;
      TextView galleryText = (TextView) rootView.findViewById(id);
      if (galleryText == null) {
        break missingId;
      }

      id = R.id.glSurface;
      // A view under R.id.glSurface that is not a GbView throws ClassCastException here, not the
      // missing-view error.
      GbView glSurface = (GbView) rootView.findViewById(id);
      if (glSurface == null) {
        break missingId;
      }

      id = R.id.gridGbColor;
      ImageView gridGbColor = (ImageView) rootView.findViewById(id);
      if (gridGbColor == null) {
        break missingId;
      }

      id = R.id.group;
      // Group is the ConstraintLayout helper class. It is found by id like any other child and is
      // required in the same way.
      Group group = (Group) rootView.findViewById(id);
      if (group == null) {
        break missingId;
      }

      id = R.id.imageView2;
      ImageView imageView2 = (ImageView) rootView.findViewById(id);
      if (imageView2 == null) {
        break missingId;
      }

      id = R.id.loading;
      FrameLayout loadingLayout = (FrameLayout) rootView.findViewById(id);
      if (loadingLayout == null) {
        break missingId;
      }

      // The root is cast here, between two lookups, without touching id. A non-ConstraintLayout
      // root throws ClassCastException, and a view missing later still reports its own id.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      id = R.id.matrix_title;
      ImageView matrixTitle = (ImageView) rootView.findViewById(id);
      if (matrixTitle == null) {
        break missingId;
      }

      id = R.id.moreImage;
      ImageView moreImage = (ImageView) rootView.findViewById(id);
      if (moreImage == null) {
        break missingId;
      }

      id = R.id.progressBarCircular;
      ProgressBar progressBarCircular = (ProgressBar) rootView.findViewById(id);
      if (progressBarCircular == null) {
        break missingId;
      }

      id = R.id.recordingLayout;
      LinearLayout recordingLayout = (LinearLayout) rootView.findViewById(id);
      if (recordingLayout == null) {
        break missingId;
      }

      id = R.id.recordingText;
      TextView recordingText = (TextView) rootView.findViewById(id);
      if (recordingText == null) {
        break missingId;
      }

      id = R.id.removeMark;
      Button removeMark = (Button) rootView.findViewById(id);
      if (removeMark == null) {
        break missingId;
      }

      id = R.id.resetImageView;
      ImageView resetImageView = (ImageView) rootView.findViewById(id);
      if (resetImageView == null) {
        break missingId;
      }

      id = R.id.selectCameraButton;
      Button selectCameraButton = (Button) rootView.findViewById(id);
      if (selectCameraButton == null) {
        break missingId;
      }

      id = R.id.selectCameraText;
      TextView selectCameraText = (TextView) rootView.findViewById(id);
      if (selectCameraText == null) {
        break missingId;
      }

      id = R.id.selectFilter;
      Button selectFilter = (Button) rootView.findViewById(id);
      if (selectFilter == null) {
        break missingId;
      }

      id = R.id.topLines;
      ImageView topLines = (ImageView) rootView.findViewById(id);
      if (topLines == null) {
        break missingId;
      }

      id = R.id.videoTip;
      TextView videoTip = (TextView) rootView.findViewById(id);
      if (videoTip == null) {
        break missingId;
      }

      id = R.id.actionButtons;
      LinearLayout actionButtons = (LinearLayout) rootView.findViewById(id);
      if (actionButtons == null) {
        break missingId;
      }

      // Last required child. If it is present, every lookup has succeeded and the binding is built
      // below.
      id = R.id.actionButtonLabels;
      LinearLayout actionButtonLabels = (LinearLayout) rootView.findViewById(id);
      if (actionButtonLabels == null) {
        break missingId;
      }

      // rootView is cast again for the first argument, and rootLayout holds the same object, so
      // both fields refer to one view.
      return new MainActivityBinding((ConstraintLayout) rootView, aboutUsText, backImageView,
          cameraSurfaceLayout, captureButton, captureText, colorSelector, constrainFilterCatalog,
          crossView, filterConfigContainer, filterConfigLayout, filtersRecyclerView, galleryButton,
          galleryText, glSurface, gridGbColor, group, imageView2, loadingLayout, rootLayout,
          matrixTitle, moreImage, progressBarCircular, recordingLayout, recordingText, removeMark,
          resetImageView, selectCameraButton, selectCameraText, selectFilter, topLines, videoTip,
          actionButtons, actionButtonLabels);
    }
    // Reached only after a break. getResourceName turns the recorded id into a full name, so a
    // layout lacking R.id.videoTip fails with a message ending in id/videoTip.
    // Resources.getResourceName throws Resources.NotFoundException if the id itself is unknown to
    // the resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
