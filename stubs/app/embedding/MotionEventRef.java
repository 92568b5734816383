// Stands in for the Flutter engine and embedding, which are not served: the id under which a motion event is kept.
package app.embedding;

public final class MotionEventRef {
    public long id;
}
