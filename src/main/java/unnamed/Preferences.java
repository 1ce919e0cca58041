package unnamed;

/**
 * Values of the "mod" and "exp" settings sent by the server.
 */
public class Preferences {
    /**
     * Static holders, null until something assigns them.
     */
    public static String modValue;
    public static String expiry;
}
