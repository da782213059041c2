// Stand-in for Minecraft's Entity: an id, a position, and riding, where passengers move with their vehicle.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    protected UUID uuid = UUID.randomUUID();
    private final int id = ENTITY_COUNTER.incrementAndGet();
    private final Level level;
    private final int clientTrackingRange;
    private final List<Entity> passengers = new ArrayList<>();
    private Vec3 position = new Vec3(0, 0, 0);
    private Entity vehicle;

    /** The range is in chunks: how far from a player the server still sends this kind of entity. */
    protected Entity(Level level, int clientTrackingRange) {
        this.level = level;
        this.clientTrackingRange = clientTrackingRange;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Level level() {
        return level;
    }

    public int clientTrackingRange() {
        return clientTrackingRange;
    }

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x();
    }

    public double getY() {
        return position.y();
    }

    public double getZ() {
        return position.z();
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        // Passengers are moved at once, to the vehicle's exact position; vanilla places them at a
        // riding offset when the vehicle ticks.
        for (Entity passenger : passengers) {
            passenger.setPos(x, y, z);
        }
    }

    public Entity getVehicle() {
        return vehicle;
    }

    /**
     * Always succeeds here, while vanilla can refuse and return false, for example when an entity
     * tries to ride itself.
     */
    public boolean startRiding(Entity vehicle) {
        stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        setPos(vehicle.getX(), vehicle.getY(), vehicle.getZ());
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }
}
