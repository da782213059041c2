// The stand-in server's start: one small world with one pig cannon, played through whatever mod the
// Fabric stand-in loads, printing what the player's client receives and what the player and console are told.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.vehicle.Minecart;
import net.minecraft.world.item.ItemStack;

public final class PigCannonExample {
    private PigCannonExample() {
    }

    public static void main(String[] args) {
        MinecraftServer server = new MinecraftServer();
        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(level, new GameProfile(UUID.randomUUID(), "Steve"));
        server.getPlayerList().placeNewPlayer(player);
        Minecart cart = new Minecart(level);
        cart.setPos(200, 64, 0);
        Pig pig = new Pig(level);
        pig.startRiding(cart);
        level.addFreshEntity(cart);
        level.addFreshEntity(pig);
        pig.setItemSlot(EquipmentSlot.SADDLE, new ItemStack("minecraft:saddle"));
        System.out.println("Steve stands at x=0. Minecart #" + cart.getId() + " carries saddled pig #" + pig.getId()
                + " in from x=200, 3 blocks a tick, and stops at x=140:");
        System.out.println("a pig is sent within 160 blocks, a minecart within 128.");
        roll(server, player, cart, 140, 100);

        System.out.println("The saddle is taken off.");
        pig.setItemSlot(EquipmentSlot.SADDLE, ItemStack.EMPTY);
        show(server, player);
        for (String command : List.of("/pig-cannon-sync version", "/pig-cannon-sync debug", "/pig-cannon-sync debug")) {
            System.out.println("Steve types " + command);
            server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
            show(server, player);
        }
        System.out.println("The console types /pig-cannon-sync debug");
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), "/pig-cannon-sync debug");
        show(server, player);
        roll(server, player, cart, 140, 60);

        System.out.println("The minecart rolls on to x=110, within its own range.");
        roll(server, player, cart, 110, 30);
    }

    private static void roll(MinecraftServer server, ServerPlayer player, Minecart cart, double stopX, int ticks) {
        for (int i = 0; i < ticks; i++) {
            cart.setPos(Math.max(stopX, cart.getX() - 3), 64, 0);
            server.tickServer();
            show(server, player);
        }
    }

    private static void show(MinecraftServer server, ServerPlayer player) {
        print(server, "client received ", player.connection.received());
        print(server, "Steve was told ", player.messages());
        print(server, "console was told ", server.consoleMessages());
    }

    private static void print(MinecraftServer server, String what, List<?> items) {
        items.forEach(item -> System.out.println("  tick " + server.getTickCount() + ": " + what + item));
        items.clear();
    }
}
