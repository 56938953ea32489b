// Part of the stand-in for Citizens: the Citizens API members TorveDex calls.
package net.citizensnpcs.api;

import net.citizensnpcs.api.npc.NPCRegistry;
import net.citizensnpcs.api.trait.TraitFactory;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import standin.StandInCitizens;

public final class CitizensAPI {
    private CitizensAPI() {
    }

    public static TraitFactory getTraitFactory() {
        return citizens();
    }

    public static NPCRegistry getNPCRegistry() {
        return citizens();
    }

    public static Plugin getPlugin() {
        return citizens();
    }

    /**
     * Unlike Citizens's stored implementation, this looks up the Citizens plugin on each call.
     */
    private static StandInCitizens citizens() {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("Citizens");
        if (!(plugin instanceof StandInCitizens citizens)) {
            throw new IllegalStateException("no implementation set");
        }
        return citizens;
    }
}
