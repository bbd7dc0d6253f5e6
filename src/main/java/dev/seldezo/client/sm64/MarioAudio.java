/*
 * Streams libsm64's mixed audio to the system sound output on a daemon thread. About every 33.3
 * ms, run calls audioTick while holding LibSM64.LOCK, scales the samples by the volume supplier,
 * packs them little-endian and writes them to a SourceDataLine. stop clears the volatile flag and
 * waits briefly for the loop to drain and close the line. Any exception ends the loop and is
 * logged.
 */
package dev.seldezo.client.sm64;

import dev.seldezo.SeldeZo;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.util.function.DoubleSupplier;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Drives libsm64's audio mixer on its own thread, calling sm64_audio_tick about every 1/30th of
 * a second and writing the stereo 16-bit output into a javax.sound line.
 */
public final class MarioAudio implements Runnable {

    private static final int SAMPLE_RATE = 32_000;
    /** Number of frames libsm64 aims to keep queued in the line. */
    private static final int DESIRED_QUEUED = 1100;
    /**
     * Integer division gives 33,333,333 ns, about 0.33 ns short of a true thirtieth.
     */
    private static final long FRAME_NANOS = 1_000_000_000L / 30; // 33.33 ms

    private final DoubleSupplier volume;
    private volatile boolean running = true;
    private Thread thread;

    public MarioAudio(DoubleSupplier volume) {
        this.volume = volume;
    }

    public void start() {
        thread = new Thread(this, "SeldeZo SM64 audio");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        running = false;
        if (thread != null) {
            try {
                // Waits at most 500 ms; the thread is a daemon, so one still running afterwards
                // does not keep the JVM alive.
                thread.join(500);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void run() {
        AudioFormat format = new AudioFormat(SAMPLE_RATE, 16, 2, true, false);
        try (Arena arena = Arena.ofConfined()) {
            SourceDataLine line = AudioSystem.getSourceDataLine(format);
            // 25600 bytes / 4 per stereo frame = 6400 frames, which is 0.2 s at 32000 Hz.
            line.open(format, 25600); // ~200ms line
            line.start();
            // 544 * 2 * 4 = 4352 bytes holds the frames * 4 shorts read below for frame counts up
            // to 544.
            MemorySegment native16 = arena.allocate(544L * 2 * 4, 8);
            byte[] bytes = new byte[544 * 2 * 4];
            long next = System.nanoTime();
            while (running) {
                // Frames still queued in the line (4 bytes per stereo frame).
                int queuedFrames = (line.getBufferSize() - line.available()) / 4;
                int frames;
                LibSM64.LOCK.lock();
                try {
                    frames = LibSM64.audioTick(queuedFrames, DESIRED_QUEUED, native16);
                } finally {
                    LibSM64.LOCK.unlock();
                }
                int samples = frames * 2 * 2;
                double vol = volume.getAsDouble();
                for (int i = 0; i < samples; i++) {
                    // The scaled value is truncated to int, then written low byte first to match
                    // the little-endian format.
                    int s = (int) (native16.getAtIndex(ValueLayout.JAVA_SHORT, i) * vol);
                    bytes[2 * i] = (byte) s;
                    bytes[2 * i + 1] = (byte) (s >> 8);
                }
                line.write(bytes, 0, samples * 2);
                next += FRAME_NANOS;
                long sleep = next - System.nanoTime();
                if (sleep > 0) {
                    Thread.sleep(sleep / 1_000_000, (int) (sleep % 1_000_000));
                } else if (sleep < -5 * FRAME_NANOS) {
                    next = System.nanoTime(); // fell far behind: resync
                }
            }
            line.drain();
            line.close();
        } catch (Exception e) {
            SeldeZo.LOGGER.error("SM64 audio stopped", e);
        }
    }
}
