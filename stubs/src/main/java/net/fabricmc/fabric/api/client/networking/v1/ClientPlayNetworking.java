// Stand-in for Fabric API: sends payloads through their codec to the integrated server's receivers.
package net.fabricmc.fabric.api.client.networking.v1;

import io.netty.buffer.Unpooled;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {}

    /** True only in a world whose server registered both the codec and a receiver of this type. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        MinecraftServer server = Minecraft.getInstance().getSingleplayerServer();
        return server != null && server.modded && Minecraft.getInstance().player != null
                && PayloadTypeRegistry.serverboundPlay().codecs.containsKey(type)
                && ServerPlayNetworking.RECEIVERS.containsKey(type);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void send(CustomPacketPayload payload) {
        if (!canSend(payload.type())) throw new IllegalStateException("Server does not accept " + payload.type().id());
        StreamCodec codec = PayloadTypeRegistry.serverboundPlay().codecs.get(payload.type());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, payload);
        CustomPacketPayload received = (CustomPacketPayload) codec.decode(buf);
        // Calls the server's receiver right away on the calling thread, whereas Fabric sends the
        // packet over the connection and the server handles it later.
        MinecraftServer server = Minecraft.getInstance().getSingleplayerServer();
        ((ServerPlayNetworking.PlayPayloadHandler) ServerPlayNetworking.RECEIVERS.get(payload.type()))
                .receive(received, new ServerPlayNetworking.Context(server.player));
    }
}
