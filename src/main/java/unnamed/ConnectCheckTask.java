/*
 * Timer task that reconnects through the app's disconnect and connect commands when state bit 2 is
 * clear, login and password are non-empty and no session exists.
 */
package unnamed;

import gotalk.GoTalkMobile;

import java.util.TimerTask;

public class ConnectCheckTask extends TimerTask {

  public void run() {
    if (((GoTalkMobile.instance.getState())&(2))==0 && GoTalkMobile.instance.settings.login!=null && GoTalkMobile.instance.settings.login.length()>0 && GoTalkMobile.instance.settings.password!=null && GoTalkMobile.instance.settings.password.length()>0) {
      // Keep checking while a connection exists
      if (GoTalkMobile.instance.session!=null) {
        // Returning here skips cancel, so the task keeps running on its schedule.
        return;
      }
      GoTalkMobile.instance.commandAction(GoTalkMobile.instance.disconnectCommand, null);
      GoTalkMobile.instance.commandAction(GoTalkMobile.instance.connectCommand, null);
    }
    cancel();
  }
}
