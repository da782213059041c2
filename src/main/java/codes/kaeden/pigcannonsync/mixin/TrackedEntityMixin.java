/*
 * Detects when a player starts tracking a pig that is riding something. Before updatePlayer runs,
 * a riding pig's entry records the player's UUID if their connection is not yet in seenBy. After
 * it returns, that UUID is removed, and PigCannonSync.onPigTrackingStarted is called only if the
 * connection is now in seenBy.
 */
package codes.kaeden.pigcannonsync.mixin;

import codes.kaeden.pigcannonsync.PigCannonSync;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.pig.Pig;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.server.level.ChunkMap$TrackedEntity")
abstract class TrackedEntityMixin {
    @Shadow
    @Final
    private Entity entity;

    @Shadow
    @Final
    private Set<ServerPlayerConnection> seenBy;

    /**
     * Filled at HEAD and cleared for the same player at RETURN, pairing the two injections of one
     * updatePlayer call.
     */
    @Unique
    private final Set<UUID> pigCannonSync$unseenAtStart = new HashSet<>();

    @Inject(method = "updatePlayer", at = @At("HEAD"))
    private void pigCannonSync$beforeUpdatePlayer(ServerPlayer player, CallbackInfo ci) {
        if (this.entity instanceof Pig pig && pig.getVehicle() != null) {
            if (!this.seenBy.contains(player.connection)) {
                this.pigCannonSync$unseenAtStart.add(player.getUUID());
            }
        }
    }

    @Inject(method = "updatePlayer", at = @At("RETURN"))
    private void pigCannonSync$afterUpdatePlayer(ServerPlayer player, CallbackInfo ci) {
        if (!(this.entity instanceof Pig pig)) {
            return;
        }
        // Calling remove is also the check, so the UUID is cleared even when the player still does
        // not see the pig afterward.
        if (!this.pigCannonSync$unseenAtStart.remove(player.getUUID())) {
            return;
        }
        if (!this.seenBy.contains(player.connection)) {
            return;
        }
        // A riding pig that this player did not see before this update is now tracked by them.
        PigCannonSync.onPigTrackingStarted(player, pig);
    }
}
