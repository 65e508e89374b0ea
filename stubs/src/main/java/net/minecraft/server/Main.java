// Stand-in for the NeoForge dedicated server's start: loads the mod named on the command line the way
// the host does, starts a server on run/world, then runs each console line as a command until "stop"
// or the end of input.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.commands.CommandSourceStack;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

public final class Main {
    /** What the host keeps of a loaded mod: its container and the command tree it registered into. */
    public record LoadedMod(ModContainer container, CommandDispatcher<CommandSourceStack> dispatcher) {
    }

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        LoadedMod mod = load(args[0]);
        CommandSourceStack console = start(Path.of("run", "world")).createCommandSourceStack();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && !line.strip().equals("stop"); line = input.readLine()) {
            if (line.isBlank()) {
                continue;
            }
            try {
                mod.dispatcher().execute(line.strip().replaceFirst("^/", ""), console);
            } catch (CommandSyntaxException e) {
                System.out.println(e.getMessage());
            }
        }
    }

    /** Constructs the mod on a new mod bus, posts common setup, then lets it register its commands. */
    public static LoadedMod load(String modClass) throws ReflectiveOperationException {
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer();
        Class.forName(modClass).getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
        modBus.post(new FMLCommonSetupEvent());
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        return new LoadedMod(container, dispatcher);
    }

    /** Makes a server on the world folder and announces that it has started. */
    public static MinecraftServer start(Path worldFolder) {
        MinecraftServer server = new MinecraftServer(worldFolder);
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        return server;
    }
}
