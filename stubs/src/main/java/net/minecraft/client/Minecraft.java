// Stand-in for Minecraft: the client: its start, title screen, world join and leave, 20 Hz ticks with the
// integrated server beside them, ~60 frames a second, and the typed lines that stand in for keys and chat.
package net.minecraft.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.File;
import java.util.Locale;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.Vec3;

public class Minecraft {
    /** The stand-in world: a stone floor at y = SPAWN_Y - 1 around the spawn point (0, SPAWN_Y, 0). */
    public static final int SPAWN_Y = 101;
    private static final long TICK_NANOS = 50_000_000L;
    private static Minecraft instance;

    public final File gameDirectory = FabricLoader.getInstance().getGameDir().toFile();
    public final Options options = new Options();
    public final Gui gui = new Gui();
    public final GameRenderer gameRenderer = new GameRenderer(this);
    public final AvatarRenderer avatarRenderer = new AvatarRenderer();
    private final TextureManager textureManager = new TextureManager();
    private final CommandDispatcher<FabricClientCommandSource> commands = new CommandDispatcher<>();
    public LocalPlayer player;
    public ClientLevel level;
    private MinecraftServer server;
    private volatile boolean running = true;
    private long lastTick = System.nanoTime();

    public static Minecraft getInstance() { return instance; }
    public MinecraftServer getSingleplayerServer() { return server; }
    public TextureManager getTextureManager() { return textureManager; }
    /**
     * A new storage source is built on each call, whereas Minecraft keeps one and returns it each
     * time.
     */
    public LevelStorageSource getLevelSource() { return new LevelStorageSource(gameDirectory.toPath().resolve("saves")); }
    public WorldOpenFlows createWorldOpenFlows() { return new WorldOpenFlows(this); }
    /** The stand-in has no pause menu. */
    public boolean isPaused() { return false; }
    public boolean isRunning() { return running; }
    public void stop() { running = false; }

    /** Starts the client: the mods' entrypoints, client commands, CLIENT_STARTED, then the title screen. */
    public static Minecraft start() {
        instance = new Minecraft();
        FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
        ClientCommandRegistrationCallback.EVENT.invoke(c -> c.register(instance.commands, null));
        ClientLifecycleEvents.CLIENT_STARTED.invoke(l -> l.onClientStarted(instance));
        instance.gui.setScreen(new TitleScreen());
        return instance;
    }

    /** The client stops: CLIENT_STOPPING. */
    public void close() {
        running = false;
        ClientLifecycleEvents.CLIENT_STOPPING.invoke(l -> l.onClientStopping(this));
    }

    /** Joins a fresh integrated server's flat world at the spawn point. */
    public void joinWorld(GameType gameMode) {
        server = new MinecraftServer("Player", gameMode);
        level = new ClientLevel();
        server.level.client = level;
        // As the join screen waits for the terrain around the spawn point.
        level.getChunkSource().loadAround(0, 0, 4);
        for (int x = -24; x <= 24; x++)
            for (int z = -24; z <= 24; z++) server.level.setBlock(new BlockPos(x, SPAWN_Y - 1, z), new BlockState(Blocks.STONE));
        player = new LocalPlayer(level, "Player", new ClientPacketListener(server));
        player.setId(server.player.getId());
        player.setGameMode(gameMode);
        level.addFreshEntity(player);
        server.respawn(new BlockPos(0, SPAWN_Y, 0));
        syncFromServer();
        gui.setScreen(null);
    }

    /** Save and Quit: back to the title screen. */
    public void disconnect() {
        // Only the references are dropped here, whereas Minecraft's disconnect also saves the
        // world and halts the integrated server.
        server = null;
        level = null;
        player = null;
        gui.setScreen(new TitleScreen());
    }

