// Stand-in for Minecraft's ServerPlayer: a player with a permission level and the last message shown to it.
package net.minecraft.server.level;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final int permissionLevel;
    private Component lastClientMessage;

    public ServerPlayer(ServerLevel level, int permissionLevel) {
        super(level);
        this.permissionLevel = permissionLevel;
    }

    public void displayClientMessage(Component message, boolean overlay) {
        lastClientMessage = message;
    }

    public Component getLastClientMessage() {
        return lastClientMessage;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(((ServerLevel) level()).getServer(), permissionLevel, this);
    }
}
