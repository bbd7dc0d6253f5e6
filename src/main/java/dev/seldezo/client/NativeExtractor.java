/*
 * Copies the bundled Windows x64 native library out of the jar into the game's seldezo folder and
 * returns the path to load it from. Other systems are refused before any file is touched, the file
 * is rewritten only when its bytes differ from the bundled copy, and a temporary copy is used when
 * the existing file can't be overwritten.
 */
package dev.seldezo.client;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import net.fabricmc.loader.api.FabricLoader;

/** Extrait la sm64.dll embarquée dans le jar vers le dossier seldezo/ du jeu. */
public final class NativeExtractor {
    private static final String RESOURCE = "/natives/windows-x86_64/sm64.dll";

    private NativeExtractor() {}

    public static Path extractDll() throws IOException {
        String os = System.getProperty("os.name", "").toLowerCase();
        String arch = System.getProperty("os.arch", "");
        if (!os.contains("win") || !(arch.equals("amd64") || arch.equals("x86_64"))) {
            throw new IOException("SeldeZo ne contient pour l'instant que la bibliothèque Windows x64 "
                    + "(système : " + os + " " + arch + ")");
        }

        byte[] bytes;
        try (InputStream in = NativeExtractor.class.getResourceAsStream(RESOURCE)) {
            if (in == null) throw new IOException("sm64.dll absente du jar de SeldeZo");
            bytes = in.readAllBytes();
        }

        Path dir = FabricLoader.getInstance().getGameDir().resolve("seldezo");
        Files.createDirectories(dir);
        Path dll = dir.resolve("sm64.dll");

        // Comparing contents byte for byte skips the write when the file is already current, so an
        // up-to-date library that is locked doesn't reach the fallback.
        if (!Files.exists(dll) || !Arrays.equals(Files.readAllBytes(dll), bytes)) {
            try {
                Files.write(dll, bytes);
            } catch (IOException locked) {
                // Fichier non inscriptible (DLL verrouillée) : on écrit une copie temporaire.
                dll = Files.createTempFile(dir, "sm64-", ".dll");
                Files.write(dll, bytes);
                // The temporary copy is deleted when the JVM exits, so each fallback leaves a
                // fresh, uniquely named file.
                dll.toFile().deleteOnExit();
            }
        }
        return dll;
    }
}
