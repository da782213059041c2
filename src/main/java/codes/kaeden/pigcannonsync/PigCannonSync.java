/*
 * Works around a display problem where a player's client can lose track of a pig that is riding a
 * vehicle the player is not tracking, by re-synchronizing that pig for that player. The public
 * hook onPigTrackingStarted records each new player/pig tracking pair as a candidate. At the end
 * of every server tick, evaluateCandidates turns a candidate into a per-pair RefreshSession when
 * the pig is tracked but its vehicle is not, and tickSessions then advances every session. A
 * session sends absolute position packets while the pig moves. After the pig has been still for a
 * while, it removes and re-adds the pig in the vanilla tracker across two ticks and then verifies
 * the result. All state lives in static maps, and suppressedTransitions stops the mod's own
 * tracker calls from re-entering as new candidates. onPigSaddleChanged and the debug command reuse
 * the same tracker helpers.
 */
package codes.kaeden.pigcannonsync;

import codes.kaeden.pigcannonsync.mixin.ChunkMapAccessor;
import codes.kaeden.pigcannonsync.mixin.TrackedEntityInvoker;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.permission.v1.PermissionNode;
import net.fabricmc.fabric.api.permission.v1.PermissionPredicates;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every map below is static, so sessions outlive a single tick and are shared by the tick hook,
 * the public hooks and the command; only clearState resets them.
 */
public final class PigCannonSync implements ModInitializer {
    public static final String MOD_ID = "pig_cannon_sync";
    private static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /** Ticks the pig must stay at exactly one position before the final resend. */
    private static final int STABLE_TICKS_REQUIRED = 20;
    /** Keep short observations short; remote-vehicle sessions are exempt from this timeout. */
    private static final int SESSION_TIMEOUT_TICKS = 20 * 60;
    /**
     * At 20 ticks per second, 100 ticks is the 5-second gap runDebugCommand enforces between runs
     * by the same player.
     */
    private static final int DEBUG_COMMAND_COOLDOWN_TICKS = 20 * 5;
    /**
     * A squared distance of 1.0E-6 equals 0.001 blocks. It gates only the position packets; the
     * stability check counts any nonzero movement as a move.
     */
    private static final double MOVEMENT_EPSILON_SQUARED = 1.0E-6D;

    /**
     * Checked by the requires clause on the debug subcommand only; the version subcommand has no
     * permission check.
     */
    private static final PermissionNode<Boolean> DEBUG_COMMAND_PERMISSION =
            PermissionNode.of(MOD_ID, "command.pig_cannon_sync.debug");

    /**
     * Collected during the tick and drained at its end. The insertion order of the LinkedHashMap
     * makes evaluation follow the order in which transitions were reported.
     */
    private static final Map<TrackingKey, RefreshTarget> candidates = new LinkedHashMap<>();
    /**
     * At most one session per player/pig pair. An entry leaves through finishSession, the
     * passive-watch exit, or when resolve can no longer find the player, the pig or a shared
     * level.
     */
    private static final Map<TrackingKey, RefreshSession> sessions = new LinkedHashMap<>();

    /** Transitions emitted as part of our own refresh are not fresh carried-away candidates. */
    private static final Set<TrackingKey> suppressedTransitions = new HashSet<>();
    /**
     * Maps each player UUID to the server tick of their last accepted debug run. Entries are
     * removed only by clearState.
     */
    private static final Map<UUID, Integer> debugCommandCooldowns = new LinkedHashMap<>();

