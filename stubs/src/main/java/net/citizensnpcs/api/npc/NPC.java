// Part of the stand-in for Citizens: the Citizens API members TorveDex calls.
package net.citizensnpcs.api.npc;

import java.util.UUID;
import net.citizensnpcs.api.trait.Trait;

public interface NPC {
    int getId();
    UUID getUniqueId();
    String getName();
    <T extends Trait> T getTraitNullable(Class<T> trait);
    boolean hasTrait(Class<? extends Trait> trait);
    void addTrait(Trait trait);
}
