// Stand-in for Minecraft: a new world's name, game mode and rules.
package net.minecraft.world.level;

public record LevelSettings(String levelName, GameType gameType, DifficultySettings difficulty, boolean allowCommands,
        WorldDataConfiguration dataConfiguration) {
    public record DifficultySettings(String difficulty, boolean hardcore) {
        public static final DifficultySettings DEFAULT = new DifficultySettings("normal", false);
    }
}