    @Override
    public void onInitialize() {
        // The end-of-tick hook lets the transitions recorded during the tick be evaluated before
        // sessions advance.
        ServerTickEvents.END_SERVER_TICK.register(PigCannonSync::onServerTick);
        // Static state would otherwise carry sessions and cooldowns into the next server started
        // in the same JVM.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> clearState());
        // getPlayerOrException makes the debug subcommand fail for a source that is not a player.
        // The version subcommand works from any source.
        CommandRegistrationCallback.EVENT.register((dispatcher, context, selection) -> dispatcher.register(
                Commands.literal("pig-cannon-sync")
                        .then(Commands.literal("version")
                                .executes(command -> {
                                    command.getSource().sendSuccess(
                                            () -> Component.literal("Pig Cannon Sync " + version()), false);
                                    // Returning 1 reports one success to Brigadier.
                                    return 1;
                                }))
                        .then(Commands.literal("debug")
                                .requires(PermissionPredicates.require(DEBUG_COMMAND_PERMISSION, true))
                                .executes(command -> runDebugCommand(command.getSource().getPlayerOrException())))));
        LOGGER.info("Pig Cannon Sync {} is active (targeted passenger position/equipment synchronization)", version());
    }

    /**
     * Called when vanilla starts tracking a pig for a player. The pair is recorded for evaluation at the
     * end of the tick, unless the transition came from one of our own refreshes.
     */
    public static void onPigTrackingStarted(ServerPlayer player, Pig pig) {
        TrackingKey key = new TrackingKey(player.getUUID(), pig.getUUID());
        // While beginRefresh, completeReadd or the debug probe call updatePlayer, the key sits in
        // this set, so a tracking start they trigger is ignored here.
        if (suppressedTransitions.contains(key)) {
            return;
        }

        // Storing both the entity id and the UUID lets resolve look the pig up by id and then
        // reject a different entity that has since reused that id.
        RefreshTarget target = new RefreshTarget(pig.level().dimension(), player.getUUID(), pig.getId(), pig.getUUID());

        // Several transitions for the same pair in one tick collapse to the first one recorded.
        candidates.putIfAbsent(key, target);
    }

    private static void onServerTick(MinecraftServer server) {
        evaluateCandidates(server);
        tickSessions(server);
    }

    /** Evaluate automatically without scanning tracker data unless a real carried-away transition occurred. */
    private static void evaluateCandidates(MinecraftServer server) {
        if (candidates.isEmpty()) {
            return;
        }
        // Snapshotting and clearing before the loop means any candidate added while evaluating
        // lands in the fresh map for the next tick and does not disturb this iteration.
        List<RefreshTarget> toEvaluate = List.copyOf(candidates.values());
        candidates.clear();

        for (RefreshTarget candidate : toEvaluate) {
            ResolvedRefresh resolved = resolve(server, candidate);
            if (resolved == null) {
                continue;
            }
            Entity vehicle = resolved.pig().getVehicle();
            // A session starts only when the pig has a vehicle, the player is tracking the pig,
            // and the player is not tracking the vehicle. An unmounted or untracked pig, or one
            // whose vehicle is also tracked, is dropped.
            if (vehicle == null
                    || !isTrackedBy(resolved.level(), resolved.pig().getId(), resolved.player())
                    || isTrackedBy(resolved.level(), vehicle.getId(), resolved.player())) {
                // Only a tracked pig riding an untracked vehicle needs a session.
                continue;
            }
            // Automatic sessions pass debug=false, so their tell calls stay silent unless a later
            // debug request turns debug on.
            startOrRestartSession(server, resolved, "automatic tracker mismatch", false);
        }
    }

