// Stand-in for Minecraft: saves the frame as a PNG; the stand-in draws nothing, so it is blank.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;

public final class Screenshot {
    private Screenshot() {}

    public static void grab(File gameDirectory, String name, RenderTarget target, int downscale, Consumer<Component> callback) {
        File file = new File(new File(gameDirectory, "screenshots"), name);
        try {
            file.getParentFile().mkdirs();
            // Writes an all-black image of the downscaled size, unlike Minecraft, which reads the
            // frame's pixels from the render target.
            ImageIO.write(new BufferedImage(target.width() / downscale, target.height() / downscale, BufferedImage.TYPE_INT_RGB), "png", file);
            // The message is a plain literal, where Minecraft sends a translated one that links to
            // the saved file.
            callback.accept(Component.literal("Saved screenshot as " + name));
        } catch (IOException e) {
            callback.accept(Component.literal("Couldn't save screenshot: " + e.getMessage()));
        }
    }
}
