// Stands in for the Flutter engine and embedding, which are not served: the owner of an engine cache.
package app.cache;

public final class CacheOwner {
}
