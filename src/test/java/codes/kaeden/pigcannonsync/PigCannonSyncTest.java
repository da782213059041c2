/*
 * Runs the mod against a simulated server with one player at x=0. Pigs and minecarts are spawned,
 * moved or ridden, and commands are typed. Each test then checks the packets that player's
 * connection collected and the chat lines it was sent. JUnit makes a new instance per test, so
 * every test gets a fresh server and player from the field initializers, and stopServer runs after
 * it. The helpers share that server: spawn and move place entities at y=64, z=0, and take drains
 * the packet list, so each assertion sees only packets since the previous take.
 */
package codes.kaeden.pigcannonsync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.mojang.datafixers.util.Pair;

import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.permission.v1.PermissionNode;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.vehicle.Minecart;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

final class PigCannonSyncTest {
    private static final String DEBUG = "/pig-cannon-sync debug";
    private static final ItemStack SADDLE = new ItemStack("minecraft:saddle");

    private final MinecraftServer server = new MinecraftServer();
    /**
     * Needs server from the line above; fields initialize in declaration order.
     */
    private final ServerPlayer player = join(server, 0);

    @AfterEach
    void stopServer() {
        server.stopServer();
    }

    @Test
    void versionCommandAnswersTheModVersion() {
        type(player, "/pig-cannon-sync version");
        // The expected text reads the JVM system property named version, which the test run has to
        // set; if it is unset, the expected string ends in null.
        assertEquals("Pig Cannon Sync " + System.getProperty("version"), chat(player));
    }

    @Test
    void pigCarriedInByUntrackedCartIsResentAndFollowedUntilTheCartIsTracked() {
        Minecart cart = spawn(new Minecart(server.overworld()), 170);
        Pig pig = ride(cart);
        pig.setItemSlot(EquipmentSlot.SADDLE, SADDLE);
        // At x=158 the pig is sent but its cart is not, and the pig's add is followed within the
        // same tick by its removal.
        move(cart, 158);
        assertEquals(List.of(new ClientboundAddEntityPacket(pig), removed(pig)), take(player));
        tick(1);
        assertEquals(List.of(new ClientboundAddEntityPacket(pig), saddle(pig, SADDLE)), take(player));
        // While the cart is untracked, a move yields only the pig's absolute position, not another
        // resend.
        move(cart, 150);
        assertEquals(List.of(ClientboundEntityPositionSyncPacket.of(pig)), take(player));
        // After 21 still ticks, the full remove, add and saddle cycle comes again.
        tick(21);
        assertEquals(List.of(removed(pig), new ClientboundAddEntityPacket(pig), saddle(pig, SADDLE)), take(player));
        // At x=120 the cart itself is sent, then the pig's position; after that a further move
        // gives no packets.
        move(cart, 120);
        assertEquals(List.of(new ClientboundAddEntityPacket(cart), ClientboundEntityPositionSyncPacket.of(pig)),
                take(player));
        move(cart, 110);
        assertEquals(List.of(), take(player));
    }

    @Test
    void debugResendsAFreePigAndFinishesOnceItStaysStill() {
        Pig pig = spawn(new Pig(server.overworld()), 20);
        take(player);
        type(player, DEBUG);
        assertTrue(chat(player).contains("debug scan found 1 trackable pig(s)"));
        // A pig with no saddle still gets an equipment packet, carrying ItemStack.EMPTY.
        tick(1);
        assertEquals(List.of(removed(pig), new ClientboundAddEntityPacket(pig), saddle(pig, ItemStack.EMPTY)),
                take(player));
        tick(45);
        assertTrue(chat(player).contains("finished: the pig remained stable"));
    }

    @Test
    void saddleChangeIsSentToEachTrackingPlayerOnly() {
        // x=1000 is far beyond the pig at x=20, so only the near player should get the saddle
        // change.
        ServerPlayer far = join(server, 1000);
        Pig pig = spawn(new Pig(server.overworld()), 20);
        take(player);
        pig.setItemSlot(EquipmentSlot.SADDLE, SADDLE);
        assertEquals(List.of(saddle(pig, SADDLE)), take(player));
        assertEquals(List.of(), take(far));
    }

    @Test
    void serverStopClearsTheDebugCooldown() {
        tick(1);
        type(player, DEBUG);
        server.stopServer();
        MinecraftServer next = new MinecraftServer();
        // The same GameProfile keeps the account's UUID, so a cooldown that survived the stop
        // would answer the second debug with the wait message instead of a scan.
        ServerPlayer again = new ServerPlayer(next.overworld(), player.getGameProfile());
        next.getPlayerList().placeNewPlayer(again);
        next.tickServer();
        next.tickServer();
        type(again, DEBUG);
        assertTrue(chat(again).contains("debug scan found 0"));
        next.stopServer();
    }

