/**
 * One of the main menu's decorative sprites; the menu only counts them.
 */
public final class Sprite {
}
