// Stand-in for Minecraft's CommandSourceStack: who runs a command (the console, or a player), at what
// permission level, and the feedback it was given. The console prints its feedback.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final int permissionLevel;
    private final ServerPlayer player;
    private final List<String> feedback = new ArrayList<>();

    public CommandSourceStack(MinecraftServer server, int permissionLevel, ServerPlayer player) {
        this.server = server;
        this.permissionLevel = permissionLevel;
        this.player = player;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) {
            throw new CommandSyntaxException("A player is required to run this command here");
        }
        return player;
    }

    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        record(message.get().getString());
    }

    public void sendFailure(Component message) {
        record(message.getString());
    }

    /** Every line of feedback this source was given, oldest first. */
    public List<String> getFeedback() {
        return feedback;
    }

    private void record(String message) {
        feedback.add(message);
        if (player == null) {
            System.out.println(message);
        }
    }
}
