// Stand-in for Minecraft: the client's connection, handing packets and commands to the integrated server.
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.server.MinecraftServer;

public record ClientPacketListener(MinecraftServer server) {
    public void send(ServerboundPlayerCommandPacket packet) {
        server.handlePlayerCommand(packet);
    }

    public void sendCommand(String command) {
        server.runCommand(command);
    }
}