    /** Runs frames, about 60 a second, for this long or until the game stops. */
    public void runFor(long millis) {
        long end = System.nanoTime() + millis * 1_000_000;
        while (running && System.nanoTime() < end) {
            long now = System.nanoTime();
            for (int i = 0; now - lastTick >= TICK_NANOS && i < 10; i++) {
                lastTick += TICK_NANOS;
                tick();
            }
            if (now - lastTick >= TICK_NANOS) lastTick = now;
            float partialTick = Math.min(1.0f, (now - lastTick) / (float) TICK_NANOS);
            DeltaTracker deltaTracker = runsNormally -> partialTick;
            gameRenderer.update(deltaTracker);
            gameRenderer.render(deltaTracker);
            try {
                Thread.sleep(16);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** One client tick, then one tick of the integrated server. */
    public void tick() {
        if (level != null) {
            syncFromServer();
            // The radius is fixed at four chunks, whereas Minecraft takes it from the render
            // distance in the options.
            level.getChunkSource().loadAround(player.blockPosition().getX() >> 4, player.blockPosition().getZ() >> 4, 4);
            player.tick();
            level.entities.removeIf(Entity::isRemoved);
        }
        ClientTickEvents.END_CLIENT_TICK.invoke(l -> l.onEndTick(this));
        if (level != null) {
            syncToServer();
            // The integrated server ticks here on the client's thread, right after the client
            // tick, whereas in Minecraft it runs on its own server thread.
            server.tick();
            syncFromServer();
        }
    }

    /** What movement packets tell the server. */
    private void syncToServer() {
        ServerPlayer sp = server.player;
        double dy = player.getY() - sp.getY();
        sp.setPos(player.position());
        sp.setYRot(player.getYRot());
        sp.yBodyRot = player.yBodyRot;
        sp.shiftKeyDown = player.shiftKeyDown;
        sp.sprinting = player.sprinting;
        sp.setOnGround(player.onGround());
        if (!player.isFallFlying()) sp.setFallFlying(false);
        sp.checkFallDamage(dy, player.onGround());
    }

    /** What the server's packets tell the client about its player. */
    private void syncFromServer() {
        ServerPlayer sp = server.player;
        player.setHealth(sp.getHealth());
        if (player.gameMode() != sp.gameMode()) player.setGameMode(sp.gameMode());
        player.mainHand = sp.mainHand;
        player.chest = sp.chest;
        player.setFallFlying(sp.isFallFlying());
        if (sp.getVehicle() != player.getVehicle()) {
            if (sp.getVehicle() == null) player.stopRiding(); else player.startRiding(sp.getVehicle());
        }
        if (sp.teleportedTo != null) {
            player.setPos(sp.teleportedTo);
            player.xo = sp.getX();
            player.yo = sp.getY();
            player.zo = sp.getZ();
            player.setYRot(sp.getYRot());
            player.setDeltaMovement(Vec3.ZERO);
            player.resetFallDistance();
            sp.teleportedTo = null;
        }
    }

    /** A typed line: a command, a key held (+NAME) or released (-NAME), or play, f3, leave, quit. */
    @SuppressWarnings("deprecation")
    public void handleLine(String typed) {
        String line = typed.trim();
        if (line.startsWith("/")) {
            String command = line.substring(1);
            if (commands.hasRoot(command.split(" ")[0])) {
                try {
                    commands.execute(command, new FabricClientCommandSource());
                } catch (CommandSyntaxException e) {
                    gui.addMessage(Component.literal(e.getMessage()));
                }
            } else if (player != null) {
                player.connection.sendCommand(command);
            }
        } else if (line.startsWith("+") || line.startsWith("-")) {
            String name = line.substring(1);
            options.keyMappings.stream().filter(k -> k.name.equals(name)).forEach(k -> k.setDown(line.startsWith("+")));
        } else if (line.equals("play") && level == null) {
            if (getLevelSource().levelExists("New World")) {
                createWorldOpenFlows().openWorld("New World", () -> gui.setScreen(new TitleScreen()));
            } else {
                createWorldOpenFlows().createFreshLevel("New World", new LevelSettings("New World", GameType.SURVIVAL,
                        LevelSettings.DifficultySettings.DEFAULT, true, WorldDataConfiguration.DEFAULT),
                        SelectWorldScreen.TEST_OPTIONS, WorldPresets::createNormalWorldDimensions, new TitleScreen());
            }
        } else if (line.equals("f3") && player != null) {
            System.out.println(String.format(Locale.ROOT, "[f3] pos=(%.2f, %.2f, %.2f) health=%.1f pose=%s dimensions=%.2fx%.2f eyes=%.2f",
                    player.getX(), player.getY(), player.getZ(), player.getHealth(), player.getPose(),
                    player.dimensions().width(), player.dimensions().height(), player.dimensions().eyeHeight()));
        } else if (line.equals("leave") && level != null) {
            disconnect();
        } else if (line.equals("quit")) {
            stop();
        }
    }
}
