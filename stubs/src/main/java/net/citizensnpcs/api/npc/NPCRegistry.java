// Part of the stand-in for Citizens: the Citizens API members TorveDex calls.
package net.citizensnpcs.api.npc;

public interface NPCRegistry {
    NPC getById(int id);
}
