// Stand-in for Minecraft's Pig: sent to players within 10 chunks.
package net.minecraft.world.entity.animal.pig;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Pig extends LivingEntity {
    public Pig(Level level) {
        super(level, 10);
    }
}
