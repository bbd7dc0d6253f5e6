// Stand-in for Minecraft: the frame buffer's size.
package com.mojang.blaze3d.pipeline;

public record RenderTarget(int width, int height) {}
