package app.account;

public final class FlaggedLabel {
    public final String label;
    public final boolean on;
    public boolean sync_dirty;

    /**
     * sync_dirty is not set here and so starts false.
     */
    public FlaggedLabel(String str, boolean z) {
        this.on = z;
        this.label = str;
    }
}
