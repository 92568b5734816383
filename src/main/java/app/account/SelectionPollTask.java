/*
 * Runs one of two polling loops picked by mode. Mode 0 refreshes MainActivity's controls every 300
 * ms on its uiHandler. Any other mode runs on TunService while its command server exists and it is
 * running. It reads the confirmed outbound selection, updates the display session, logs it and may
 * persist a healthy country member. It then reposts itself after 250 ms, or 1000 ms once a
 * selection has been confirmed.
 */
package app.account;

import android.content.ContextWrapper;
import android.os.SystemClock;
import android.util.Log;

import io.mi1980.poc.MainActivity;
import io.mi1980.poc.TunService;

public final class SelectionPollTask implements Runnable {
  public final ContextWrapper context;
  public final int mode;

  public SelectionPollTask(ContextWrapper context, int mode) {
    this.mode = mode;
    this.context = context;
  }

  @Override
  public void run() {
    switch (mode) {
      case 0:
        {
          MainActivity activity = (MainActivity) context;
          activity.updateControls();
          // Each run reposts itself; nothing in this branch ends the loop.
          activity.uiHandler.postDelayed(this, 300);
          break;
        }
      default:
        {
          // When the command server is gone or the service stops, the task is not reposted, which
          // ends this loop.
          if (((TunService) context).commandServer != null && TunService.running) {
            try {
              String confirmed =
                  ((TunService) context)
                      .commandServer.mI1980ConfirmedSelection("mi1980-out");
              LatencyTracker session = TunService.displaySession;
              // A null snapshot is stored as an empty tag.
              if (session != null) session.selectedTag = confirmed == null ? "" : confirmed;
              if (confirmed != null && !confirmed.isEmpty())
                ((TunService) context).selectionConfirmed = true;
              VpnDiagnostics.appendLog(
                  ((TunService) context), "client: confirmed selection snapshot=" + confirmed);
              // Persists only after the cooldown has run out, with an active choice and a numbered
              // node tag different from the last remembered one; "mi1980-node-0" fails the
              // pattern.
              if (RequestCooldown.remainingCooldown(SystemClock.elapsedRealtime()) <= 0
                  && ((TunService) context).activeChoice != null
                  && confirmed != null
                  && confirmed.matches("mi1980-node-[1-9][0-9]*")
                  && !confirmed.equals(((TunService) context).rememberedTag)) {
                // skip the "mi1980-node-" prefix to get the numeric member id
                long memberId = Long.parseLong(confirmed.substring(12));
                SessionStore store = new SessionStore((TunService) context);
                // rememberedTag changes only when the write succeeds, so an unsaved member is
                // tried again on later polls.
                if (store.recordCountrySuccess(
                    memberId, ((TunService) context).profileGeneration, ((TunService) context).activeChoice)) {
                  ((TunService) context).rememberedTag = confirmed;
                  VpnDiagnostics.appendLog(
                      ((TunService) context), "client: remembered healthy country member=" + memberId);
                } else
                  VpnDiagnostics.appendLog(
                      ((TunService) context), "client: confirmed selection not persisted id=" + memberId);
              }
            } catch (Exception e) {
              // The error is only logged; the repost after the try still runs.
              Log.w("MI1980Poc", "selection snapshot unavailable", e);
            }
            ((TunService) context)
                .workHandler.postDelayed(
                    this, ((TunService) context).selectionConfirmed ? 1000 : 250);
          }
          break;
        }
    }
  }
}
