// Stand-in for Fabric API's PermissionPredicates.
package net.fabricmc.fabric.api.permission.v1;

import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public final class PermissionPredicates {
    private PermissionPredicates() {
    }

    /** The source's own setting for the node; the default where it has none, as the console. */
    public static Predicate<CommandSourceStack> require(PermissionNode<Boolean> node, boolean defaultValue) {
        return source -> {
            ServerPlayer player = source.getPlayer();
            return player == null ? defaultValue : (Boolean) player.permissions.getOrDefault(node, defaultValue);
        };
    }
}
