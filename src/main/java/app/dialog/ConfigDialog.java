/*
 * Shows an in-stream settings dialog for a CGXSession and sends the user's choices back as a
 * broadcast when it closes. createConfigMenu picks a device-specific or generic custom menu class
 * by reflection, and falls back to this dialog. setSession must run before showDialog, because it
 * stores the session and samples the camera and microphone state. onCreateDialog then uses that
 * state to build the checkboxes, volume bar, manual image and info text. Clicks and gamepad keys
 * resume, quit or discard, and onDismiss packs the visible controls into an UPDATE_CONFIG intent
 * unless the dialog was discarded.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioRecord;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.audio.stream.MicStreamer;
import app.stream.StreamController;
import app.torlalia.ControllerMap;
import app.torlalia.InputDeviceManager;

import com.melbero.cgxlib.CGXSession;
import com.melbero.cgxlib.Config;
import com.melbero.cgxlib.R;
import com.melbero.cgxlib.Version;
import com.melbero.logs.LogsManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Default ConfigMenu; it listens both for clicks on its own buttons and checkboxes and for key
 * events on its dialog.
 */
public class ConfigDialog extends DialogFragment implements ConfigMenu
                                                          , View.OnClickListener
                                                          , DialogInterface.OnKeyListener
{
    /**
     * Set by setSession and read by every other method; onDismiss clears it after broadcasting,
     * but not when the dialog was discarded.
     */
    public CGXSession session = null;

    // Interface de configuration
    public boolean    exitRequested = false;
    /**
     * Set by gamepad B; it makes onDismiss return before building or sending any broadcast.
     */
    public boolean    discarded = false;
    public CheckBox   cameraBox = null;
    public SeekBar    volumeBar = null;
    public CheckBox   micBox = null;
    public CheckBox   padBox = null;
    public Button     resumeButton = null;
    public Button     quitButton = null;
    /**
     * Sampled in setSession and used only as the initial checked state of the camera and mic
     * boxes.
     */
    public boolean cameraOn = false;
    public boolean   micOn = false;

    // Manuel des touches
    public ImageView manualView = null;
    /**
     * Assigned only while the manual bitmap is still loading, so onDismiss can stop the poll.
     */
    public Timer     manualTimer = null;

    public ConfigDialog()
    {
        super();
    }

    /**
     * Tries a device-specific class, then a generic custom class, each needing a public
     * no-argument constructor. Any reflection failure moves on to the next step, and the last
     * resort is a plain ConfigDialog.
     */
    static public ConfigMenu createConfigMenu(CGXSession.DeviceType type)
    {
        Class<?> declaredClass = null;
        try {
            switch(type)
            {
                case PHONE:
                    declaredClass = Class.forName("com.melbero.cgxlib.DialogConfigCustomPhone");
                    LogsManager.LogDebug("Building custom phone Config Menu");
                    break;
                case TV:
                    declaredClass = Class.forName("com.melbero.cgxlib.DialogConfigCustomTV");
                    LogsManager.LogDebug("Building custom tv Config Menu");
                    break;
            }

            Constructor<?> declaredConstructor = declaredClass.getConstructor();
            Object object = declaredConstructor.newInstance();

            return (ConfigMenu)object;
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | java.lang.InstantiationException | InvocationTargetException ignored) {
            // Si ça n'a pas marché, on passe au niveau inférieur.
        }

        try {
            declaredClass = Class.forName("com.melbero.cgxlib.DialogConfigCustom");
            Constructor<?> declaredConstructor = declaredClass.getConstructor();
            LogsManager.LogDebug("Building custom Config Menu");
            Object object = declaredConstructor.newInstance();
            return (ConfigMenu)object;
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | java.lang.InstantiationException | InvocationTargetException ignored) {
            // Si ça n'a pas marché, on passe au niveau inférieur.
        }

        LogsManager.LogDebug("Building default Config Menu");
        return new ConfigDialog();
    }

    /**
     * Checkbox clicks also arrive here but change nothing, because their state is read only in
     * onDismiss. Quit sets exitRequested before dismissing so that onDismiss reports it.
     */
    @Override
    public void onClick(View v)
    {
        if (v == this.resumeButton)
        {
            this.dismiss();
        }
        else if (v == this.quitButton)
        {
            exitRequested = true;
            this.dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        View view = getActivity().getLayoutInflater().inflate(R.layout.cgxlib_dialog_config, null);

        builder.setView(view);

        manualView = (ImageView)view.findViewById(R.id.ivPadManual);
        // The image view is touched only when the session reports a manual.
        boolean haveManual = session.HaveGamepadManual();
        if (haveManual) {
            // Quel que soit la situation, on rend la view visible.
            manualView.setVisibility(View.VISIBLE);
            // On a le bitmap prêt ?
            Bitmap bitmap = session.GamepadManual();
            if (bitmap != null) {
                manualView.setImageBitmap(bitmap);
            } else {
                // The manual is still loading, so it is polled once a second, starting
                // immediately, until it appears. The task keeps its own session and timer, as
                // onDismiss clears the fields.
                final CGXSession manualSession = session;
                final Timer timer = new Timer();
                manualTimer = timer;
                // A delay of 0 and a period of 1000 ms give a first check right away, then one
                // each second, on the timer's background thread.
                manualTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        final Bitmap manual = manualSession.GamepadManual();
                        if (manual != null) {
                            // Cette partie du code sera appelé une seule fois.
                            // Comme elle touche à l'UI, il faut la faire de manière synchrone.
                            manualView.post(new Runnable() {
                                @Override
                                public void run() {
                                    manualView.setImageBitmap(manual);
                                }
                            });
                            // Cancelling from inside the task stops later runs, so the bitmap is
                            // posted only once.
                            timer.cancel();
                        }
                    }
                }, 0L, 1000L);
            }
        }

        cameraBox = (CheckBox)view.findViewById(R.id.cbCam);
        //invisible si pas de camera
        cameraBox.setVisibility(session.config_.getExtra(Config.BaseTypeExtra.Camera) == null ? View.GONE : View.VISIBLE);
        cameraBox.setChecked(cameraOn);
        cameraBox.setOnClickListener(this);

        micBox = (CheckBox)view.findViewById(R.id.cbMic);
        // The same micro extra decides the visibility of both the mic checkbox and the volume bar.
        Config micConfig = session.config_.getExtra(Config.BaseTypeExtra.Micro);
        micBox.setVisibility(micConfig == null ? View.GONE : View.VISIBLE);
        micBox.setChecked(micOn);
        micBox.setOnClickListener(this);

        volumeBar = (SeekBar)view.findViewById(R.id.sbMicVolume);
        volumeBar.setVisibility(micConfig == null ? View.GONE : View.VISIBLE);
        if (micConfig != null)
        {
            // Progress runs from 0 to steps: 0 means a gain below min, and step k means min + (k -
            // 1) * delta, so progress equal to steps maps to max.
            int steps = micConfig.GetInt(Config.MicroTypeInt.VolumeScale);
            float maxVolume = micConfig.GetFloat(Config.MicroTypeFloat.VolumeMax);
            float minVolume = micConfig.GetFloat(Config.MicroTypeFloat.VolumeMin);
            volumeBar.setMax(steps);

            // On convertit le gain [min, max] en steps
            float delta = ((maxVolume - minVolume) / (steps - 1));

            // Stays 0 when no recorder runs, which gives progress 0 whenever min is above 0.
            float currentGain = 0;
            if ((session.audioThread_ != null) && (session.audioThread_.recorder != null))
            {
                currentGain = session.audioThread_.recorder.gain;
            }

            if (currentGain >= minVolume)
            {
                float newGain = (currentGain - minVolume);
                // The division truncates: a gain of 1.0 gives ratio 5 and progress 6, while 0.99
                // gives 4.95, ratio 4 and progress 5.
                int ratio = (int) (newGain / delta);
                volumeBar.setProgress(ratio + 1);
            }
            else
            {
                volumeBar.setProgress(0);
            }
        }

        padBox = (CheckBox)view.findViewById(R.id.cbPad);
        padBox.setOnClickListener(this);

        // Unchecked when the session has no gamepad handler.
        padBox.setChecked(session.gamepadHandler == null ? false : session.gamepadHandler.isTorlaLiaReady());
        // Unlike the camera and mic boxes, padBox is reported in onDismiss even when hidden.
        padBox.setVisibility(session.isTorlaLiaEnabled() ? View.VISIBLE : View.GONE);
        resumeButton = (Button)view.findViewById(R.id.btResume);
        resumeButton.setFocusable(true);
        resumeButton.setFocusableInTouchMode(true);
        // Starting with focus on Resume gives gamepad A a target right away.
        resumeButton.requestFocus();
        resumeButton.setOnClickListener(this);
        quitButton = (Button)view.findViewById(R.id.btQuit);
        quitButton.setOnClickListener(this);

        // Gestion des informations de debug
        TextView infos = (TextView)view.findViewById(R.id.tvInfos);
        Config config = session.config_;
        // The base text is the version followed by TV or Phone.
        String text = Version.Get() + ' ' + (session.deviceType_ == CGXSession.DeviceType.TV ? "TV" : "Phone");

        // A missing setting counts as false.
        Boolean binfos = config.GetBool(Config.BaseTypeBool.ExtendInfoInConfig);
        if (binfos == null) {
            binfos = Boolean.FALSE;
        }
        // Either the build flag or the session config setting turns on the extra line.
        if (DialogFlags.showExtendedInfo.booleanValue() || binfos.booleanValue()) {

            StringBuilder s = new StringBuilder("Video: ");

            s.append(config.GetString(Config.BaseTypeString.VideoDecoder).toUpperCase());
            s.append(" @");
            s.append(config.GetInt(Config.BaseTypeInt.ServerCaptureRate));
            s.append(" on ");
            // VideoUseTCP and AudioUseUDP have opposite senses, hence the swapped label order.
            s.append(config.GetBool(Config.BaseTypeBool.VideoUseTCP) ? "TCP" : "UDP");
            s.append(" Audio: ");
            s.append(config.GetBool(Config.BaseTypeBool.AudioUseUDP) ? "UDP" : "TCP");

            // The extra info goes first, with the version line below it.
            s.append("\n");
            s.append(text);
            text = s.toString();
        }
        infos.setText(text);

        AlertDialog dialog = builder.create();
        // Requested on the built dialog before it is shown.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Routes every key on the dialog to onKey.
        dialog.setOnKeyListener(this);
        // Clears the window background so only the inflated layout is visible.
        dialog.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);

        // On stoppe l'attente du manuel
        if (manualTimer != null) {
            manualTimer.cancel();
            manualTimer = null;
        }
        // A discard sends nothing and leaves session set.
        if (discarded) {
            return;
        }
        Bundle b = new Bundle();

        // Hidden controls add no key, so a missing key differs from false.
        if (cameraBox.getVisibility() == View.VISIBLE) {
            b.putBoolean("CameraStream", cameraBox.isChecked());
        }

        if (micBox.getVisibility() == View.VISIBLE) {
            b.putBoolean("MicroStream", micBox.isChecked());
            // On notifie le micro via la session
            // Il faut convertir les steps en gain
            int progress = volumeBar.getProgress();
            // This reverses the mapping in onCreateDialog: with steps 11, min 0 and max 2,
            // progress 6 gives (6 - 1) * 0.2 + 0 = 1.0. Progress 0 sends a gain of 0 rather than
            // min.
            if (progress > 0) {
                Config config = session.config_.getExtra(Config.BaseTypeExtra.Micro);
                int steps = config.GetInt(Config.MicroTypeInt.VolumeScale);
                float maxVolume = config.GetFloat(Config.MicroTypeFloat.VolumeMax);
                float minVolume = config.GetFloat(Config.MicroTypeFloat.VolumeMin);
                float delta = ((maxVolume - minVolume) / (steps - 1));

                float gain = (progress - 1) * delta + minVolume;
                b.putFloat("MicrophoneVolume", gain);
            } else {
                b.putFloat("MicrophoneVolume", 0.0f);
            }
        }
        b.putBoolean("TorlaLiaVisible", padBox.isChecked());
        b.putBoolean("Exit", exitRequested);

        // Sent through the session's context under a fixed action name, with UPDATE_CONFIG as the
        // Action extra and the bundle's keys merged in.
        Intent intent = new Intent("actioncallbackcgxsession_key");
        intent.putExtra("Action", CGXSession.CallbackAction.UPDATE_CONFIG);
        intent.putExtras(b);
        session.context_.sendBroadcast(intent);
        session = null;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
    {
        // Gamepad key codes are first mapped through the controller map of the device that sent
        // the event, so the checks below see translated codes.
        if (session.gamepadHandler != null) {
            ControllerMap c = ((InputDeviceManager)session.gamepadHandler).findDevice(event.getDeviceId());
            if (c != null) {
                keyCode = c.translateKeyCode(keyCode);
            }
        }
        // As tu cliqué sur BACK et si oui, comment void handler ?
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // A part sur le cas d'activité, pas de prise en charge spéciale.
            if ((event.getAction() == KeyEvent.ACTION_UP) && !DialogFlags.backKeepsSession) {
                // Set only on release, and only when DialogFlags.backKeepsSession is false;
                // returning false leaves BACK to the dialog's own handling.
                exitRequested = true;
            }
            // Dans le doute, je renvoie false
            return false;
        }
        else if (keyCode == KeyEvent.KEYCODE_BUTTON_B) {
            // B consumes both press and release but acts on release, discarding the changes and
            // closing.
            if (event.getAction() == KeyEvent.ACTION_UP)
            {
                discarded = true;
                this.dismiss();
            }
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_BUTTON_A) {
            // A clicks whichever control holds focus, checked in this order; when none is focused,
            // nothing happens.
            if (event.getAction() == KeyEvent.ACTION_UP)
            {
                if (resumeButton.hasFocus()) {
                    resumeButton.performClick();
                } else if (quitButton.hasFocus()) {
                    quitButton.performClick();
                } else if (padBox.hasFocus()) {
                    padBox.performClick();
                } else if (micBox.hasFocus()) {
                    micBox.performClick();
                } else if (cameraBox.hasFocus()) {
                    cameraBox.performClick();
                }
            }
            return true;
        }
        else if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN) || (keyCode == KeyEvent.KEYCODE_DPAD_UP) || (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) || (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER))
        {
            // La navigation est laissée au traitement par défaut.
            return false;
        }

        // Every other key is consumed so it never reaches the default handling.
        return true;
    }

    @Override
    public void setSession(CGXSession s) {
        // Must be called before the dialog is created, because onCreateDialog reads session,
        // cameraOn and micOn.
        session = s;
        // Synchronisation des valeurs
        StreamController cameraStream = session.cameraStream_;
        // The camera counts as on only when the capture thread is repeating and the encoder and
        // connect threads both exist.
        cameraOn = ((cameraStream != null)
                && (cameraStream.cameraThread != null) && cameraStream.cameraThread.repeating
                && (cameraStream.encoderThread != null)
                && (cameraStream.connectThread != null));
        MicStreamer audioThread = session.audioThread_;
        // The mic counts as on only when the recorder's AudioRecord reports that it is recording.
        micOn =
                ((audioThread != null)
                        && ((audioThread.recorder != null) && (audioThread.recorder.audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)));
    }

    @Override
    public void showDialog(FragmentManager fm, String tag) {
        this.show(fm, tag);
    }
}
