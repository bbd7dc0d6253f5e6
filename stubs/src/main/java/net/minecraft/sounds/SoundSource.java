// Stand-in for Minecraft: the sound volume sliders.
package net.minecraft.sounds;

public enum SoundSource { MASTER, MUSIC, BLOCKS, HOSTILE, PLAYERS }
