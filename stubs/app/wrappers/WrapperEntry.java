// Stands in for the registry types of the crypto library (Tink) that PanelClient's library code uses: a primitive wrapper.
package app.wrappers;

public interface WrapperEntry {
    Class inputClass();
}
