/*
 * Runs once after the next layout pass of root: each control in the layout syncs its position from
 * the measured views, then the listener unregisters itself so later passes skip it.
 */
package app.torlalia;

import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

//
// Syncs the control positions once after the first layout pass.
//
public class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
  public final GamepadLayout layout;
  public final RelativeLayout root;

  public LayoutListener(GamepadLayout layout, RelativeLayout root) {
    this.layout = layout;
    this.root = root;
  }

  @Override
  public void onGlobalLayout() {
    for (VirtualControl element : layout.controls) {
      element.syncPosition();
    }

    root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
  }
}
