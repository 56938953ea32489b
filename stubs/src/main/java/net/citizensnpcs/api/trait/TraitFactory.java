// Part of the stand-in for Citizens: the Citizens API members TorveDex calls.
package net.citizensnpcs.api.trait;

public interface TraitFactory {
    void registerTrait(TraitInfo info);
    void deregisterTrait(TraitInfo info);
    Class<? extends Trait> getTraitClass(String name);
    <T extends Trait> T getTrait(String name);
}
