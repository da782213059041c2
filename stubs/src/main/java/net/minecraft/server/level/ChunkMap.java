// Stand-in for Minecraft's ChunkMap: which players' clients are sent which entities.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.Entity;

public class ChunkMap {
    private final ServerLevel level;
    private final Int2ObjectMap<TrackedEntity> entityMap = new Int2ObjectOpenHashMap<>();
    private final Map<ServerPlayer, SectionPos> playerSections = new HashMap<>();

    ChunkMap(ServerLevel level) {
        this.level = level;
    }

    void addEntity(Entity entity) {
        TrackedEntity tracked = new TrackedEntity(entity);
        entityMap.put(entity.getId(), tracked);
        level.players().forEach(tracked::updatePlayer);
    }

    /** As vanilla, an entity's players are looked at again only once it, or a player, enters another section. */
    void tick() {
        List<ServerPlayer> players = level.players();
        List<ServerPlayer> movedPlayers = new ArrayList<>();
        for (ServerPlayer player : players) {
            SectionPos section = SectionPos.of(player);
            if (!section.equals(playerSections.put(player, section))) {
                movedPlayers.add(player);
            }
        }
        // Players who already see an entity get no movement or data updates here, where vanilla
        // sends the entity's changes to them.
        for (TrackedEntity tracked : entityMap.values()) {
            SectionPos section = SectionPos.of(tracked.entity);
            boolean moved = !section.equals(tracked.lastSectionPos);
            tracked.lastSectionPos = section;
            (moved ? players : movedPlayers).forEach(tracked::updatePlayer);
        }
    }

    private record SectionPos(int x, int y, int z) {
        static SectionPos of(Entity entity) {
            return new SectionPos((int) Math.floor(entity.getX()) >> 4, (int) Math.floor(entity.getY()) >> 4,
                    (int) Math.floor(entity.getZ()) >> 4);
        }
    }

    class TrackedEntity {
        final Entity entity;
        private final Set<ServerPlayerConnection> seenBy = new HashSet<>();
        private SectionPos lastSectionPos;

        TrackedEntity(Entity entity) {
            this.entity = entity;
        }

        void updatePlayer(ServerPlayer player) {
            double dx = player.getX() - entity.getX();
            double dz = player.getZ() - entity.getZ();
            double range = entity.clientTrackingRange() * 16;
            // Only this entity's own range counts here; vanilla takes the largest range of the
            // entity and its passengers and caps it at the server's view distance.
            if (player.level() == level && dx * dx + dz * dz <= range * range) {
                if (seenBy.add(player.connection)) {
                    player.connection.send(new ClientboundAddEntityPacket(entity));
                }
            } else {
                removePlayer(player);
            }
        }

        void removePlayer(ServerPlayer player) {
            if (seenBy.remove(player.connection)) {
                player.connection.send(new ClientboundRemoveEntitiesPacket(entity.getId()));
            }
        }
    }
}
