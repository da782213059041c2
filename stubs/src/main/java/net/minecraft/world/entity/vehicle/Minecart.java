// Stand-in for Minecraft's Minecart: sent to players within 8 chunks.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class Minecart extends Entity {
    public Minecart(Level level) {
        super(level, 8);
    }
}
