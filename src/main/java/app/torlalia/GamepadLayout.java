/*
 * Builds the virtual gamepad's controls from a settings object and holds the state they share. The
 * constructor reads the grid size, the visible flag and, for each named pad, button or trigger, a
 * position array and a scale; each one goes through addTypedControl, which picks the control class
 * from the name's entry in VirtualControl.buttonTypes. Controls with no position get 65535,65535,
 * and if nothing is configured the names in buttonKeyCodes are all added that way. debugText
 * gathers a readable dump of what was read. rootView must be set before setVisibility is called,
 * since that method asks it for a new layout.
 */
package app.torlalia;

import android.content.Context;
import android.view.View;

import com.melbero.cgxlib.Config;
import com.melbero.cgxlib.Config.TorlaLiaTypeBool;
import com.melbero.cgxlib.Config.TorlaLiaTypeFloat;
import com.melbero.cgxlib.Config.TorlaLiaTypeIntArray;
import com.melbero.logs.LogsManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

//
// Attributes
//
public class GamepadLayout {
  public Vector<VirtualControl> controls = null;
  public int visibility = View.GONE;
  public float posX, posY, scale, size;
  public String debugText = "";

  /**
   * Both stay -1 unless the grid setting holds exactly two values.
   */
  public float rows = -1, columns = -1;
  // aspect ratio is columns / rows
  public float aspectRatio;

  public View rootView = null;
  /**
   * The same buffer is handed to every StickControl and TriggerButton built by addTypedControl;
   * StickControl writes its axes into the first pointer coordinates and sends the whole buffer in
   * each motion event.
   */
  public VirtualControl.PointerBuffer pointerState = null;

  public Context context = null;

