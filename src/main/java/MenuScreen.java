/**
 * Type of the screen that a notice or dialog may hand on to; every caller passes null.
 */
public final class MenuScreen {
}
