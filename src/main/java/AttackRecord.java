/**
 * One queued battle record: kind 1 a blow, 6 a skill, 7 a fighter leaving its slot.
 */
public final class AttackRecord {
    int kind;
    int side;
    byte position;
    int amount;
    boolean critical;
    int skillId;
    int skillLevel;
    Fighter actor;
    Fighter target;
    int[] results;
    DamageResult[] effects;
}
