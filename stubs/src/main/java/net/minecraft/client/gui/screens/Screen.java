// Stand-in for Minecraft: a screen shown over the game.
package net.minecraft.client.gui.screens;

public class Screen {}
