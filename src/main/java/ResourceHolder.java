import java.util.Hashtable;

/**
 * Shared cache of loaded animations, keyed by fighter type.
 */
public final class ResourceHolder {
    static Hashtable cache = new Hashtable();
}
