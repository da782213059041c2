// Stand-in for Minecraft's ServerPlayer: a player's connection, chat and permission settings.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.permission.v1.PermissionNode;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.Entity;

public final class ServerPlayer extends Entity {
    public final ServerPlayerConnection connection = new ServerPlayerConnection();
    /** This player's own permission settings; a node it has none for takes the node's default. */
    public final Map<PermissionNode<?>, Object> permissions = new HashMap<>();
    private final GameProfile gameProfile;
    private final List<Component> messages = new ArrayList<>();

    public ServerPlayer(ServerLevel level, GameProfile gameProfile) {
        super(level, 32);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.id();
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public void sendSystemMessage(Component message) {
        messages.add(message);
    }

    /** What this player's chat shows, oldest first. */
    public List<Component> messages() {
        return messages;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(level().getServer(), this);
    }
}
