/*
 * Bootstraps the mod: the constructor registers a server config spec, subscribes the spawn,
 * hostile-removal, claim-protection and item-blacklist handlers and this instance to the game
 * event bus, and adds a common-setup listener on the mod bus. Common setup logs which claim
 * integrations are available. Command registration hands the dispatcher to SafeSpawnCommands, and
 * server start refreshes the server team through FtbIntegration.
 */
package com.fendafen;

import com.fendafen.command.SafeSpawnCommands;
import com.fendafen.config.FendaFenConfig;
import com.fendafen.integration.CarryOnIntegration;
import com.fendafen.integration.FtbIntegration;
import com.fendafen.integration.OpacIntegration;
import com.fendafen.player.ClaimItemBlacklistHandler;
import com.fendafen.player.ServerClaimPlayerProtectionHandler;
import com.fendafen.spawn.HostileRemovalHandler;
import com.fendafen.spawn.HostileSpawnHandler;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(FendaFenMod.MOD_ID)
public class FendaFenMod {
    public static final String MOD_ID = "safespawn";
    private static final Logger LOGGER = LoggerFactory.getLogger(FendaFenMod.class);

    public FendaFenMod(IEventBus modEventBus, ModContainer modContainer) {
        // A SERVER-type config is loaded per running server, so its values are only readable once
        // a server has started.
        modContainer.registerConfig(ModConfig.Type.SERVER, FendaFenConfig.SPEC);

        NeoForge.EVENT_BUS.register(new HostileSpawnHandler());
        NeoForge.EVENT_BUS.register(new HostileRemovalHandler());
        NeoForge.EVENT_BUS.register(new ServerClaimPlayerProtectionHandler());
        NeoForge.EVENT_BUS.register(new ClaimItemBlacklistHandler());
        // Registering this instance lets the two @SubscribeEvent methods below receive game-bus
        // events; common setup fires on the mod bus instead, hence the separate listener.
        NeoForge.EVENT_BUS.register(this);
        CarryOnIntegration.register();

        modEventBus.addListener(this::onCommonSetup);
    }

    private void onCommonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers the logging to the main thread after the parallel setup phase.
        event.enqueueWork(() -> {
            OpacIntegration.logAvailability();
            FtbIntegration.logAvailability();
            LOGGER.info("Safe Spawn loaded (NeoForge 1.21.1, server-side only).");
        });
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        SafeSpawnCommands.register(event.getDispatcher());
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        // Runs at server start because this is the first point where the server instance exists.
        FtbIntegration.refreshServerTeam(event.getServer());
    }
}
