// Stands in for the Flutter engine and embedding, which are not served: one generation of the settings sent to Dart.
package app.channel;

public final class ConfigGeneration {
    public int number;
}
