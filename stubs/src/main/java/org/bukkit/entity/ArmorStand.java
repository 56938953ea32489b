// Part of the stand-in for the Paper server: the Bukkit API members TorveDex calls.
package org.bukkit.entity;

import org.bukkit.util.EulerAngle;

public interface ArmorStand extends LivingEntity {
    void setSmall(boolean small);
    void setMarker(boolean marker);
    void setHeadPose(EulerAngle pose);
    EulerAngle getHeadPose();
}
