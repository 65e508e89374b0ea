package com.fendafen;

import com.fendafen.integration.OpacAdminIntegration;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import xaero.pac.common.server.api.OpenPACServerAPI;
import xaero.pac.common.server.player.config.PlayerConfig;

/**
 * Loads the mod once per test run as the stand-in start does, and starts a new server on a fresh
 * world folder for every test. Config values a test sets are put back after it.
 */
abstract class ServerTestBase {
    static final Main.LoadedMod MOD = load();

    @TempDir
    Path world;
    MinecraftServer server;
    ServerLevel level;
    CommandSourceStack console;
    private final Deque<Runnable> restore = new ArrayDeque<>();

    private static Main.LoadedMod load() {
        try {
            return Main.load(FendaFenMod.class.getName());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @BeforeEach
    void startServer() {
        // The OPAC undo point is kept across servers in one JVM; each test starts without one.
        OpacAdminIntegration.clearUndo();
        server = Main.start(world);
        level = server.overworld();
        console = server.createCommandSourceStack();
    }

    @AfterEach
    void restoreConfig() {
        restore.forEach(Runnable::run);
    }

    <T> void set(ModConfigSpec.ConfigValue<T> value, T setting) {
        T old = value.get();
        restore.addFirst(() -> value.set(old));
        value.set(setting);
    }

    /** The command's result, or -1 when the dispatcher refuses it for this source. */
    static int run(CommandSourceStack source, String command) {
        try {
            return MOD.dispatcher().execute(command, source);
        } catch (CommandSyntaxException e) {
            return -1;
        }
    }

    int run(String command) {
        return run(console, command);
    }

    /** The console's latest feedback line. */
    String said() {
        List<String> feedback = console.getFeedback();
        return feedback.get(feedback.size() - 1);
    }

    /** What the mod has logged so far in this test run. */
    static String log() throws IOException {
        return Files.readString(Path.of(System.getProperty("org.slf4j.simpleLogger.logFile")));
    }

    static <E extends Event> E post(E event) {
        return NeoForge.EVENT_BUS.post(event);
    }

    /** Places the entity in the middle of the chunk. */
    static <E extends Entity> E at(E entity, int chunkX, int chunkZ) {
        entity.setPos(chunkX * 16 + 8, 64, chunkZ * 16 + 8);
        return entity;
    }

    Monster zombie(int chunkX, int chunkZ) {
        return at(new Monster(EntityType.ZOMBIE, level), chunkX, chunkZ);
    }

    static boolean spawnCancelled(Mob mob, MobSpawnType type) {
        return post(new FinalizeSpawnEvent(mob, type)).isSpawnCancelled();
    }

    PlayerConfig serverConfig() {
        return OpenPACServerAPI.get(server).getPlayerConfigs().getServerClaimConfig();
    }

    /** Claims the chunk in OPAC; a server claim is owned by PlayerConfig.SERVER_CLAIM_UUID. */
    void claim(int chunkX, int chunkZ, UUID owner, int subConfigIndex) {
        OpenPACServerAPI.get(server).getServerClaimsManager()
                .claim(Level.OVERWORLD.location(), chunkX, chunkZ, owner, subConfigIndex);
    }
}
