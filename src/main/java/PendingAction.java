/**
 * A player's chosen action, queued until the battle turns it into attack records.
 */
public final class PendingAction {
    Fighter actor;
    int kind;
    int skillIndex;
    int targetIndex;
    boolean targetEnemies;
    boolean multi;
}
