/*
 * View binding for the activity_new_camera layout, whose root view is itself the FrameLayout used
 * as fragment container. inflate builds the view and optionally attaches it, then bind wraps it,
 * so both fields refer to the same view.
 */
package br.com.brarovio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import br.com.brarovio.R;

/**
 * A view binding class for the layout 'activity_new_camera'.
 */
public final class ActivityNewCameraBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout fragmentContainer;

  private ActivityNewCameraBinding(@NonNull final FrameLayout rootView,
      @NonNull final FrameLayout fragmentContainer) {
    this.rootView = rootView;
    this.fragmentContainer = fragmentContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityNewCameraBinding inflate(@NonNull final LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNewCameraBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // Inflated unattached; attaching is done below only when asked, so a null parent is allowed
    // only with attachToParent false.
    final View root = inflater.inflate(R.layout.activity_new_camera, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNewCameraBinding bind(@NonNull final View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root is cast directly, so a layout whose root is not a FrameLayout throws
    // ClassCastException here.
    final FrameLayout fragmentContainer = (FrameLayout) rootView;
    return new ActivityNewCameraBinding((FrameLayout) rootView, fragmentContainer);
  }
}
