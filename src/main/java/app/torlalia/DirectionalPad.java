/*
 * Turns touches on a square on-screen pad into up, down, left and right key presses, and draws a
 * knob image that shifts toward the pressed direction. attachView adds the knob view over the base
 * image. layout sizes both views and computes the centre, the scale and the knob travel in pixels,
 * and syncPosition moves the knob onto the base view, so both must run before touches are handled.
 * onTouch tracks one pointer and turns its position into a four-bit direction mask. It then
 * redraws the knob through the shared matrix and sends the GamepadInputHandler one key event for
 * each bit that changed.
 */
package app.torlalia;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class DirectionalPad extends VirtualControl  {

    public ImageView knobView = null;

    /**
     * Half the control's pixel width and height, set in layout; touch coordinates are divided by
     * these to get a position from -1 to 1.
     */
    public float centerX = 0;
    public float centerY = 0;
    /**
     * Half the base drawable's intrinsic size, computed with integer division, so an intrinsic
     * width of 65 gives 32.
     */
    public float halfWidth = 0;
    public float halfHeight = 0;
    public float scaleX = 0;
    public float scaleY = 0;
    /**
     * Pixels the knob is shifted while a direction is held: 15% of half the control size.
     */
    public float offsetLimitX = 0;
    public float offsetLimitY = 0;
    public Matrix matrix = null;
    /**
     * Pressed directions as bits: 1 up, 2 down, 4 left, 8 right. The two bits of one axis are
     * never set together.
     */
    public int directionBits = 0;

    public DirectionalPad(GamepadInputHandler eventSink, String padName, int posX, int posY, float size) {
        super(eventSink, padName, posX, posY);

        directionBits = 0;

        // Sizes are in units that layout multiplies by the display factors, so the pad is square,
        // twice size on each side.
        width = size  * 2;
        height = width;
        matrix = new Matrix();
    }


    @Override
    public void attachView(Context context, View rootView, int visibility) {

        // The knob must exist before super.attachView, because that call ends in setVisible, which
        // this class overrides to set knobView as well.
        knobView = new ImageView(context);

        super.attachView(context, rootView, visibility);

        Resources res = context.getResources();
        String pkgName = context.getPackageName();

        Drawable knobDrawable = res.getDrawable(
                res.getIdentifier("torlalia_pad_d_fg", "drawable", pkgName));

        knobView.setScaleType(ImageView.ScaleType.FIT_XY);
        knobView.setImageDrawable(knobDrawable);

        RelativeLayout relativeLayout = rootView.findViewById(
                res.getIdentifier("rlTorlaliaRoot", "id", pkgName));
        relativeLayout.addView(knobView);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {


        int pointerIndex = 0;
        int actionType = event.getActionMasked();
        int differentBits = 0;

        // With no tracked pointer, only a first ACTION_DOWN is used, and it only records pointer
        // 0; directions start with the next event, so this call returns false.
        if (pointerId == -1) {

            if (actionType == MotionEvent.ACTION_DOWN) {
                // for a new touch
                pointerId = event.getPointerId(0);
            }

        } else {

            int previousBits = directionBits;
            float dx = 0;
            float dy = 0;
            float x = 0;
            float y = 0;

            switch (actionType) {

                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:

                    if (pointerId != -1) {

                        if ((pointerIndex = event.findPointerIndex(pointerId)) != -1) {
                            // Position relative to the centre, divided by the half width and
                            // clamped: on a 200-pixel pad (centerX 100), x 150 gives 0.5 and x 260
                            // gives 1.
                            x = event.getX(pointerIndex) / centerX - 1;
                            x = (x > 1) ? 1 : ((x < -1) ? -1 : x);

                            y = event.getY(pointerIndex) / centerY - 1;
                            y = (y > 1) ? 1 : ((y < -1) ? -1 : y);

                            // clear both bits
                            directionBits &= ~((1 << 3) | (1 << 2));

                            // Values within 0.2 of the centre leave the axis unpressed and the
                            // knob unshifted on it.
                            if (x > 0.2f) {
                                directionBits |= (1 << 3);
                                dx = offsetLimitX;
                            } else if (x < -0.2f) {
                                directionBits |= (1 << 2);
                                dx = -offsetLimitX;
                            }

                            // clear both bits
                            directionBits &= ~((1 << 1) | 1);

                            // Screen y grows downward, so a touch below the centre sets the down
                            // bit and one above sets the up bit.
                            if (y > 0.2f) {
                                directionBits |= (1 << 1);
                                dy = offsetLimitY;
                            } else if (y < -0.2f) {
                                directionBits |= 1;
                                dy = -offsetLimitY;
                            }

                        }

                    }

                    break;

                // Another finger lifting leaves the tracked one in place; only the tracked
                // pointer's own lift falls through to the release.
                case MotionEvent.ACTION_POINTER_UP:

                    pointerIndex = event.getActionIndex();

                    if (pointerId != event.getPointerId(pointerIndex)) {
                        break;
                    }
                    // fall through.

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:

                    // Releasing clears the pointer and every direction; dx and dy stay 0, so the
                    // matrix below recentres the knob.
                    pointerId = -1;

                    directionBits = 0;
                    break;
            }

            // Rebuilt on every event after the first: the resting transform from layout plus the
            // direction offset, for example +15 pixels when right is held and offsetLimitX is 15.
            matrix.reset();
            matrix.postScale(scaleX, scaleY);
            matrix.postTranslate(centerX - halfWidth * scaleX + dx, centerY - halfHeight * scaleY + dy);
            knobView.setImageMatrix(matrix);

            // XOR flags every bit that changed since the last event, whether set or cleared.
            differentBits = directionBits ^ previousBits;

            // Each changed bit becomes one key event, down if the bit is now set and up if it was
            // cleared. A move straight from left to right sends left up, then right down, in the
            // same call.
            if ((differentBits & 1) != 0) {

                long eventTime = SystemClock.uptimeMillis();
                KeyEvent keyEvent = new KeyEvent(eventTime, eventTime, (directionBits & 1) != 0 ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP,
                        KeyEvent.KEYCODE_DPAD_UP, 0, 0,
                        255, 0, 0, InputDevice.SOURCE_GAMEPAD);

                eventSink.onGamepadKey(KeyEvent.KEYCODE_DPAD_UP, keyEvent);
            }

            if ((differentBits & (1 << 1)) != 0) {

                long eventTime = SystemClock.uptimeMillis();
                KeyEvent keyEvent = new KeyEvent(eventTime, eventTime, (directionBits & (1 << 1)) != 0 ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP,
                        KeyEvent.KEYCODE_DPAD_DOWN, 0, 0,
                        255, 0, 0, InputDevice.SOURCE_GAMEPAD);

                eventSink.onGamepadKey(KeyEvent.KEYCODE_DPAD_DOWN, keyEvent);
            }

            if ((differentBits & (1 << 2)) != 0) {

                long eventTime = SystemClock.uptimeMillis();
                KeyEvent keyEvent = new KeyEvent(eventTime, eventTime, (directionBits & (1 << 2)) != 0 ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP,
                        KeyEvent.KEYCODE_DPAD_LEFT, 0, 0,
                        255, 0, 0, InputDevice.SOURCE_GAMEPAD);

                eventSink.onGamepadKey(KeyEvent.KEYCODE_DPAD_LEFT, keyEvent);
            }

            if ((differentBits & (1 << 3)) != 0) {

                long eventTime = SystemClock.uptimeMillis();
                KeyEvent keyEvent = new KeyEvent(eventTime, eventTime, (directionBits & (1 << 3)) != 0 ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP,
                        KeyEvent.KEYCODE_DPAD_RIGHT, 0, 0,
                        255, 0, 0, InputDevice.SOURCE_GAMEPAD);

                eventSink.onGamepadKey(KeyEvent.KEYCODE_DPAD_RIGHT, keyEvent);
            }
        }
        // True only when at least one direction changed, so moves that stay in the same direction
        // are reported as not handled.
        return differentBits != 0;
    }

    @Override
    public void layout(int width, int height, float displayWidth, float displayHeight) {
        super.layout(width, height, displayWidth, displayHeight);

        // The knob switches to matrix scaling here, replacing the FIT_XY from attachView; the base
        // image keeps the FIT_XY set by super.layout.
        knobView.setScaleType(ImageView.ScaleType.MATRIX);


        // The knob view gets the pad's pixel size, so when syncPosition puts it at the pad's
        // corner it lies exactly over the pad.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                (int) (this.width * displayWidth),
                (int) (this.height * displayHeight)
        );

        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        knobView.setLayoutParams(layoutParams);

        centerX = this.width * displayWidth / 2;
        centerY = this.height * displayHeight / 2;


        // The sizes come from the base drawable, but the matrix is applied to the knob, so the
        // knob is centred only when both drawables have the same intrinsic size.
        Drawable drawable = imageView.getDrawable();
        halfWidth = drawable.getIntrinsicWidth() / 2;
        halfHeight = drawable.getIntrinsicHeight() / 2;
        scaleX = centerX / halfWidth;
        scaleY = centerY / halfHeight;

        // Travel uses the scale before the 5% shrink. A 200-pixel pad with a 64-pixel drawable has
        // halfWidth 32 and scaleX 3.125, giving 0.15 × 100 = 15 pixels.
        offsetLimitX = scaleX * 0.15000004f * halfWidth;
        offsetLimitY = 0.15000004f * scaleY * halfHeight;

        // Draws the knob at 95% of the pad. In the example, the scale becomes 2.96875 and the
        // translation below is 100 − 95 = 5 pixels, which centres the knob.
        scaleX *= 0.95f;
        scaleY *= 0.95f;

        matrix.reset();
        matrix.postScale(scaleX, scaleY);
        matrix.postTranslate(centerX - halfWidth * scaleX, centerY - halfHeight * scaleY);
        knobView.setImageMatrix(matrix);
    }

    @Override
    public void syncPosition() {
        super.syncPosition();

        // Runs after super.syncPosition has read the base view's position, so the knob follows the
        // pad.
        knobView.setX(viewX);
        knobView.setY(viewY);
    }

    @Override
    public void setVisible(int visibility) {
        // Replaces the base method without calling it, so it must set the base image itself.
        imageView.setVisibility(visibility);
        knobView.setVisibility(visibility);
    }
}
