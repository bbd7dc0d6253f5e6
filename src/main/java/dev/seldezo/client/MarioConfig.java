/*
 * Loads and saves the mod's settings as pretty-printed JSON in the loader's config directory, with
 * Gson mapping the public fields directly. load reads the file when present and falls back to
 * defaults otherwise, writing those defaults out only when no file existed, so an unreadable file
 * is left on disk untouched.
 */
package dev.seldezo.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.seldezo.SeldeZo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Configuration du mod, dans config/seldezo.json.
 */
public final class MarioConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Chemin de la ROM. Vide, on cherche une ROM dans le dossier seldezo/ du jeu. */
    public String rom = "";
    public boolean enabled = true;
    public boolean thirdPersonOnSpawn = true;

    public static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve("seldezo.json");
    }

    public static MarioConfig load() {
        Path p = path();
        if (Files.exists(p)) {
            try {
                // fromJson returns null for an empty file, so the null check falls through to
                // defaults; any read or parse error is logged and also ends in defaults.
                MarioConfig c = GSON.fromJson(Files.readString(p, StandardCharsets.UTF_8), MarioConfig.class);
                if (c != null) return c;
            } catch (Exception e) {
                SeldeZo.LOGGER.warn("Unreadable {}, using defaults", p, e);
            }
        }
        MarioConfig c = new MarioConfig();
        if (!Files.exists(p)) c.save();
        return c;
    }

    public void save() {
        try {
            Files.createDirectories(path().getParent());
            Files.writeString(path(), GSON.toJson(this), StandardCharsets.UTF_8);
        } catch (IOException e) {
            SeldeZo.LOGGER.warn("Could not save {}", path(), e);
        }
    }
}
