// Stand-in for Minecraft's ClientboundEntityPositionSyncPacket: an entity's absolute position.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Only id and position here; Minecraft's packet also has velocity, rotation and on-ground.
 */
public record ClientboundEntityPositionSyncPacket(int id, Vec3 position) implements Packet {
    public static ClientboundEntityPositionSyncPacket of(Entity entity) {
        return new ClientboundEntityPositionSyncPacket(entity.getId(), entity.position());
    }
}
