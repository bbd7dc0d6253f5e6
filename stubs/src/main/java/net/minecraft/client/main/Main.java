// Stand-in for Minecraft: starts the game; lines typed on standard input stand in for the keyboard and chat.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.client.Minecraft;

public final class Main {
    private Main() {}

    public static void main(String[] args) {
        Minecraft mc = Minecraft.start();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
                // end of input, as for a closed terminal
            }
            lines.add("quit");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        while (mc.isRunning()) {
            // One typed line a frame, as fast as a person could type.
            String line = lines.poll();
            if (line != null) mc.handleLine(line);
            mc.runFor(16);
        }
        mc.close();
        System.exit(0);
    }
}