    /**
     * Captures pig equipment changes and sends the new saddle slot to every player tracking the pig.
     */
    public static void onPigSaddleChanged(Pig pig, ItemStack saddle) {
        // Client-side levels fail the pattern and are ignored, because only a ServerLevel has a
        // chunk map with trackers.
        if (!(pig.level() instanceof ServerLevel level)) {
            return;
        }
        TrackedEntityInvoker tracker = trackerFor(level, pig.getId());
        if (tracker == null) {
            return;
        }

        // seenBy holds player connections, so membership is tested with player.connection rather
        // than with the player.
        Set<?> seenBy = tracker.pigCannonSync$getSeenBy();
        List<ServerPlayer> viewers = new ArrayList<>();
        // Only players in the pig's own level are checked. Each one currently tracking the pig
        // gets its own equipment packet.
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            if (player.level() == level && seenBy.contains(player.connection)) {
                viewers.add(player);
                sendSaddleCorrection(player, pig, saddle);
            }
        }
        // Only debug sessions for this pig report the change, and only to their own player if that
        // player is in the same level.
        for (RefreshSession session : List.copyOf(sessions.values())) {
            if (session.debug && session.target.pig().equals(pig.getUUID())) {
                ServerPlayer player = level.getServer().getPlayerList().getPlayer(session.target.player());
                if (player != null && player.level() == level) {
                    tell(true, player, pig, "saddle slot changed; sent an equipment correction to "
                            + viewers.size() + " tracking player(s)");
                }
            }
        }
    }

    private static void tickSessions(MinecraftServer server) {
        if (sessions.isEmpty()) {
            return;
        }
        // Iterates over a copy because finishSession and the passive-watch exit remove entries
        // from sessions during the loop.
        for (Map.Entry<TrackingKey, RefreshSession> entry : List.copyOf(sessions.entrySet())) {
            TrackingKey key = entry.getKey();
            RefreshSession session = entry.getValue();
            ResolvedRefresh resolved = resolve(server, session.target);
            if (resolved == null) {
                sessions.remove(key);
                continue;
            }

            // readdAtTick and lastMovementLogTick are compared against this server tick count.
            int currentTick = server.getTickCount();
            session.totalTicks++;
            Entity vehicle = resolved.pig().getVehicle();
            // The state is recomputed every tick, so a session reacts as soon as the pig dismounts
            // or the vehicle becomes tracked.
            boolean remoteVehicleNow = vehicle != null && !isTrackedBy(resolved.level(), vehicle.getId(), resolved.player());
            boolean pigTrackedNow = isTrackedBy(resolved.level(), resolved.pig().getId(), resolved.player());

            // A remote-vehicle session has done its job once the vehicle is gone or tracked. If
            // the pig is still tracked, one more absolute position is sent before the session
            // closes.
            if (session.monitorRemoteVehicle && !remoteVehicleNow) {
                if (pigTrackedNow) {
                    // One last absolute position before vanilla synchronization takes over again.
                    resolved.player().connection.send(ClientboundEntityPositionSyncPacket.of(resolved.pig()));
                }
                finishSession(resolved, key,
                        vehicle == null
                                ? "pig is no longer mounted; vanilla position synchronization has resumed"
                                : "the vehicle is now tracked normally; compatibility synchronization is no longer needed");
                continue;
            }
            // A pending re-add keeps the session alive even while the pig is briefly untracked,
            // because phase 1 of beginRefresh untracks it on purpose.
            if (session.monitorRemoteVehicle && !session.readdPending && !pigTrackedNow) {
                // Keep passive mounted watches lightweight. It is cheaper to wait for the next actual
                // carried-away transition than to resend a vehicle that vanilla has not sent at all.
                sessions.remove(key);
                tell(session.debug, resolved.player(), resolved.pig(),
                        "passive watch ended because vanilla no longer tracks the pig; it will restart automatically if the pig is sent again");
                continue;
            }

            Vec3 currentPosition = resolved.pig().position();
            double movementSquared = currentPosition.distanceToSqr(session.lastObservedPosition);
            // The exact comparison means even a tiny drift resets the quiet window. For example, a
            // 0.0005-block step gives 2.5E-7 > 0, so moved is true, but no packet is sent until
            // the pig is more than 0.001 blocks from lastSynchronizedPosition.
            boolean moved = movementSquared > 0.0D;
            session.lastObservedPosition = currentPosition;

            // Any movement cancels an in-progress verification and clears stableRefreshCompleted,
            // so a passive watch goes back to sending updates and will refresh again once the pig
            // settles.
            if (moved) {
                session.stableTicks = 0;
                session.verifyingFinalRefresh = false;
                session.verificationTicks = 0;
                session.stableRefreshCompleted = false;
                if (session.monitorRemoteVehicle
                        && pigTrackedNow
                        && currentPosition.distanceToSqr(session.lastSynchronizedPosition) > MOVEMENT_EPSILON_SQUARED) {
                    // A single absolute update per moved tick; no visibility toggle is needed.
                    resolved.player().connection.send(ClientboundEntityPositionSyncPacket.of(resolved.pig()));
                    session.lastSynchronizedPosition = currentPosition;
                    session.positionSyncPackets++;
                }
                // Movement reports are throttled to one every 20 ticks per session.
                if (currentTick - session.lastMovementLogTick >= 20) {
                    session.lastMovementLogTick = currentTick;
                    tell(session.debug, resolved.player(), resolved.pig(), String.format(Locale.ROOT,
                            "movement detected (%.3f blocks this tick at %s); sent %d position correction(s) so far",
                            Math.sqrt(movementSquared), position(resolved.pig()), session.positionSyncPackets));
                }
            } else {
                session.stableTicks++;
            }

            // Phase 2 of a resend runs on the first pass at or after readdAtTick, which
            // beginRefresh sets one tick after the removal.
            if (session.readdPending && currentTick >= session.readdAtTick) {
                completeReadd(resolved, session, key);
                // finishAfterReadd is set only by the timeout branch below, so a timed-out session
                // ends right after its last re-add.
                if (session.finishAfterReadd) {
                    finishSession(resolved, key, "session timed out; completed one last resend");
                    continue;
                }
            }

            // A refresh starts only after STABLE_TICKS_REQUIRED quiet ticks, with no resend in
            // flight, no verification running and no verified refresh already done since the last
            // move.
            if (!moved && !session.readdPending && !session.verifyingFinalRefresh
                    && !session.stableRefreshCompleted && session.stableTicks >= STABLE_TICKS_REQUIRED) {
                // Each refresh needs its own fresh quiet window.
                session.stableTicks = 0;
                // If beginRefresh returns false, verification does not start, and because
                // stableTicks was just reset, the next attempt waits another 20 quiet ticks.
                if (beginRefresh(server, resolved, session, "final refresh after movement stopped")) {
                    tell(session.debug, resolved.player(), resolved.pig(),
                            "position has been stable for " + STABLE_TICKS_REQUIRED
                                    + " ticks; issuing the final refresh");
                    session.verifyingFinalRefresh = true;
                    session.verificationTicks = 0;
                }
            }

            // Verification counts quiet ticks only after the re-add has completed. With stability
            // reached at tick T, the removal is at T, the re-add at T+1, and verification ends
            // about 20 quiet ticks later.
            if (session.verifyingFinalRefresh && !session.readdPending && !moved) {
                session.verificationTicks++;
                if (session.verificationTicks >= STABLE_TICKS_REQUIRED) {
                    // Sessions without a remote vehicle end here. Remote-vehicle sessions stay
                    // open as a passive watch, and stableRefreshCompleted blocks further stable
                    // refreshes until the pig moves.
                    if (!session.monitorRemoteVehicle) {
                        finishSession(resolved, key,
                                "finished: the pig remained stable and the server still considers it sent");
                        continue;
                    }
                    session.verifyingFinalRefresh = false;
                    session.stableRefreshCompleted = true;
                    tell(session.debug, resolved.player(), resolved.pig(),
                            "stable refresh verified; remaining on low-cost passive watch while the vehicle stays remote");
                }
            }

            // Every 100 session ticks (5 seconds), a still-unsettled session reports its counters.
            if (session.totalTicks % 100 == 0 && !session.verifyingFinalRefresh
                    && !session.stableRefreshCompleted) {
                tell(session.debug, resolved.player(), resolved.pig(), "monitoring: stable "
                        + session.stableTicks + "/" + STABLE_TICKS_REQUIRED + " ticks, resends "
                        + session.refreshAttempts + ", position-corrections "
                        + session.positionSyncPackets + ", server-tracked=" + pigTrackedNow);
            }

            // The 1200-tick (60-second) timeout applies only to sessions without a remote vehicle.
            // finishAfterReadd keeps it from firing twice.
            if (!session.monitorRemoteVehicle && session.totalTicks >= SESSION_TIMEOUT_TICKS
                    && !session.finishAfterReadd) {
                tell(session.debug, resolved.player(), resolved.pig(),
                        "60-second monitoring timeout reached; forcing one last refresh");
                session.finishAfterReadd = true;
                // If a re-add is already pending, that pending re-add finishes the session.
                // Otherwise a fresh refresh is started, and if it cannot start, the session ends
                // immediately.
                if (!session.readdPending && !beginRefresh(server, resolved, session, "timeout fallback")) {
                    finishSession(resolved, key, "session timed out; a final refresh was not possible");
                }
            }
        }
    }

    /**
     * Creates a session for the pair, or resets an existing one. Either way it immediately begins
     * a refresh unless a re-add is already pending.
     */
    private static void startOrRestartSession(MinecraftServer server, ResolvedRefresh resolved, String reason,
                                              boolean debug) {
        TrackingKey key = new TrackingKey(resolved.player().getUUID(), resolved.pig().getUUID());
        RefreshSession existing = sessions.get(key);
        Entity vehicle = resolved.pig().getVehicle();
        boolean monitorRemoteVehicle = vehicle != null
                && !isTrackedBy(resolved.level(), vehicle.getId(), resolved.player());

        // A restart resets the timers and phase flags but keeps refreshAttempts,
        // positionSyncPackets and any pending re-add, so resend numbering continues.
        if (existing != null) {
            existing.totalTicks = 0;
            existing.stableTicks = 0;
            existing.verifyingFinalRefresh = false;
            existing.verificationTicks = 0;
            existing.stableRefreshCompleted = false;
            existing.finishAfterReadd = false;
            existing.lastObservedPosition = resolved.pig().position();
            existing.lastSynchronizedPosition = resolved.pig().position();
            existing.monitorRemoteVehicle = monitorRemoteVehicle;
            // The OR lets a debug request make an automatic session verbose, but an automatic
            // restart never silences a debug session.
            existing.debug |= debug;
            tell(existing.debug, resolved.player(), resolved.pig(), "refresh monitor restarted: " + reason);
            // Starting a second removal while a re-add is pending would be redundant, because the
            // pending phase 2 will re-add the pig.
            if (!existing.readdPending) {
                beginRefresh(server, resolved, existing, reason);
            }
            return;
        }

        RefreshTarget target = new RefreshTarget(resolved.level().dimension(), resolved.player().getUUID(),
                resolved.pig().getId(), resolved.pig().getUUID());
        // monitorRemoteVehicle is fixed when the session is created here or reset on restart. It
        // decides whether the session has a timeout or a passive watch.
        RefreshSession session = new RefreshSession(target, resolved.pig().position(), server.getTickCount(),
                monitorRemoteVehicle, debug);
        sessions.put(key, session);
        tell(session.debug, resolved.player(), resolved.pig(),
                "monitor started (" + reason + ") at " + position(resolved.pig())
                        + "; refreshing now, synchronizing movement directly, then refreshing after "
                        + STABLE_TICKS_REQUIRED + " stable ticks");
        beginRefresh(server, resolved, session, reason);
    }

    /**
     * Phase 1 of a resend. It returns true only when the pig was actually removed for the player
     * and a re-add is scheduled; if no tracker exists or vanilla will not track the pig, nothing
     * is sent.
     */
    private static boolean beginRefresh(MinecraftServer server, ResolvedRefresh resolved,
                                        RefreshSession session, String reason) {
        TrackedEntityInvoker tracker = trackerFor(resolved.level(), resolved.pig().getId());
        if (tracker == null) {
            tell(session.debug, resolved.player(), resolved.pig(), "cannot refresh: no server tracker exists for this pig");
            return false;
        }
        TrackingKey key = new TrackingKey(resolved.player().getUUID(), resolved.pig().getUUID());
        // The finally block removes the suppression even if updatePlayer throws, so later genuine
        // transitions for the pair are not ignored forever.
        suppressedTransitions.add(key);
        try {
            // Let vanilla itself evaluate its normal render-distance, chunk-send, and pair-ordering rules.
            tracker.pigCannonSync$updatePlayer(resolved.player());
        } finally {
            suppressedTransitions.remove(key);
        }
        // Checking after updatePlayer means the removal is sent only for a pig that vanilla's own
        // rules would currently keep visible to this player.
        boolean trackedBeforeRemoval = tracker.pigCannonSync$getSeenBy().contains(resolved.player().connection);
        if (!trackedBeforeRemoval) {
            tell(session.debug, resolved.player(), resolved.pig(),
                    "resend deferred: vanilla does not currently consider the pig trackable");
            return false;
        }

        tracker.pigCannonSync$removePlayer(resolved.player());
        session.readdPending = true;
        // The re-add is placed on the next tick so the removal and the re-add reach the client in
        // separate ticks.
        session.readdAtTick = server.getTickCount() + 1;
        session.refreshAttempts++;

        Entity currentVehicle = resolved.pig().getVehicle();
        boolean vehicleTracked = currentVehicle != null
                && isTrackedBy(resolved.level(), currentVehicle.getId(), resolved.player());
        tell(session.debug, resolved.player(), resolved.pig(),
                "resend " + session.refreshAttempts + " phase 1: sent removal (" + reason
                        + "); vehicle-tracked=" + vehicleTracked + ", re-adding next tick");
        return true;
    }

    /**
     * Phase 2 of a resend. readdPending is cleared before the tracker check, so a vanished tracker
     * cannot leave the session waiting forever.
     */
    private static void completeReadd(ResolvedRefresh resolved, RefreshSession session, TrackingKey key) {
        TrackedEntityInvoker tracker = trackerFor(resolved.level(), resolved.pig().getId());
        session.readdPending = false;
        if (tracker == null) {
            tell(session.debug, resolved.player(), resolved.pig(), "resend phase 2 failed: the pig tracker disappeared");
            return;
        }

        suppressedTransitions.add(key);
        try {
            // Vanilla decides whether to re-add the pig, exactly as in the probe in beginRefresh.
            tracker.pigCannonSync$updatePlayer(resolved.player());
        } finally {
            suppressedTransitions.remove(key);
        }
        boolean trackedAfterReadd = tracker.pigCannonSync$getSeenBy().contains(resolved.player().connection);
        // On a successful re-add, the sync baseline moves to the current position and the saddle
        // slot is sent explicitly.
        if (trackedAfterReadd) {
            session.lastSynchronizedPosition = resolved.pig().position();
            sendSaddleCorrection(resolved.player(), resolved.pig(), resolved.pig().getItemBySlot(EquipmentSlot.SADDLE));
        }
        tell(session.debug, resolved.player(), resolved.pig(), "resend " + session.refreshAttempts
                + " phase 2: vanilla re-add attempted; server-tracked=" + trackedAfterReadd
                + ". The vanilla protocol provides no client-render acknowledgement.");
    }

    /**
     * Debug entry point. It enforces a per-player cooldown and then starts a debug session for
     * every pig in the player's level that vanilla will track for them, whether mounted or not.
     */
    private static int runDebugCommand(ServerPlayer player) {
        ServerLevel level = player.level();
        MinecraftServer server = level.getServer();
        int currentTick = server.getTickCount();
        Integer lastRunTick = debugCommandCooldowns.get(player.getUUID());
        if (lastRunTick != null) {
            int elapsedTicks = currentTick - lastRunTick;
            // A negative difference is treated as an expired cooldown.
            if (elapsedTicks >= 0 && elapsedTicks < DEBUG_COMMAND_COOLDOWN_TICKS) {
                // This is ceiling division to whole seconds. For example, elapsed 30 gives
                // (100-30+19)/20 = 4, elapsed 99 gives 1, and elapsed 0 gives 5.
                int secondsRemaining = (DEBUG_COMMAND_COOLDOWN_TICKS - elapsedTicks + 19) / 20;
                notice(player, "please wait " + secondsRemaining + " second(s) before running this again");
                return 0;
            }
        }
        // The cooldown is stamped before scanning, so a run that finds no pigs still counts.
        debugCommandCooldowns.put(player.getUUID(), currentTick);

        List<ResolvedRefresh> matches = new ArrayList<>();
        // The chunk map's entity map holds one tracker per tracked entity in this level; only the
        // pigs among them are kept.
        for (Object rawTracker : ((ChunkMapAccessor) level.getChunkSource().chunkMap).pigCannonSync$getEntityMap().values()) {
            TrackedEntityInvoker tracker = (TrackedEntityInvoker) rawTracker;
            Entity entity = tracker.pigCannonSync$getEntity();
            if (!(entity instanceof Pig pig)) {
                continue;
            }

            // Non-mounted pigs are included too. Suppress our own probe so it is not taken as a candidate.
            TrackingKey key = new TrackingKey(player.getUUID(), pig.getUUID());
            suppressedTransitions.add(key);
            try {
                // This probe can itself start tracking the pig for the player, which is why it is
                // suppressed like a refresh.
                tracker.pigCannonSync$updatePlayer(player);
            } finally {
                suppressedTransitions.remove(key);
            }
            if (tracker.pigCannonSync$getSeenBy().contains(player.connection)) {
                matches.add(new ResolvedRefresh(level, player, pig));
            }
        }

        notice(player, "debug scan found " + matches.size() + " trackable pig(s) in this dimension");
        for (ResolvedRefresh match : matches) {
            // Each match is restarted if it already has a session, so repeated debug runs also
            // turn on debug output for automatic sessions.
            startOrRestartSession(server, match, "/pig-cannon-sync debug request", true);
        }
        if (matches.isEmpty()) {
            notice(player, "nothing was resent; move closer or wait until the pig's chunk is tracked, then try again");
        }
        // The number of matches becomes the command result, which is 0 when nothing was found.
        return matches.size();
    }

    private static void finishSession(ResolvedRefresh resolved, TrackingKey key, String reason) {
        // The tracking state is read before the entry is removed so the final message reports what
        // the player saw at the end.
        boolean tracked = isTrackedBy(resolved.level(), resolved.pig().getId(), resolved.player());
        // A missing session (null) disables the message, because tell is gated on session.debug.
        RefreshSession session = sessions.remove(key);
        tell(session != null && session.debug, resolved.player(), resolved.pig(),
                reason + "; final server-tracked=" + tracked
                        + ". If it is still invisible, run /pig-cannon-sync debug again and report these messages.");
    }

    /**
     * Returns null when the dimension is unloaded, the player is offline or in another level, the
     * entity is gone, or the id now belongs to an entity other than the stored pig.
     */
    private static ResolvedRefresh resolve(MinecraftServer server, RefreshTarget target) {
        ServerLevel level = server.getLevel(target.level());
        ServerPlayer player = server.getPlayerList().getPlayer(target.player());
        if (level == null || player == null || player.level() != level) {
            return null;
        }
        Entity entity = level.getEntity(target.entityId());
        if (!(entity instanceof Pig pig) || !pig.getUUID().equals(target.pig())) {
            return null;
        }
        return new ResolvedRefresh(level, player, pig);
    }

    private static boolean isTrackedBy(ServerLevel level, int entityId, ServerPlayer player) {
        TrackedEntityInvoker tracker = trackerFor(level, entityId);
        return tracker != null && tracker.pigCannonSync$getSeenBy().contains(player.connection);
    }

    /**
     * The entity map is keyed by entity id; the result is null when the chunk map has no tracker
     * for that id.
     */
    private static TrackedEntityInvoker trackerFor(ServerLevel level, int entityId) {
        return (TrackedEntityInvoker) ((ChunkMapAccessor) level.getChunkSource().chunkMap)
                .pigCannonSync$getEntityMap().get(entityId);
    }

    private static void sendSaddleCorrection(ServerPlayer player, Pig pig, ItemStack saddle) {
        // copy() gives the packet its own stack, independent of later changes to the pig's slot.
        player.connection.send(new ClientboundSetEquipmentPacket(pig.getId(),
                List.of(Pair.of(EquipmentSlot.SADDLE, saddle.copy()))));
    }

    /**
     * When enabled, the same text goes both to the player's chat and to the server log.
     */
    private static void tell(boolean enabled, ServerPlayer player, Pig pig, String message) {
        if (!enabled) {
            return;
        }
        player.sendSystemMessage(Component.literal("[Pig Cannon Sync] " + pigLabel(pig) + " " + message));
        LOGGER.info("[{}] {} {}", player.getGameProfile().name(), pigLabel(pig), message);
    }

    private static void notice(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal("[Pig Cannon Sync] " + message));
    }

    private static String pigLabel(Pig pig) {
        // The first 8 characters of the UUID string are enough to tell pigs apart in messages
        // alongside the numeric id.
        return "pig#" + pig.getId() + "/" + pig.getUUID().toString().substring(0, 8);
    }

    private static String position(Pig pig) {
        return String.format(Locale.ROOT, "(%.3f, %.3f, %.3f)", pig.getX(), pig.getY(), pig.getZ());
    }

    /**
     * Reads the version from the mod metadata, falling back to "unknown" when the mod container is
     * not found.
     */
    private static String version() {
        return FabricLoader.getInstance().getModContainer(MOD_ID)
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
    }

    private static void clearState() {
        candidates.clear();
        sessions.clear();
        suppressedTransitions.clear();
        debugCommandCooldowns.clear();
    }

    /**
     * Identifies a session or candidate by player UUID and pig UUID, so it survives entity-id
     * changes and reconnects.
     */
    private record TrackingKey(UUID player, UUID pig) {
    }

    /**
     * Holds stable identifiers only; resolve turns these into live objects each tick.
     */
    private record RefreshTarget(ResourceKey<Level> level, UUID player, int entityId, UUID pig) {
    }

    private record ResolvedRefresh(ServerLevel level, ServerPlayer player, Pig pig) {
    }

    /**
     * Mutable per-pair state, read and written by tickSessions, startOrRestartSession,
     * beginRefresh and completeReadd.
     */
    private static final class RefreshSession {
        private final RefreshTarget target;
        /**
         * Position at the previous tick, used to decide whether the pig moved.
         */
        private Vec3 lastObservedPosition;
        /**
         * Position last sent to the client as an absolute update or via re-add, used with the
         * epsilon to skip redundant packets.
         */
        private Vec3 lastSynchronizedPosition;
        private int totalTicks;
        private int stableTicks;
        private int refreshAttempts;
        private int positionSyncPackets;
        private int lastMovementLogTick;
        /**
         * Server tick on or after which completeReadd runs. It is meaningful only while
         * readdPending is true.
         */
        private int readdAtTick;
        private int verificationTicks;
        private boolean readdPending;
        private boolean verifyingFinalRefresh;
        private boolean stableRefreshCompleted;
        private boolean finishAfterReadd;
        private boolean debug;
        /**
         * True when the pig was riding a vehicle the player did not track at start or restart.
         * Such sessions have no timeout and end when that condition clears.
         */
        private boolean monitorRemoteVehicle;

        private RefreshSession(RefreshTarget target, Vec3 initialPosition, int startTick, boolean monitorRemoteVehicle,
                               boolean debug) {
            this.target = target;
            this.lastObservedPosition = initialPosition;
            this.lastSynchronizedPosition = initialPosition;
            // Report the first movement immediately.
            this.lastMovementLogTick = startTick - 20;
            this.monitorRemoteVehicle = monitorRemoteVehicle;
            this.debug = debug;
        }
    }
}
