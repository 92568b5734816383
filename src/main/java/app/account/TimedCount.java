package app.account;

public final class TimedCount {
    public final int count;
    public final long timestamp;

    /**
     * Takes the timestamp first, then the count.
     */
    public TimedCount(long j, int i) {
        this.timestamp = j;
        this.count = i;
    }
}