  //
  // Constructor
  //
  public GamepadLayout(Config gamepadSettings, GamepadInputHandler eventSink) {
    controls = new Vector<VirtualControl>();
    visibility = View.GONE;
    debugText = "";
    pointerState = new VirtualControl.PointerBuffer();
    posX = -1;
    posY = -1;
    scale = 1.0f;
    size = 1.0f;

    // Read grid settings
    Integer[] gamepadGrid = gamepadSettings.GetIntArray(TorlaLiaTypeIntArray.VirtualGrid);

    int gridRows = -1;
    int gridColumns = -1;
    // Only an array of exactly two values counts as a grid; null or any other length keeps -1,-1
    // and logs it.
    if (gamepadGrid != null && gamepadGrid.length == 2) {
      gridRows = gamepadGrid[0];
      gridColumns = gamepadGrid[1];
    }
    else {
      LogsManager.LogInfo("GamepadUIData not find correct patternGamePadGrid_, use -1,-1 settings");
    }
    columns = gridColumns;
    rows = gridRows;
    // Float division, e.g. 3 rows and 4 columns gives 1.333; the -1,-1 default gives 1, and a zero
    // row count gives infinity or NaN instead of throwing.
    aspectRatio = columns / rows;

    debugText = "GamepadGrid: " + gridRows + "," + gridColumns + "\n";

    // Read visible settings
    Boolean visible = gamepadSettings.GetBool(TorlaLiaTypeBool.Visible);

    // A missing flag leaves visibility at GONE.
    if (visible != null) {
      debugText += "GamepadVisible: " + (visible ? "true" : "false") + "\n";
      visibility = (visible) ? View.VISIBLE : View.GONE;
    }

    // Read each control's position and scale
    HashMap<String, TorlaLiaTypeIntArray> keyTypeMap = new HashMap<String, TorlaLiaTypeIntArray>() {{
      put("PadD", TorlaLiaTypeIntArray.PadD);
      put("PadL", TorlaLiaTypeIntArray.PadL);
      put("PadR", TorlaLiaTypeIntArray.PadR);
      put("BtA", TorlaLiaTypeIntArray.BtA);
      put("BtB", TorlaLiaTypeIntArray.BtB);
      put("BtX", TorlaLiaTypeIntArray.BtX);
      put("BtY", TorlaLiaTypeIntArray.BtY);
      put("BtL", TorlaLiaTypeIntArray.BtL);
      put("BtR", TorlaLiaTypeIntArray.BtR);
      put("BtSelect", TorlaLiaTypeIntArray.BtSelect);
      put("BtStart", TorlaLiaTypeIntArray.BtStart);
      put("BtEnter", TorlaLiaTypeIntArray.BtEnter);
      put("BtEsc", TorlaLiaTypeIntArray.BtEsc);
      put("BtL3", TorlaLiaTypeIntArray.BtL3);
      put("BtR3", TorlaLiaTypeIntArray.BtR3);
    }};

    // map TorlaLiaTypeIntArray to TorlaLiaTypeFloat
    HashMap<TorlaLiaTypeIntArray, TorlaLiaTypeFloat> scaleTypeMap = new HashMap<TorlaLiaTypeIntArray, TorlaLiaTypeFloat>() {{
      put(TorlaLiaTypeIntArray.PadD, TorlaLiaTypeFloat.PadDScale);
      put(TorlaLiaTypeIntArray.PadL, TorlaLiaTypeFloat.PadLScale);
      put(TorlaLiaTypeIntArray.PadR, TorlaLiaTypeFloat.PadRScale);
      put(TorlaLiaTypeIntArray.BtA, TorlaLiaTypeFloat.BtAScale);
      put(TorlaLiaTypeIntArray.BtB, TorlaLiaTypeFloat.BtBScale);
      put(TorlaLiaTypeIntArray.BtX, TorlaLiaTypeFloat.BtXScale);
      put(TorlaLiaTypeIntArray.BtY, TorlaLiaTypeFloat.BtYScale);
      put(TorlaLiaTypeIntArray.BtL, TorlaLiaTypeFloat.BtLScale);
      put(TorlaLiaTypeIntArray.BtR, TorlaLiaTypeFloat.BtRScale);
      put(TorlaLiaTypeIntArray.BtSelect, TorlaLiaTypeFloat.BtSelectScale);
      put(TorlaLiaTypeIntArray.BtStart, TorlaLiaTypeFloat.BtStartScale);
      put(TorlaLiaTypeIntArray.BtEnter, TorlaLiaTypeFloat.BtEnterScale);
      put(TorlaLiaTypeIntArray.BtEsc, TorlaLiaTypeFloat.BtEscScale);
      put(TorlaLiaTypeIntArray.BtL3, TorlaLiaTypeFloat.BtL3Scale);
      put(TorlaLiaTypeIntArray.BtR3, TorlaLiaTypeFloat.BtR3Scale);
    }};


    // HashMap iteration order is unspecified, so neither the control list nor debugText follows
    // the put order above.
    for (Map.Entry<String, TorlaLiaTypeIntArray> entry : keyTypeMap.entrySet()) {
      Integer[] gamepadPos = gamepadSettings.GetIntArray(entry.getValue());
      Float gamepadScale = gamepadSettings.GetFloat(scaleTypeMap.get(entry.getValue()));

      // A missing scale setting falls back to 1.0.
      if (gamepadScale == null) {
        gamepadScale = 1.0f;  // default scale is 1.0f
      }

      // A name with no position array adds no control; an array of any length other than two adds
      // the control at the default position with its scale.
      if (gamepadPos != null) {
        // length == 2 means the control is position
        if (gamepadPos.length == 2) {
          debugText += entry.getKey() + ": " + gamepadPos[0] + ", " + gamepadPos[1] + "\n";
          int xPos = gamepadPos[0];
          int yPos = gamepadPos[1];
          addControl(eventSink, entry.getKey(), xPos, yPos, gamepadScale);
        }
        else {
          debugText += entry.getKey() + ":" + "\n";
          addScaledControl(eventSink, entry.getKey(), gamepadScale);
        }

        debugText += entry.getKey() + "-scale: " + gamepadScale + "\n";
      }
    }

    //
    // Read trigger settings, trigger type is more complicated than other controls
    //
    keyTypeMap = new HashMap<String, TorlaLiaTypeIntArray>() {{
      put("BtLTr", TorlaLiaTypeIntArray.BtLTr);
      put("BtRTr", TorlaLiaTypeIntArray.BtRTr);
    }};

    scaleTypeMap = new HashMap<TorlaLiaTypeIntArray, TorlaLiaTypeFloat>() {{
      put(TorlaLiaTypeIntArray.BtLTr, TorlaLiaTypeFloat.BtLTrScale);
      put(TorlaLiaTypeIntArray.BtRTr, TorlaLiaTypeFloat.BtRTrScale);
    }};

    // For triggers an optional third value is the type passed as z, e.g. 100,200,1 gives x 100, y
    // 200, z 1, and 100,200 gives z 0.
    for (Map.Entry<String, TorlaLiaTypeIntArray> entry : keyTypeMap.entrySet()) {
      Integer[] gamepadPos = gamepadSettings.GetIntArray(entry.getValue());
      Float gamepadScale = gamepadSettings.GetFloat(scaleTypeMap.get(entry.getValue()));

      if (gamepadScale == null) {
        gamepadScale = 1.0f;  // default scale is 1.0f
      }

      // length >= 2 means the control is position
      if (gamepadPos != null) {
        // Arrays of length 0 or 1 fall back to the default position.
        if (gamepadPos.length >= 2) {
          debugText += entry.getKey() + ": " + gamepadPos[0] + ", " + gamepadPos[1]
            + (gamepadPos.length >= 3 ? (", " + gamepadPos[2]) : "") + "\n";
          int xPos = gamepadPos[0];
          int yPos = gamepadPos[1];
          int zPos = (gamepadPos.length >= 3) ? gamepadPos[2] : 0;
          addTypedControl(eventSink, entry.getKey(), xPos, yPos, gamepadScale, zPos);
        }
        else {
          debugText += entry.getKey() + ":" + "\n";
          addScaledControl(eventSink, entry.getKey(), gamepadScale);
        }

        debugText += entry.getKey() + "-scale: " + gamepadScale + "\n";
      }
    }

    // Runs only when no setting produced a control; a zero in either grid value suppresses the
    // defaults, while the -1,-1 fallback still allows them.
    if (controls.size() == 0 && columns != 0 && rows != 0) {  // if no control got specified, add the default controls
      addDefaultControls(eventSink);
    }
  }

