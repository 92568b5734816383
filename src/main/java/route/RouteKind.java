package route;

/**
 * The payment relay's route kinds, numbered 1 to 5 where they are chosen: 1 payment app scheme,
 * 2 payment app intent link, 3 web page, 4 plain http to upgrade, 5 blocked.
 */
public final class RouteKind {
    /** The position of a route kind, from 0, as the relay's switch counts them. */
    public static int ordinalOf(int kind) {
        return kind - 1;
    }
}
