// Part of the stand-in for Citizens: the Citizens API members TorveDex calls.
package net.citizensnpcs.api.trait;

/**
 * Lacks the withSupplier option that Citizens's TraitInfo offers.
 */
public final class TraitInfo {
    private final Class<? extends Trait> trait;
    private String name;

    private TraitInfo(Class<? extends Trait> trait) {
        this.trait = trait;
        TraitName annotation = trait.getAnnotation(TraitName.class);
        this.name = annotation == null ? null : annotation.value().toLowerCase();
    }

    public static TraitInfo create(Class<? extends Trait> trait) {
        return new TraitInfo(trait);
    }

    public TraitInfo withName(String name) {
        this.name = name.toLowerCase();
        return this;
    }

    public String getTraitName() { return name; }
    public Class<? extends Trait> getTraitClass() { return trait; }
}
