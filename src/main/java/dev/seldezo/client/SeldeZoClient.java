/*
 * Client entry point that ties the model's lifecycle to client start and stop, registers the test
 * harness, and adds the client-side /mario command. The on and off subcommands toggle the state
 * through MarioClient, while cap builds one subcommand per cap, each with a default duration and
 * an optional seconds argument.
 */
package dev.seldezo.client;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.seldezo.client.dev.MarioTestHarness;
import dev.seldezo.client.sm64.SM64;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.minecraft.network.chat.Component;

/** Entrée client : démarrage et arrêt du modèle, et la commande /mario. */
public class SeldeZoClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // Initialisation waits until the client has finished starting, and despawn is called as
        // soon as it begins stopping.
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> MarioClient.init());
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> MarioClient.despawn());

        MarioTestHarness.register();

        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(
                ClientCommands.literal("mario")
                        .then(ClientCommands.literal("on").executes(ctx -> {
                            MarioClient.setEnabled(true);
                            ctx.getSource().sendFeedback(Component.literal("It's-a me, Mario!"));
                            // Brigadier takes the returned int as the command result; 1 marks
                            // success.
                            return 1;
                        }))
                        .then(ClientCommands.literal("off").executes(ctx -> {
                            MarioClient.setEnabled(false);
                            ctx.getSource().sendFeedback(Component.literal("Steve est de retour."));
                            return 1;
                        }))
                        // /mario cap <wing|metal|vanish> [secondes]
                        .then(ClientCommands.literal("cap")
                                .then(capCommand("wing", SM64.MARIO_WING_CAP, 40))
                                .then(capCommand("metal", SM64.MARIO_METAL_CAP, 20))
                                .then(capCommand("vanish", SM64.MARIO_VANISH_CAP, 20)))
        ));
    }

    /**
     * Each cap gets two executors: with no argument it uses defaultSeconds (wing 40, metal and
     * vanish 20), and with one the argument type bounds seconds to 1 through 600, so /mario cap
     * metal 90 gives the metal cap for 90 seconds while 0 or 601 is rejected before giveCap runs.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> capCommand(String name, int flag, int defaultSeconds) {
        return ClientCommands.literal(name)
                .executes(ctx -> { MarioClient.giveCap(flag, defaultSeconds); return 1; })
                .then(ClientCommands.argument("seconds", IntegerArgumentType.integer(1, 600))
                        .executes(ctx -> {
                            MarioClient.giveCap(flag, IntegerArgumentType.getInteger(ctx, "seconds"));
                            return 1;
                        }));
    }
}
