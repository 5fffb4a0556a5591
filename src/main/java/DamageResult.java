/**
 * What a skill does to one fighter: type (0 damage, 1 heal, 2..25 statuses), the hp change in
 * delta, the status strength in amount, how many turns it lasts and whether it took hold.
 */
public final class DamageResult {
    int type;
    int amount;
    int delta;
    int turns;
    boolean hit;
}
