package app.torlalia;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

//
// Control element that represents an analog stick
//
public class StickControl extends VirtualControl {
  public float scaleX = 0, scaleY = 0, offsetX = 0, offsetY = 0;
  public Matrix matrix = null;
  public ImageView axisView = null;

  public float originX = 0, originY = 0;
  public PointF knobOffset = null;
  public int centerX = 0;
  public int centerY = 0;
  public int radius = 0;

  public ValueAnimator releaseAnimator = null;
  public PointerBuffer pointerState = null;

  //
  // Constructor
  //
  public StickControl(GamepadInputHandler eventSink, String padName, int x, int y, float scale, PointerBuffer pointerState) {
    super(eventSink, padName, x, y);

    this.pointerState = pointerState;
    // A stick is twice the size of a button at the same scale.
    width = scale * 2.0f;
    height = scale * 2.0f;

    // Init the knob offset and the knob matrix
    knobOffset = new PointF();
    matrix = new Matrix();

    // Init the release animator
    releaseAnimator = ValueAnimator.ofFloat(1.0f, 0.1f);
    releaseAnimator.setDuration(350);
    releaseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        axisView.setScaleX((Float) animation.getAnimatedValue());
        axisView.setScaleY((Float) animation.getAnimatedValue());
      }
    });

    releaseAnimator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationCancel(Animator animation) {
        // Cancelling from any path restores the ring to full size.
        axisView.setScaleX(1.0f);
        axisView.setScaleY(1.0f);
        super.onAnimationCancel(animation);
      }
    });
  }

  //
  // attachView
  //
  @Override
  public void attachView(Context context, View parent, int visibility) {
    // The axis view is created before the base class attaches the control view
    axisView = new ImageView(context);

    super.attachView(context, parent, visibility);

    // Load the knob and ring images
    Resources resources = context.getResources();
    String packageName = context.getPackageName();
    // The last letter of the pad name picks the images, e.g. "PadL" gives torlalia_pad_l and
    // torlalia_axis_l.
    char d = padName.toLowerCase().charAt(padName.length() - 1);

    Drawable knobDrawable = resources.getDrawable(resources.getIdentifier("torlalia_pad_" + d, "drawable", packageName));
    imageView.setImageDrawable(knobDrawable);

    Drawable ringDrawable = resources.getDrawable(resources.getIdentifier("torlalia_axis_" + d, "drawable", packageName));
    axisView.setScaleType(ImageView.ScaleType.FIT_XY);
    axisView.setImageDrawable(ringDrawable);

    RelativeLayout rlTorlaliaRoot = parent.findViewById(resources.getIdentifier("rlTorlaliaRoot", "id", packageName));
    rlTorlaliaRoot.addView(axisView);
  }

  //
  // onTouch - control touch event and forward to event sink
  //
  @Override
  public boolean onTouch(View v, MotionEvent e) {
    boolean isMatch = false;

    //
    // Handle the movement capture handover
    //
    int actionType = e.getActionMasked();

    // Tracking branch. An idle stick receiving a non-DOWN event looks up pointer -1, gets index
    // -1, and ignores the event.
    if (pointerId != -1 || actionType != MotionEvent.ACTION_DOWN) {
      int index = e.findPointerIndex(pointerId);

      if (index != -1) {
        int actionIndex = e.getActionIndex();

        // Only the lifting of the captured pointer, or a cancelled gesture, releases the stick.
        // Other fingers lifting are ignored.
        if ((actionType == MotionEvent.ACTION_UP || actionType == MotionEvent.ACTION_POINTER_UP) && index == actionIndex
            || actionType == MotionEvent.ACTION_CANCEL) {
          // Capture was lost! Give up this pointer ID
          pointerId = -1;
          imageView.setScaleType(ImageView.ScaleType.FIT_XY);

          // Snap the control back to 0
          knobOffset.set(0, 0);

          // Cancel the release animator and snap back to full size
          releaseAnimator.cancel();
          axisView.setScaleX(1.0f);
          axisView.setScaleY(1.0f);

          isMatch = true;
        }
        else if (actionType == MotionEvent.ACTION_MOVE) {
          // Continue to move the knob while we have it
          moveKnob(e.getX(index), e.getY(index));

          isMatch = true;
        }
      }
    }
    else {
      // First touch on this control: capture the pointer
      pointerId = e.getPointerId(0);

      moveKnob(e.getX(0), e.getY(0));
      releaseAnimator.start();

      isMatch = true;
    }

    //
    // Handle the key/axis routing
    //
    if (isMatch) {
      // The tag must hold an Integer. Tags other than -3 and -2 change no axis but still send the
      // event.
      int direction = (Integer) imageView.getTag();

      // Tag -3 drives the Z/RZ axes, tag -2 the X/Y axes
      switch (direction) {
        case -3:
          pointerState.pointerCoords[0].setAxisValue(MotionEvent.AXIS_Z, knobOffset.x);
          pointerState.pointerCoords[0].setAxisValue(MotionEvent.AXIS_RZ, knobOffset.y);
          break;
        case -2:
          pointerState.pointerCoords[0].setAxisValue(MotionEvent.AXIS_X, knobOffset.x);
          pointerState.pointerCoords[0].setAxisValue(MotionEvent.AXIS_Y, knobOffset.y);
          break;
      }

      // Now route the motion event to MotionEvent functions
      MotionEvent motionEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, pointerState.pointerProperties, pointerState.pointerCoords, 0, 0, 0.0f, 0.0f, 255, 0, InputDevice.SOURCE_JOYSTICK, 0);
      eventSink.onMotion(motionEvent);
      // The event is recycled right after the call, so onMotion must not keep a reference to it.
      motionEvent.recycle();
    }

    return isMatch;
  }

  //
  // layout
  //
  @Override
  public void layout(int containerWidth, int containerHeight, float resolutionWidth, float resolutionHeight) {
    super.layout(containerWidth, containerHeight, resolutionWidth, resolutionHeight);

    // Example: width 2.0 and resolutionWidth 100 give centerX 100, radius 100 and offsetX 25.
    centerX = (int)(width * resolutionWidth) / 2;
    centerY = (int)(height * resolutionHeight) / 2;
    radius = Math.min(centerX, centerY);

    offsetX = (int)(centerX * 0.25f);
    offsetY = (int)(centerY * 0.25f);

    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
    scaleX = (width * resolutionWidth) / imageView.getDrawable().getIntrinsicWidth();
    scaleY = (height * resolutionHeight) / imageView.getDrawable().getIntrinsicHeight();

    // Centers the ring view, which is half a grid cell, inside the control. Example: (200 - 50) /
    // 2 = 75, so a 50-px ring spans 75..125.
    originX = (resolutionWidth * width - 0.5F * resolutionWidth) / 2;
    originY = (resolutionHeight * height - 0.5F * resolutionHeight) / 2;

    RelativeLayout.LayoutParams axisParams = new RelativeLayout.LayoutParams((int)(0.5F * resolutionWidth), (int)(0.5F * resolutionHeight));
    axisParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    axisParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    axisView.setLayoutParams(axisParams);
  }


  @Override
  public void syncPosition() {
    super.syncPosition();

    axisView.setX(viewX + originX);
    axisView.setY(viewY + originY);
  }

  //
  // moveKnob - move the knob to a certain position
  //
  public final void moveKnob(float x, float y) {
    // Touch coordinates are relative to the control's view. The knob is centered at (centerX,
    // centerY).
    float dx = x - centerX;
    float dy = y - centerY;
    float distance = (float) Math.sqrt(dx * dx + dy * dy);

    // Scales the vector back onto the ring, so each axis value stays within [-1, 1].
    if (distance > radius) {
      // Limit the movement to the bounds of the ring
      float limit = distance / radius;
      dx /= limit;
      dy /= limit;
    }

    float axisX = dx / radius;
    float axisY = dy / radius;

    knobOffset.set(axisX, axisY);

    imageView.setScaleType(ImageView.ScaleType.MATRIX);
    matrix.reset();
    // The knob is drawn at 75% of the control size and shifted by up to a quarter of the center
    // distance. Example: centerX 100 draws it over 25..175, moving up to ±25.
    matrix.postScale(scaleX * 0.75f, scaleY * 0.75f);
    matrix.postTranslate(offsetX + axisX * (centerX * 0.25f), offsetY + axisY * (centerY * 0.25f));
    imageView.setImageMatrix(matrix);
  }

  //
  // setVisible - set visibility of control view to visible
  //
  @Override
  public void setVisible(int visibility) {
    imageView.setVisibility(visibility);
    axisView.setVisibility(visibility);
  }
}
