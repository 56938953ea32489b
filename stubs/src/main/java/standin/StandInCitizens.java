// Part of the stand-in for Citizens: the trait registry and NPCs that a console makes.
package standin;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;
import net.citizensnpcs.api.event.NPCRightClickEvent;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.npc.NPCRegistry;
import net.citizensnpcs.api.trait.Trait;
import net.citizensnpcs.api.trait.TraitFactory;
import net.citizensnpcs.api.trait.TraitInfo;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** The Citizens plug-in as far as TorveDex uses it: registered trait classes and NPCs carrying them. */
public class StandInCitizens implements Plugin, TraitFactory, NPCRegistry {
    private final StandInServer server;
    private final Map<String, Class<? extends Trait>> traits = new HashMap<>();
    private final List<StandInNpc> npcs = new ArrayList<>();

    StandInCitizens(StandInServer server) {
        this.server = server;
    }

    @Override
    public void registerTrait(TraitInfo info) {
        if (traits.containsKey(info.getTraitName())) {
            throw new IllegalArgumentException("Trait name " + info.getTraitName() + " already registered");
        }
        traits.put(info.getTraitName(), info.getTraitClass());
    }

    @Override
    public void deregisterTrait(TraitInfo info) {
        traits.remove(info.getTraitName());
    }

    @Override
    public Class<? extends Trait> getTraitClass(String name) {
        return traits.get(name.toLowerCase());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Trait> T getTrait(String name) {
        Class<? extends Trait> cls = getTraitClass(name);
        if (cls == null) {
            return null;
        }
        try {
            return (T) cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Cannot create trait " + name, ex);
        }
    }

    /** Makes an NPC carrying the registered trait of that name. */
    public NPC createNpc(String name, String traitName) {
        Trait trait = getTrait(traitName);
        if (trait == null) {
            throw new IllegalArgumentException("No trait registered as " + traitName);
        }
        StandInNpc npc = new StandInNpc(npcs.size(), name);
        npc.addTrait(trait);
        npcs.add(npc);
        return npc;
    }

    public NPC getNpc(String name) {
        return npcs.stream().filter(n -> n.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public NPC getById(int id) {
        return npcs.stream().filter(n -> n.getId() == id).findFirst().orElse(null);
    }

    /** A player right-clicks the NPC. */
    public NPCRightClickEvent rightClick(Player player, NPC npc) {
        return server.callEvent(new NPCRightClickEvent(npc, player));
    }

    private final class StandInNpc implements NPC {
        private final int id;
        private final UUID uuid = UUID.randomUUID();
        private final String name;
        private final Map<Class<? extends Trait>, Trait> attached = new HashMap<>();

        StandInNpc(int id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override public int getId() { return id; }
        @Override public UUID getUniqueId() { return uuid; }
        @Override public String getName() { return name; }
        @Override public <T extends Trait> T getTraitNullable(Class<T> trait) { return trait.cast(attached.get(trait)); }
        @Override public boolean hasTrait(Class<? extends Trait> trait) { return attached.containsKey(trait); }

        /** Attaches the trait and registers its event handlers, as Citizens does. */
        @Override
        public void addTrait(Trait trait) {
            trait.linkToNPC(this);
            attached.put(trait.getClass(), trait);
            trait.onAttach();
            server.getPluginManager().registerEvents(trait, StandInCitizens.this);
        }
    }

    @Override public String getName() { return "Citizens"; }
    @Override public boolean isEnabled() { return true; }
    @Override public StandInServer getServer() { return server; }
    @Override public Logger getLogger() { return server.getLogger(); }
    @Override public File getDataFolder() { return new File(server.getFolder(), "plugins/Citizens"); }
    @Override public FileConfiguration getConfig() { throw new UnsupportedOperationException("the stand-in Citizens has no config"); }
    /**
     * saveConfig, saveDefaultConfig and reloadConfig do nothing, and getResource gives null for
     * every name, whereas the real Citizens plug-in works with its own config file and the
     * resources in its jar.
     */
    @Override public void saveConfig() { }
    @Override public void saveDefaultConfig() { }
    @Override public void reloadConfig() { }
    @Override public InputStream getResource(String filename) { return null; }
    @Override public void saveResource(String resourcePath, boolean replace) { throw new IllegalArgumentException("no resource " + resourcePath); }
}
