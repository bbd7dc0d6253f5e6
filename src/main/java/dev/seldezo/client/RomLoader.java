package dev.seldezo.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Trouve et valide la ROM Super Mario 64. On accepte les dumps .z64, .n64 et .v64,
 * remis dans l'ordre d'octets du .z64, et on refuse tout ce qui n'est pas une ROM
 * de 8 Mo de la version US ou Europe.
 */
public final class RomLoader {
    private RomLoader() {}

    public static byte[] load(MarioConfig config) throws IOException {
        Path path = null;
        if (config.rom != null && !config.rom.isBlank()) {
            path = Path.of(config.rom);
        } else {
            // Sans chemin configuré : première ROM trouvée dans le dossier seldezo/ du jeu.
            Path dir = FabricLoader.getInstance().getGameDir().resolve("seldezo");
            if (Files.isDirectory(dir)) {
                try (var s = Files.list(dir)) {
                    path = s.filter(p -> {
                        String n = p.getFileName().toString().toLowerCase();
                        return n.endsWith(".z64") || n.endsWith(".n64") || n.endsWith(".v64");
                    }).findFirst().orElse(null);
                }
            }
        }
        if (path == null || !Files.isRegularFile(path)) {
            throw new IOException("ROM Super Mario 64 introuvable : indique son chemin dans "
                    + MarioConfig.path() + " (\"rom\")");
        }

        byte[] rom = Files.readAllBytes(path);
        if (rom.length != 8 * 1024 * 1024) {
            throw new IOException("ROM de taille inattendue (" + rom.length + " octets) : " + path);
        }
        normaliseByteOrder(rom);

        String name = new String(rom, 32, 14, StandardCharsets.US_ASCII);
        if (!name.equals("SUPER MARIO 64")) {
            throw new IOException("Ce n'est pas une ROM Super Mario 64 : " + path);
        }

        char region = (char) rom[62];
        if (region != 'E' && region != 'P') {
            throw new IOException("Région de ROM non prise en charge (" + region
                    + ") : utilise la version US ou Europe");
        }
        return rom;
    }

    public static String regionName(byte[] rom) {
        return rom[62] == 'P' ? "European" : "US";
    }

    private static void normaliseByteOrder(byte[] rom) {
        int b0 = rom[0] & 0xff;
        int b1 = rom[1] & 0xff;
        if (b0 == 0x37 && b1 == 0x80) {
            // v64 : octets permutés par paires
            for (int i = 0; i < rom.length; i += 2) {
                byte t = rom[i]; rom[i] = rom[i + 1]; rom[i + 1] = t;
            }
        } else if (b0 == 0x40 && b1 == 0x12) {
            // n64 : octets inversés dans chaque mot de 32 bits
            for (int i = 0; i < rom.length; i += 4) {
                byte t0 = rom[i], t1 = rom[i + 1];
                rom[i] = rom[i + 3];
                rom[i + 1] = rom[i + 2];
                rom[i + 2] = t1;
                rom[i + 3] = t0;
            }
        }
    }
}
