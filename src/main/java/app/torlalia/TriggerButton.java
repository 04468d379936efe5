/*
 * Turns a touch on a trigger control into an analog value from 0 to 1, shown by stretching the
 * base image and growing a knob image. The constructor fixes the orientation side. layout computes
 * the drawable scale and the knob's offset within the control, and syncPosition adds the view
 * position to that offset. onTouch tracks one pointer and setPressure maps its x position to
 * triggerValue. Each handled event writes that value into the PointerBuffer's left or right
 * trigger axis, chosen by the view tag, and passes a one-pointer joystick MotionEvent to the
 * GamepadInputHandler.
 */
package app.torlalia;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class TriggerButton extends VirtualControl  {

    public ImageView knobView;

    public int posX = 0;
    public int posY = 0;

    public int pixelWidth = 0;

    public float scaleX = 0;
    public float scaleY = 0;

    public int side = 0;
    public float triggerValue = 0;

    public PointerBuffer pointerBuffer = null;

    public Matrix matrix = null;

    public TriggerButton(GamepadInputHandler eventSink, String padName, int posX, int posY, float size, int side, PointerBuffer pointerBuffer) {
        super(eventSink, padName, posX, posY);

        this.pointerBuffer = pointerBuffer;
        matrix = new Matrix();

        // The third character of padName, 'l' for BtLTr, marks the left trigger, whose side is
        // turned by two quarter turns: -1 and 1 swap, and 0 and 2 swap. padName must have at least
        // three characters.
        if (padName.toLowerCase().charAt(2) == 'l') {
            switch (side) {
                case -1:
                    side = 1;
                    break;

                case 0:
                    side = 2;
                    break;

                case 1:
                    side = -1;
                    break;

                case 2:
                    side = 0;
                    break;
            }
        }

        // Side -1 moves the control one unit down, that is displayHeight pixels in
        // VirtualControl.layout, unless baseY is the 0xFFFF value that makes layout only resize
        // the view.
        if (side == -1 && this.baseY != 0xFFFF) {
            this.baseY++;
        }

        this.side = side;

        // Two units wide and one high, before the rotation that layout applies.
        width = size * 2.0f;
        height = size * 1.0f;

    }


    @Override
    public void attachView(Context context, View rootView, int visibility) {
        // Created before super.attachView, because that call ends in this class's setVisible,
        // which also sets knobView.
        knobView = new ImageView(context);

        super.attachView(context, rootView, visibility);

        Resources res = context.getResources();
        String pkgName = context.getPackageName();

        // The drawable name is built from the same third character, so BtLTr and BtRTr load
        // separate knob images.
        Drawable knobDrawable = res.getDrawable(
                res.getIdentifier("torlalia_trigger_" + padName.toLowerCase().charAt(2) + "t_fg",
                        "drawable", pkgName));

        knobView.setScaleType(ImageView.ScaleType.FIT_XY);
        knobView.setImageDrawable(knobDrawable);

        RelativeLayout relativeLayout = rootView.findViewById(
                res.getIdentifier("rlTorlaliaRoot", "id", pkgName));
        relativeLayout.addView(knobView);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        boolean eventHandled = false;
        int pointerIndex = 0;
        int actionType = event.getActionMasked();

        // The first ACTION_DOWN on an idle trigger tracks pointer 0 and sets the value from its x
        // at once.
        if (pointerId == -1 && actionType == MotionEvent.ACTION_DOWN) {

            pointerId = event.getPointerId(0);
            setPressure(event.getX(0));
            eventHandled = true;

        } else {

            // Other events count only while the tracked pointer is in the event; otherwise nothing
            // is sent and false is returned.
            if ((pointerIndex = event.findPointerIndex(pointerId)) != -1) {

                int actionIndex = event.getActionIndex();

                switch (actionType) {

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_CANCEL:

                        // Only the lifting of the tracked pointer, or a cancelled gesture, releases
                        // the trigger.
                        if (pointerIndex != actionIndex && actionType != MotionEvent.ACTION_CANCEL)
                            break;

                        // Release resets the value to 0, the knob to scale 1 and the base image to
                        // the 80% width it has at rest.
                        pointerId = -1;
                        triggerValue = 0;
                        knobView.setScaleX(1);
                        knobView.setScaleY(1);
                        matrix.reset();
                        matrix.postScale(scaleX * 0.8f, scaleY);
                        imageView.setImageMatrix(matrix);

                        eventHandled = true;
                        break;

                    case MotionEvent.ACTION_MOVE:

                        setPressure(event.getX(pointerIndex));
                        eventHandled = true;
                        break;
                }
            }
        }

        if (eventHandled) {
            // The tag holds the key code set by VirtualControl.attachView: -4 (BtLTr) writes the
            // left trigger axis and -5 (BtRTr) the right. Any other code writes nothing but still
            // sends the event.
            int keyCode = (int) imageView.getTag();

            switch (keyCode) {

                case -4:
                    pointerBuffer.pointerCoords[0].setAxisValue(MotionEvent.AXIS_LTRIGGER, triggerValue);
                    break;


                case -5:
                    pointerBuffer.pointerCoords[0].setAxisValue(MotionEvent.AXIS_RTRIGGER, triggerValue);
                    break;
            }

            // The buffer keeps its axis values between calls, so the event carries the other axes
            // as they were last set. The event is recycled right after onMotion, so the sink must
            // not keep it.
            MotionEvent phonyEvent = MotionEvent.obtain(0,0, MotionEvent.ACTION_MOVE, 1, pointerBuffer.pointerProperties,pointerBuffer.pointerCoords,0,0,0,0,255,0, InputDevice.SOURCE_JOYSTICK,0);
            eventSink.onMotion(phonyEvent);
            phonyEvent.recycle();
        }

        return eventHandled;
    }

    @Override
    public void layout(int width, int height, float displayWidth, float displayHeight) {
        super.layout(width, height, displayWidth, displayHeight);

        Drawable drawable = imageView.getDrawable();
        // Scales that stretch the drawable to the full pixel width and height; the intrinsic size
        // is halved with integer division.
        scaleX = this.width * displayWidth / 2 / (drawable.getIntrinsicWidth() / 2);
        scaleY = this.height * displayHeight / 2 / (drawable.getIntrinsicHeight() / 2);


        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        matrix.reset();
        // There is no translation, so the base image is drawn from its left edge at 80% width, and
        // setPressure widens it up to 100%.
        matrix.postScale(scaleX * 0.8f, scaleY);
        imageView.setImageMatrix(matrix);


        // The knob box is 0.4 of a unit in each direction; its halves, taken below, set the knob
        // offset.
        int maxWidth = (int) (displayWidth * 0.4f);
        int maxHeight = (int) (0.4f * displayHeight);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                maxWidth,
                maxHeight
        );

        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        knobView.setLayoutParams(layoutParams);

        maxWidth /= 2;
        maxHeight /= 2;

        posX = maxWidth;
        posY = maxHeight;
        pixelWidth = (int) (this.width * displayWidth);

        // The knob offset depends on side. With both display factors 100 and size 1, the halves
        // are 20 and the control is 200 × 100 pixels, so side 0 puts the knob at (30, 30) and side
        // 2 at (130, 30).
        if (side % 2 == 0) {
            posY = (int) (this.height * displayHeight / 2 - maxHeight);
            if (side == 0) {
                posX = (int) (maxWidth * 1.5f);
            } else {
                posX = (int) (this.width * displayWidth - maxWidth * 3.5f);
            }
            knobView.setX(posX);
            knobView.setY(posY);
        } else {
            // Odd sides only compute the offset here; the knob is placed by syncPosition.
            posX = (int) (this.height * displayWidth / 2 - maxHeight);
            if (side > 0) {
                posY = (int) (maxHeight * 1.5f);
            } else {
                posY = (int) (displayHeight - maxHeight * 3.5f);
            }
        }

        // Side 2 rotates about the default pivot; the other sides use a pivot half a unit from the
        // view's corner. The rotation is 90 degrees times side and applies only to the base image.
        if (side != 2) {
            imageView.setPivotX(displayWidth * 0.5f);
            imageView.setPivotY(displayHeight * 0.5f);
        }
        imageView.setRotation(90 * side);
    }

    @Override
    public void setVisible(int visibility) {
        imageView.setVisibility(visibility);
        knobView.setVisibility(visibility);
    }


    @Override
    public void syncPosition() {
        super.syncPosition();
        // Adds the view position to the offset in place, so layout must recompute posX and posY
        // before each call, or the position is added twice.
        posX += viewX;
        posY += viewY;
        knobView.setX(posX);
        knobView.setY(posY);
    }

    public void setPressure(float pressure) {

        // Turns the touch x in pixels into a fraction of the control width, clamped to 0..1.
        // Example: pixelWidth 200 and x 50 give 0.25, a base width factor of 0.85 and a knob scale of
        // 0.825.
        pressure /= pixelWidth;
        pressure = (pressure > 1) ? 1 : ((pressure < 0) ? 0 : pressure);
        // The clamped value is what onTouch writes to the trigger axis.
        triggerValue = pressure;
        matrix.reset();
        // The base image width runs from 80% of scaleX at 0 to 100% at 1; the knob below grows
        // from 0.55 to 1.65.
        matrix.postScale((pressure * 0.19999999f + 0.8f) * scaleX, scaleY);
        imageView.setImageMatrix(matrix);


        knobView.setScaleX(0.55f + Math.abs(triggerValue * 1.1f));
        knobView.setScaleY(0.55f + Math.abs(triggerValue * 1.1f));
    }
}
