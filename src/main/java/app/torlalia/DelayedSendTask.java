/*
 * After a 250 ms pause, clears the manager's pendingTask and then either taps the back key or
 * resends the display configuration, chosen by the SendBackEvent setting. A missing setting counts
 * as false.
 */
package app.torlalia;

import com.melbero.cgxlib.Config;

public class DelayedSendTask implements Runnable
{
    public final InputDeviceManager manager;

    public DelayedSendTask(InputDeviceManager m)
    {
        manager = m;
    }

    @Override
    public void run()
    {
        try {
            Thread.sleep(250);
            manager.pendingTask = null;
            Boolean sendBack = manager.session.config_.GetBool(Config.BaseTypeBool.SendBackEvent);
            if (sendBack != null && sendBack) {
                manager.tapBackKey();
            } else {
                manager.session.sendDisplayConfig();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
