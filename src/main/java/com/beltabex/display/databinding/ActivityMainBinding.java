/*
 * Holds typed references to the views of the activity_main layout, among them a WebView, two
 * EditText inputs and a row of ImageButtons. inflate builds the view tree and passes its root to
 * bind. bind resolves each required child by id and, only when all are found, calls the private
 * constructor to fill the public final fields. Callers either inflate a new tree or bind a root
 * that is already inflated, and in both cases the root must be a FrameLayout. Each instance holds
 * only its own fields, which are set once and never change.
 */
package com.beltabex.display.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beltabex.display.R;

/**
 * Implements ViewBinding so that getRoot exposes the inflated tree. The constructor is private, so
 * instances come only from bind, and every field is non-null once an instance exists.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * The root given to bind. getRoot returns it, and the same object is stored again as
   * rootContainer.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView autoStartIconLogin;

  @NonNull
  public final TextView autoStartLabelLogin;

  @NonNull
  public final LinearLayout autoStartToggleLogin;

  @NonNull
  public final ImageButton btnAutoStart;

  @NonNull
  public final ImageButton btnClearCache;

  @NonNull
  public final ImageButton btnFullscreen;

  @NonNull
  public final ImageButton btnLogout;

  @NonNull
  public final ImageButton btnMute;

  @NonNull
  public final ImageButton btnReload;

  @NonNull
  public final ImageButton btnRotateCCW;

  @NonNull
  public final ImageButton btnRotateCW;

  @NonNull
  public final ImageButton btnVolumeDown;

  @NonNull
  public final ImageButton btnVolumeUp;

  @NonNull
  public final LinearLayout controlBar;

  @NonNull
  public final WebView displayWebView;

  @NonNull
  public final LinearLayout loadingOverlay;

  @NonNull
  public final TextView loadingText;

  @NonNull
  public final Button loginButton;

  @NonNull
  public final ScrollView loginContainer;

  @NonNull
  public final TextView loginError;

  @NonNull
  public final ImageView logoImage;

  @NonNull
  public final TextView offlineBanner;

  @NonNull
  public final EditText passcodeInput;

  /**
   * Not found by id: bind casts the root to FrameLayout and stores it here, so this is the same
   * object that getRoot() returns.
   */
  @NonNull
  public final FrameLayout rootContainer;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final EditText usernameInput;

  /**
   * Takes the views in the same order as the fields and only stores them. Nothing is checked here,
   * because bind has already rejected any null before calling.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView autoStartIconLogin, @NonNull TextView autoStartLabelLogin,
      @NonNull LinearLayout autoStartToggleLogin, @NonNull ImageButton btnAutoStart,
      @NonNull ImageButton btnClearCache, @NonNull ImageButton btnFullscreen,
      @NonNull ImageButton btnLogout, @NonNull ImageButton btnMute, @NonNull ImageButton btnReload,
      @NonNull ImageButton btnRotateCCW, @NonNull ImageButton btnRotateCW,
      @NonNull ImageButton btnVolumeDown, @NonNull ImageButton btnVolumeUp,
      @NonNull LinearLayout controlBar, @NonNull WebView displayWebView,
      @NonNull LinearLayout loadingOverlay, @NonNull TextView loadingText,
      @NonNull Button loginButton, @NonNull ScrollView loginContainer,
      @NonNull TextView loginError, @NonNull ImageView logoImage,
      @NonNull TextView offlineBanner, @NonNull EditText passcodeInput,
      @NonNull FrameLayout rootContainer, @NonNull TextView statusText,
      @NonNull EditText usernameInput) {
    this.rootView = rootView;
    this.autoStartIconLogin = autoStartIconLogin;
    this.autoStartLabelLogin = autoStartLabelLogin;
    this.autoStartToggleLogin = autoStartToggleLogin;
    this.btnAutoStart = btnAutoStart;
    this.btnClearCache = btnClearCache;
    this.btnFullscreen = btnFullscreen;
    this.btnLogout = btnLogout;
    this.btnMute = btnMute;
    this.btnReload = btnReload;
    this.btnRotateCCW = btnRotateCCW;
    this.btnRotateCW = btnRotateCW;
    this.btnVolumeDown = btnVolumeDown;
    this.btnVolumeUp = btnVolumeUp;
    this.controlBar = controlBar;
    this.displayWebView = displayWebView;
    this.loadingOverlay = loadingOverlay;
    this.loadingText = loadingText;
    this.loginButton = loginButton;
    this.loginContainer = loginContainer;
    this.loginError = loginError;
    this.logoImage = logoImage;
    this.offlineBanner = offlineBanner;
    this.passcodeInput = passcodeInput;
    this.rootContainer = rootContainer;
    this.statusText = statusText;
    this.usernameInput = usernameInput;
  }

  /**
   * Returns the FrameLayout root, whether or not inflate attached it to a parent.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating with no parent and no attaching. The root then gets no layout params
   * from a parent, and the caller must place it in a hierarchy itself.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is always passed to the inflater, even when attaching. A non-null parent still
    // supplies layout params, and attaching happens separately below. This way the inflated root
    // stays the layout's own FrameLayout and not the parent, which the cast in bind would reject.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Precondition: parent must be non-null when attachToParent is true, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any addView, so if a required id is missing the exception is thrown while
    // the root is already attached to the parent.
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out and is reported.
    int id;
    // Labeled block: when every lookup succeeds, the return inside it leaves the method, so
    // control falls out of the block only through a break.
    missingId: {
      id = R.id.autoStartIconLogin;
      // findChildViewById searches the root's children and their descendants, not the root itself.
      // The local's type must match the view in the layout, or the assignment fails with
      // ClassCastException.
      ImageView autoStartIconLogin = ViewBindings.findChildViewById(rootView, id);
      if (autoStartIconLogin == null) {
        break missingId;
      }

      id = R.id.autoStartLabelLogin;
      TextView autoStartLabelLogin = ViewBindings.findChildViewById(rootView, id);
      if (autoStartLabelLogin == null) {
        break missingId;
      }

      id = R.id.autoStartToggleLogin;
      LinearLayout autoStartToggleLogin = ViewBindings.findChildViewById(rootView, id);
      if (autoStartToggleLogin == null) {
        break missingId;
      }

      id = R.id.btnAutoStart;
      ImageButton btnAutoStart = ViewBindings.findChildViewById(rootView, id);
      if (btnAutoStart == null) {
        break missingId;
      }

      id = R.id.btnClearCache;
      ImageButton btnClearCache = ViewBindings.findChildViewById(rootView, id);
      if (btnClearCache == null) {
        break missingId;
      }

      id = R.id.btnFullscreen;
      ImageButton btnFullscreen = ViewBindings.findChildViewById(rootView, id);
      if (btnFullscreen == null) {
        break missingId;
      }

      id = R.id.btnLogout;
      ImageButton btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btnMute;
      ImageButton btnMute = ViewBindings.findChildViewById(rootView, id);
      if (btnMute == null) {
        break missingId;
      }

      id = R.id.btnReload;
      ImageButton btnReload = ViewBindings.findChildViewById(rootView, id);
      if (btnReload == null) {
        break missingId;
      }

      id = R.id.btnRotateCCW;
      ImageButton btnRotateCCW = ViewBindings.findChildViewById(rootView, id);
      if (btnRotateCCW == null) {
        break missingId;
      }

      id = R.id.btnRotateCW;
      ImageButton btnRotateCW = ViewBindings.findChildViewById(rootView, id);
      if (btnRotateCW == null) {
        break missingId;
      }

      id = R.id.btnVolumeDown;
      ImageButton btnVolumeDown = ViewBindings.findChildViewById(rootView, id);
      if (btnVolumeDown == null) {
        break missingId;
      }

      id = R.id.btnVolumeUp;
      ImageButton btnVolumeUp = ViewBindings.findChildViewById(rootView, id);
      if (btnVolumeUp == null) {
        break missingId;
      }

      id = R.id.controlBar;
      LinearLayout controlBar = ViewBindings.findChildViewById(rootView, id);
      if (controlBar == null) {
        break missingId;
      }

      id = R.id.displayWebView;
      WebView displayWebView = ViewBindings.findChildViewById(rootView, id);
      if (displayWebView == null) {
        break missingId;
      }

      id = R.id.loadingOverlay;
      LinearLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadingOverlay == null) {
        break missingId;
      }

      id = R.id.loadingText;
      TextView loadingText = ViewBindings.findChildViewById(rootView, id);
      if (loadingText == null) {
        break missingId;
      }

      id = R.id.loginButton;
      Button loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.loginContainer;
      ScrollView loginContainer = ViewBindings.findChildViewById(rootView, id);
      if (loginContainer == null) {
        break missingId;
      }

      id = R.id.loginError;
      TextView loginError = ViewBindings.findChildViewById(rootView, id);
      if (loginError == null) {
        break missingId;
      }

      id = R.id.logoImage;
      ImageView logoImage = ViewBindings.findChildViewById(rootView, id);
      if (logoImage == null) {
        break missingId;
      }

      id = R.id.offlineBanner;
      TextView offlineBanner = ViewBindings.findChildViewById(rootView, id);
      if (offlineBanner == null) {
        break missingId;
      }

      id = R.id.passcodeInput;
      EditText passcodeInput = ViewBindings.findChildViewById(rootView, id);
      if (passcodeInput == null) {
        break missingId;
      }

      // The cast sits between lookups. A root that is not a FrameLayout throws ClassCastException
      // here, after the earlier ids were checked and before statusText and usernameInput are
      // looked up.
      FrameLayout rootContainer = (FrameLayout) rootView;

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.usernameInput;
      EditText usernameInput = ViewBindings.findChildViewById(rootView, id);
      if (usernameInput == null) {
        break missingId;
      }

      // Reached only when all lookups succeeded. rootView and rootContainer receive the same
      // object, so the binding keeps two references to one view.
      return new ActivityMainBinding((FrameLayout) rootView, autoStartIconLogin, autoStartLabelLogin,
          autoStartToggleLogin, btnAutoStart, btnClearCache, btnFullscreen, btnLogout, btnMute,
          btnReload, btnRotateCCW, btnRotateCW, btnVolumeDown, btnVolumeUp, controlBar,
          displayWebView, loadingOverlay, loadingText, loginButton, loginContainer, loginError,
          logoImage, offlineBanner, passcodeInput, rootContainer, statusText, usernameInput);
    }
    // This is reached only through a break, so id is always the first required view that was
    // absent. getResourceName gives the full name, for example
    // "com.beltabex.display:id/statusText". If the id cannot be resolved, it throws
    // Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    // Callers see a NullPointerException rather than a resource error. Only the first missing id
    // is named, even if later required ids are also absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
