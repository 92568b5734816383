package app.account;

public final class FlaggedLabel {
    public final String label;
    public final boolean enabled;
    public boolean dirty;

    /**
     * dirty is not set here and so starts false.
     */
    public FlaggedLabel(String label, boolean enabled) {
        this.enabled = enabled;
        this.label = label;
    }
}
