package app.torlalia;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

//
// Control element that represents a single key button
// 
public class ButtonControl extends VirtualControl {
  public ValueAnimator pressAnimator = null;
  public float scaleX = 0, scaleY = 0, halfWidth = 0, halfHeight = 0, centerX = 0, centerY = 0;
  public Matrix matrix = null;

  //
  // Constructor
  //
  public ButtonControl(GamepadInputHandler eventSink, String padName, int x, int y, float scale) {
    super(eventSink, padName, x, y);

    // The control is one grid unit square per unit of scale.
    width = scale;
    height = scale;

    matrix = new Matrix();
  }

  //
  // layout
  //
  @Override
  public void layout(int containerWidth, int containerHeight, float resolutionWidth, float resolutionHeight) {
    super.layout(containerWidth, containerHeight, resolutionWidth, resolutionHeight);

    // Prepare the animator
    centerX = (width * resolutionWidth) / 2;
    centerY = (height * resolutionHeight) / 2;

    // The drawable must be set before layout runs. halfWidth uses integer division, e.g. 65
    // becomes 32.
    Drawable drawable = imageView.getDrawable();
    halfWidth = drawable.getIntrinsicWidth() / 2;
    halfHeight = drawable.getIntrinsicHeight() / 2;
    // Example: centerX 50 and halfWidth 32 give scaleX 1.5625, which fits the image to the
    // control.
    scaleX = centerX / halfWidth;
    scaleY = centerY / halfHeight;

    // The animator is rebuilt on every layout and is null before the first one, so touches must
    // come after layout.
    pressAnimator = ValueAnimator.ofFloat(0.0f, 0.3f);
    pressAnimator.setDuration(300);
    pressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        float ds = (Float) animation.getAnimatedValue();

        matrix.reset();
        matrix.postScale(scaleX - ds, scaleY - ds);
        // The translation keeps the image centered while it shrinks by up to 0.3 of its scale.
        matrix.postTranslate(centerX - halfWidth * (scaleX - ds), centerY - halfHeight * (scaleY - ds));
        imageView.setImageMatrix(matrix);
      }
    });
    pressAnimator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationCancel(Animator animation) {
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        super.onAnimationCancel(animation);
      }
    });
  }

  //
  // onTouch - control touch event and forward to event sink
  //
  @Override
  public boolean onTouch(View v, MotionEvent e) {
    boolean isMatch = false;
    int keyAction = -1;
    int actionType = e.getActionMasked();

    //
    // Handle the movement capture handover
    //
    if (pointerId == -1) {
      // A press on this button captures the pointer
      if (actionType == MotionEvent.ACTION_DOWN) {
        pointerId = e.getPointerId(0);
        keyAction = KeyEvent.ACTION_DOWN;
        isMatch = true;

        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        pressAnimator.start();
      }
    }
    else {
      int pid = e.getPointerId(e.getActionIndex());

      // Release only happens when the lifted pointer is the captured one, or when the gesture is
      // cancelled.
      if (pointerId == pid || actionType == MotionEvent.ACTION_CANCEL) {
        // Handle lost capture
        if (actionType == MotionEvent.ACTION_UP || actionType == MotionEvent.ACTION_POINTER_UP || actionType == MotionEvent.ACTION_CANCEL) {
          // Give up the capture and snap the button back to 0
          pointerId = -1;
          keyAction = KeyEvent.ACTION_UP;
          isMatch = true;

          pressAnimator.cancel();
          imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        }
      }
    }

    //
    // Handle the key/axis routing
    //
    if (isMatch) {
      Integer keyCode = (Integer) imageView.getTag();

      // Positive tags are routed as real key codes. Zero or negative tags are negated and passed
      // to onKey.
      if (keyCode > 0) {
        long eventTime = SystemClock.uptimeMillis();
        KeyEvent keyEvent = new KeyEvent(eventTime, eventTime, keyAction, keyCode, 0, 0, 255, 0, 0, InputDevice.SOURCE_GAMEPAD);

        // Now route the key event to KeyEvent functions
        eventSink.routeKeyEvent(keyCode, keyEvent);
      }
      else {
        // Generate a key event ourselves
        KeyEvent keyEvent = new KeyEvent(keyAction, keyCode);

        // Generate a synthetic key event
        eventSink.onKey(-keyCode, keyEvent);
      }
    }

    return isMatch;
  }
}
