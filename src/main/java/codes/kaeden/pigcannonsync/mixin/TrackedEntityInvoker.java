/*
 * Exposes the private entity and seenBy fields and the updatePlayer and removePlayer methods of
 * ChunkMap's TrackedEntity to code that casts a tracked entry to this interface.
 */
package codes.kaeden.pigcannonsync.mixin;

import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(targets = "net.minecraft.server.level.ChunkMap$TrackedEntity")
public interface TrackedEntityInvoker {

    @Accessor("entity")
    Entity pigCannonSync$getEntity();

    /**
     * Holds the connections of players currently tracking the entity.
     */
    @Accessor("seenBy")
    Set<ServerPlayerConnection> pigCannonSync$getSeenBy();

    @Invoker("updatePlayer")
    void pigCannonSync$updatePlayer(ServerPlayer player);

    @Invoker("removePlayer")
    void pigCannonSync$removePlayer(ServerPlayer player);
}