  //
  // addDefaultControls - add virtual controls when user not specify anyone
  // their position defaults to 65535,65535
  //
  public final void addDefaultControls(GamepadInputHandler eventSink) {
    // Each name gets position 65535,65535, scale 1.0 and type 0.
    for (String name : VirtualControl.buttonKeyCodes.keySet()) {
      addTypedControl(eventSink, name, 65535, 65535, 1.0f, 0);
    }
  }

  //
  // add scaled control, here position not specified, it defaults to 65535,65535
  //
  public final void addScaledControl(GamepadInputHandler eventSink, String name, float scale) {
    addTypedControl(eventSink, name, 65535, 65535, scale, 0);
  }

  //
  // add Control with position x,y
  //
  public final void addControl(GamepadInputHandler eventSink, String name, int x, int y, float scale) {
    addTypedControl(eventSink, name, x, y, scale, 0);
  }

  //
  // add Control with position x,y and type z
  //
  public final void addTypedControl(GamepadInputHandler eventSink, String name, int x, int y, float scale, int z) {
    VirtualControl element = null;
    // The Integer is unboxed for the switch, so a name missing from buttonTypes throws
    // NullPointerException; values outside 0 to 3 add nothing.
    switch (VirtualControl.buttonTypes.get(name)) {
      case 0: element = new DirectionalPad(eventSink, name, x, y, scale); break;
      case 1: element = new StickControl(eventSink, name, x, y, scale, pointerState); break;
      case 2: element = new ButtonControl(eventSink, name, x, y, scale); break;
      // Only the trigger takes z; the other cases ignore it.
      case 3: element = new TriggerButton(eventSink, name, x, y, scale, z, pointerState); break;
      default: break;
    }

    if (element != null) {
      controls.add(element);
    }
  }

  //
  // setVisibility - set visibility of controled view to view or gone, forward to UI
  //
  public void setVisibility(int newVisibility) {
    // The stored value is applied to every control before the relayout request.
    visibility = newVisibility;

    for (VirtualControl element : controls) {
      element.setVisible(visibility);
    }

    // Asks for a new layout pass so the changed visibility takes effect; rootView is never set in
    // this class, so it must be assigned first.
    rootView.requestLayout();
  }
}
