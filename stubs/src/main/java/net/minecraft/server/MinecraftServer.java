// Stand-in for Minecraft: the integrated server: its world, player, tick and the commands the harness sends.
package net.minecraft.server;

import java.util.Comparator;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class MinecraftServer {
    public final ServerLevel level = new ServerLevel();
    public final ServerPlayer player;
    /** A vanilla server has none of the mod's payload receivers. */
    public boolean modded = true;
    private final PlayerList playerList = new PlayerList();

    public MinecraftServer(String playerName, GameType gameMode) {
        player = new ServerPlayer(level, playerName);
        player.setGameMode(gameMode);
        level.addFreshEntity(player);
        playerList.getPlayers().add(player);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public void tick() {
        for (Entity e : List.copyOf(level.entities)) e.tick();
        level.entities.removeIf(Entity::isRemoved);
        ServerTickEvents.END_SERVER_TICK.invoke(l -> l.onEndTick(this));
    }

    public void handlePlayerCommand(ServerboundPlayerCommandPacket packet) {
        // Only being off the ground is checked in this stub, whereas the game also needs a glider
        // item equipped and rules out water and levitation.
        if (packet.action() == ServerboundPlayerCommandPacket.Action.START_FALL_FLYING && !player.onGround()) {
            player.setFallFlying(true);
        }
    }

    public void respawn(BlockPos spawn) {
        player.setHealth(player.getMaxHealth());
        player.teleportTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0);
    }

    /** Runs a command as the player; those the stand-in does not know are logged and ignored. */
    public void runCommand(String command) {
        String[] a = command.trim().split(" +");
        switch (a[0]) {
            case "fill" -> {
                // The game parses the whole block state, whereas this stub keeps only the first
                // property's value, for example "north" from oak_stairs[facing=north], and uses
                // south when no property is given.
                String[] block = a[7].split("[\\[\\]=]");
                BlockState state = new BlockState(Blocks.BY_NAME.get(block[0]), block.length > 2 ? block[2] : "south");
                int x1 = Integer.parseInt(a[1]), y1 = Integer.parseInt(a[2]), z1 = Integer.parseInt(a[3]);
                int x2 = Integer.parseInt(a[4]), y2 = Integer.parseInt(a[5]), z2 = Integer.parseInt(a[6]);
                for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++)
                    for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++)
                        for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) level.setBlock(new BlockPos(x, y, z), state);
            }
            // The target in a[1] is ignored and the player always moves in this stub, whereas the
            // game teleports whatever the target names.
            case "tp" -> player.teleportTo(Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]),
                    a.length > 5 ? Float.parseFloat(a[5]) : player.getYRot());
            case "summon" -> {
                Entity e = a[1].endsWith("boat") ? new Entity(a[1], level, EntityDimensions.scalable(1.375f, 0.5625f))
                        : new LivingEntity(a[1], level, EntityDimensions.scalable(0.6f, 1.95f), 20);
                e.setPos(Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]));
                level.addFreshEntity(e);
            }
            case "kill" -> select(a[1]).forEach(e -> {
                if (e instanceof LivingEntity l) l.hurtServer(level, new DamageSource("generic_kill", null, null), Float.MAX_VALUE);
                else e.discard();
            });
            case "gamemode" -> player.setGameMode(GameType.valueOf(a[1].toUpperCase()));
            case "effect" -> {
                // Any instant_health effect refills health to the maximum in this stub, whereas
                // the game heals an amount that grows with the amplifier; other effects do nothing
                // here.
                if (a[3].equals("instant_health")) player.setHealth(player.getMaxHealth());
            }
            case "ride" -> {
                if (a[2].equals("dismount")) player.stopRiding();
                else select(a[3]).stream().findFirst().ifPresent(player::startRiding);
            }
            case "item" -> {
                ItemStack item = new ItemStack(a[6]);
                // Any slot other than armor.chest fills the main hand in this stub, whereas the
                // game uses the named slot.
                if (a[4].equals("armor.chest")) player.chest = item; else player.mainHand = item;
            }
            default -> System.out.println("[server] ignored command: " + command);
        }
    }

    /** @s, or @e with an optional type=[!]name, nearest first. */
    private List<Entity> select(String selector) {
        if (selector.equals("@s")) return List.of(player);
        int t = selector.indexOf("type=");
        String type = t < 0 ? null : selector.substring(t + 5).split("[,\\]]")[0];
        return level.entities.stream().filter(e -> type == null
                        || (type.startsWith("!") ? !e.type.equals(type.substring(1)) : e.type.equals(type)))
                .sorted(Comparator.comparingDouble(e -> e.distanceTo(player))).toList();
    }
}
