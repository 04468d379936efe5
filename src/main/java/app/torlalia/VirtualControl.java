/*
 * Base for on-screen gamepad controls. It finds the control's image view by name, tags it with a
 * key code, and places and sizes it from positions and sizes given in units that are multiplied by
 * display factors. Subclasses use attachView, then layout, then syncPosition, and override
 * onTouch. onTouch receives events only after layout has registered the control as the view's
 * touch listener.
 */
package app.torlalia;

import android.content.Context;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

public class VirtualControl implements View.OnTouchListener {
    public String padName = null;

    public int baseX = 0;
    public int baseY = 0;
    public int viewX = 0;
    public int viewY = 0;

    public ImageView imageView = null;

    public float width = 0;
    public float height = 0;

    public int pointerId = -1;

    public GamepadInputHandler eventSink = null;

    /**
     * Groups names into four kinds: 0 for PadD, 1 for the two analog pads, 2 for buttons and 3 for
     * the two triggers.
     */
    public final static Map<String, Integer> buttonTypes = new HashMap<String, Integer>() {{
        put("PadD", 0);
        put("PadL", 1);
        put("PadR", 1);
        put("BtA", 2);
        put("BtB", 2);
        put("BtX", 2);
        put("BtY", 2);
        put("BtL", 2);
        put("BtR", 2);
        put("BtSelect", 2);
        put("BtStart", 2);
        put("BtEnter", 2);
        put("BtEsc", 2);
        put("BtL3", 2);
        put("BtR3", 2);
        put("BtLTr", 3);
        put("BtRTr", 3);
    }};


    /**
     * Key code stored as each view's tag. Pads and triggers use -1 to -5, and Enter and Escape use
     * negated platform key codes (-66 and -111), so none of these overlap each other or the
     * positive gamepad button codes.
     */
    public final static Map<String, Integer> buttonKeyCodes = new HashMap<String, Integer>() {{

        put("PadD", -1);
        put("PadL", -2);
        put("PadR", -3);


        put("BtA", KeyEvent.KEYCODE_BUTTON_A);
        put("BtB", KeyEvent.KEYCODE_BUTTON_B);
        put("BtX", KeyEvent.KEYCODE_BUTTON_X);
        put("BtY", KeyEvent.KEYCODE_BUTTON_Y);
        put("BtL", KeyEvent.KEYCODE_BUTTON_L1);
        put("BtR", KeyEvent.KEYCODE_BUTTON_R1);
        put("BtSelect", KeyEvent.KEYCODE_BUTTON_SELECT);
        put("BtStart", KeyEvent.KEYCODE_BUTTON_START);
        put("BtEnter", -KeyEvent.KEYCODE_ENTER);
        put("BtEsc", -KeyEvent.KEYCODE_ESCAPE);
        put("BtL3", KeyEvent.KEYCODE_BUTTON_THUMBL);
        put("BtR3", KeyEvent.KEYCODE_BUTTON_THUMBR);


        put("BtLTr",-4);
        put("BtRTr",-5);
    }};


    /**
     * One-pointer arrays for MotionEvent.obtain, with pointer id 0 and the X, Y, Z, RZ and both
     * trigger axes starting at 0; callers change the axis values in place.
     */
    public static class PointerBuffer {
        public MotionEvent.PointerProperties[] pointerProperties;
        public MotionEvent.PointerCoords[] pointerCoords;

        public PointerBuffer(){
            pointerProperties = new MotionEvent.PointerProperties[1];
            pointerProperties[0] = new MotionEvent.PointerProperties();
            pointerProperties[0].id = 0;


            pointerCoords = new MotionEvent.PointerCoords[1];
            pointerCoords[0] = new MotionEvent.PointerCoords();
            pointerCoords[0].setAxisValue(MotionEvent.AXIS_X,0);
            pointerCoords[0].setAxisValue(MotionEvent.AXIS_Y,0);
            pointerCoords[0].setAxisValue(MotionEvent.AXIS_Z,0);
            pointerCoords[0].setAxisValue(MotionEvent.AXIS_RZ,0);
            pointerCoords[0].setAxisValue(MotionEvent.AXIS_LTRIGGER,0);
            pointerCoords[0].setAxisValue(MotionEvent.AXIS_RTRIGGER,0);
        }
    }

    /**
     * posX and posY are in units; 0xFFFF in either one marks a view whose position is left to its
     * existing layout parameters.
     */
    public VirtualControl(GamepadInputHandler eventSink, String padName, int posX, int posY) {
        this.padName = padName;
        this.baseX = posX;
        this.baseY = posY;

        this.eventSink = eventSink;
    }

    public void attachView(Context context, View rootView, int visibility) {
        Resources res = context.getResources();
        String pkgName = context.getPackageName();

        // The view id is "iv" plus padName. If padName is not a key of buttonKeyCodes, the tag is
        // null.
        imageView = rootView.findViewById(res.getIdentifier( "iv" + padName, "id", pkgName));
        imageView.setTag(buttonKeyCodes.get(padName));

        // Ends with setVisible, which subclasses override, so anything their override sets must
        // exist before they call this.
        setVisible(visibility);
    }


    public void layout(int width, int height, float displayWidth, float displayHeight) {


        // Both coordinates must be set for placement; with either one at 0xFFFF, only the size
        // changes.
        if (this.baseX != 0xFFFF && this.baseY != 0xFFFF) {

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    (int) (this.width * displayWidth),
                    (int) (this.height * displayHeight)
            );

            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            imageView.setLayoutParams(layoutParams);

            // Negative coordinates count back from the right or bottom edge: baseX -3 with
            // displayWidth 50 on a 1080-pixel width gives -150, then 930.
            viewX = (int) (baseX * displayWidth);
            if (viewX < 0)
                viewX = width + viewX;
            viewY = (int) (baseY * displayHeight);
            if (viewY < 0)
                viewY = height + viewY;


            imageView.setX(viewX);
            imageView.setY(viewY);


        } else {
            int newWidth = (int) (this.width * displayWidth);
            int newHeight = (int) (this.height * displayHeight);
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            params.width = newWidth;
            params.height = newHeight;
            imageView.setLayoutParams(params);
        }

        // Subclasses that draw with a matrix must set MATRIX after calling this, since this resets
        // the scale type.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // Touch handling starts only here, so no touches reach onTouch before the first layout.
        imageView.setOnTouchListener(this);
    }
    public void syncPosition() {

        // Reads the position the view actually has, which for 0xFFFF controls comes from its
        // layout parameters; values are truncated to whole pixels.
        viewX = (int)imageView.getX();
        viewY = (int)imageView.getY();

    }
    public void setVisible(int visibility) {

        imageView.setVisibility(visibility);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The base consumes no events; subclasses replace this.
        return false;
    }
}
