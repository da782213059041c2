// Stand-in for Minecraft's ClientboundAddEntityPacket: the client is sent an entity and starts showing it.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Compared by value here, unlike Minecraft's packet class.
 */
public record ClientboundAddEntityPacket(int id, Vec3 position) implements Packet {
    public ClientboundAddEntityPacket(Entity entity) {
        this(entity.getId(), entity.position());
    }
}
