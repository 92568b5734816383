// Stand-in for the libbox Go core binding (io.nekohasekai.libbox), which is not served; it runs no proxy.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

/** The commands a client subscribes to: 0 logs, 4 connection events, 5 outbound URL-test data. */
public final class CommandClientOptions {
    final List<Integer> commands = new ArrayList<>();

    public void addCommand(int command) {
        commands.add(command);
    }
}
