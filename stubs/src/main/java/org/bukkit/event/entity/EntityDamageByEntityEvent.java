// Stand-in for Paper's API (stubs/): only what AxoPlayerWarps calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/** Shares EntityDamageEvent's handler list: its listeners receive this event too. */
public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, double damage) {
        super(damagee, cause, damage);
        this.damager = damager;
    }

    public Entity getDamager() { return damager; }
}
