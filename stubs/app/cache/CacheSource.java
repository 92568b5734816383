// Stands in for the Flutter engine and embedding, which are not served: a source of cached engine entries.
package app.cache;

public interface CacheSource {
}