    @Test
    void debugRefusesRepeatsConsoleAndDeniedPlayersAndReportsAnEmptyScan() {
        type(player, DEBUG);
        assertTrue(chat(player).endsWith("nothing was resent; move closer or wait until the pig's chunk is tracked, then try again"));
        type(player, DEBUG);
        assertTrue(chat(player).endsWith("please wait 5 second(s) before running this again"));
        // The console source has no player, so it is told getPlayerOrException's failure text.
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), DEBUG);
        assertEquals("A player is required to run this command here", server.consoleMessages().get(0).getString());
        ServerPlayer denied = join(server, 0);
        // With this node false, the reply is the unknown-command text rather than a permission
        // message.
        denied.permissions.put(PermissionNode.of(PigCannonSync.MOD_ID, "command.pig_cannon_sync.debug"), false);
        type(denied, DEBUG);
        assertTrue(chat(denied).startsWith("Unknown or incomplete command"));
    }

    @Test
    void pigWhoseCartIsTrackedTooIsNotResent() {
        Pig pig = ride(spawn(new Minecart(server.overworld()), 100));
        tick(2);
        // At x=100 the cart is tracked along with the pig, so the pig is never removed for a
        // resend.
        assertFalse(take(player).contains(removed(pig)));
    }

    @Test
    void remoteVehicleWatchEndsWhenThePigDismountsOrLeavesRange() {
        Pig pig = ride(spawn(new Minecart(server.overworld()), 150));
        tick(2);
        take(player);
        pig.stopRiding();
        tick(1);
        // Dismounting ends the vehicle watch with one last absolute position; the move after it
        // brings nothing.
        assertEquals(List.of(ClientboundEntityPositionSyncPacket.of(pig)), take(player));
        move(pig, 140);
        assertEquals(List.of(), take(player));

        Minecart cart = spawn(new Minecart(server.overworld()), 150);
        ride(cart);
        type(player, DEBUG);
        tick(1);
        move(cart, 300);
        tick(1);
        String chat = chat(player);
        assertTrue(chat.contains("passive watch ended"));
        // indexOf equals lastIndexOf only when the phrase occurs once, so the end is reported one
        // time even though the cart is still out of range on the next tick.
        assertEquals(chat.indexOf("passive watch ended"), chat.lastIndexOf("passive watch ended"));
    }

    @Test
    void debugSessionOnAPigThatKeepsMovingEndsAfterOneMinute() {
        Pig pig = spawn(new Pig(server.overworld()), 20);
        type(player, DEBUG);
        // x alternates 20, 21, 20, … so the pig moves every tick. 1202 ticks pass the 1200 that 60
        // seconds make at 20 ticks a second, leaving room for the timeout and its last resend.
        for (int tick = 0; tick < 1202; tick++) {
            move(pig, 20 + tick % 2);
        }
        assertTrue(chat(player).contains("60-second monitoring timeout reached; forcing one last refresh"));
        assertTrue(chat(player).contains("session timed out; completed one last resend"));
    }

    private static ServerPlayer join(MinecraftServer server, double x) {
        ServerPlayer player = new ServerPlayer(server.overworld(), new GameProfile(UUID.randomUUID(), "Alex"));
        player.setPos(x, 64, 0);
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    /**
     * The position is set before addFreshEntity, so the level first sees the entity at x.
     */
    private <T extends Entity> T spawn(T entity, double x) {
        entity.setPos(x, 64, 0);
        server.overworld().addFreshEntity(entity);
        return entity;
    }

    /**
     * The pig is seated before it is spawned, then placed at the vehicle's x, so it enters the
     * level already riding.
     */
    private Pig ride(Entity vehicle) {
        Pig pig = new Pig(server.overworld());
        pig.startRiding(vehicle);
        return spawn(pig, vehicle.getX());
    }

    /**
     * One tick follows each reposition, so packets for the new position are sent before the caller
     * takes them.
     */
    private void move(Entity entity, double x) {
        entity.setPos(x, 64, 0);
        tick(1);
    }

    private void tick(int count) {
        for (int i = 0; i < count; i++) {
            server.tickServer();
        }
    }

    /**
     * Runs on the player's own server, so a player of a second server, as in
     * serverStopClearsTheDebugCooldown, is served there.
     */
    private static void type(ServerPlayer player, String command) {
        player.level().getServer().getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
    }

    /**
     * Messages are never cleared, so this is the player's whole chat history joined by newlines;
     * endsWith checks the newest line.
     */
    private static String chat(ServerPlayer player) {
        return String.join("\n", player.messages().stream().map(message -> message.getString()).toList());
    }

    private static List<Packet> take(ServerPlayer player) {
        List<Packet> packets = List.copyOf(player.connection.received());
        player.connection.received().clear();
        return packets;
    }

    private static ClientboundRemoveEntitiesPacket removed(Entity entity) {
        return new ClientboundRemoveEntitiesPacket(entity.getId());
    }

    private static ClientboundSetEquipmentPacket saddle(Pig pig, ItemStack saddle) {
        return new ClientboundSetEquipmentPacket(pig.getId(), List.of(Pair.of(EquipmentSlot.SADDLE, saddle)));
    }
}
