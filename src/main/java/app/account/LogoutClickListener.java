/*
 * Handles the confirm button of the logout dialog and ignores which button index it is given. It
 * asks the tunnel service to stop, clears the stored session under the session lock, then clears
 * the menu and shows a logged-out status. stopService only requests the stop, so the session clear
 * does not wait for the service to end.
 */
package app.account;

import android.content.DialogInterface;
import android.content.Intent;

import io.mi1980.poc.AccountActivity;
import io.mi1980.poc.TunService;

public final class LogoutClickListener implements DialogInterface.OnClickListener {
    public final AccountActivity activity;

    public LogoutClickListener(AccountActivity accountActivity) {
        this.activity = accountActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        AccountActivity accountActivity = this.activity;
        accountActivity.stopService(new Intent(accountActivity, TunService.class));
        new SessionStore(accountActivity).clearAll();
        accountActivity.clearMenu();
        accountActivity.statusText.setText("已退出");
    }
}
