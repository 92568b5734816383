package app.account;

public final class TimedDelay {
    public final int delay;
    public final long timestamp;

    /**
     * Takes the timestamp first, then the delay.
     */
    public TimedDelay(long timestamp, int delay) {
        this.timestamp = timestamp;
        this.delay = delay;
    }
}
