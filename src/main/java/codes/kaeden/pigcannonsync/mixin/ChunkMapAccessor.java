/*
 * Lets other code read ChunkMap's int-keyed entityMap field by casting a ChunkMap to this Mixin
 * accessor.
 */
package codes.kaeden.pigcannonsync.mixin;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ChunkMap.class)
public interface ChunkMapAccessor {
    /**
     * Mixin generates this getter; the string must match the target field's name.
     */
    @Accessor("entityMap")
    Int2ObjectMap<?> pigCannonSync$getEntityMap();
}
