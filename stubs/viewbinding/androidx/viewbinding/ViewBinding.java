/*
 * Stand-in for androidx.viewbinding.ViewBinding, which no registry here serves: only the member
 * that ActivityMainBinding implements, written from that caller.
 */
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A generated binding of a layout: gives the root view that its fields were bound under. */
public interface ViewBinding {
  @NonNull
  View getRoot();
}
