// Stand-in for Minecraft: the key bindings, camera type and sound volumes.
package net.minecraft.client;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.sounds.SoundSource;

public class Options {
    public final KeyMapping keyUp = new KeyMapping("forward");
    public final KeyMapping keyDown = new KeyMapping("back");
    public final KeyMapping keyLeft = new KeyMapping("left");
    public final KeyMapping keyRight = new KeyMapping("right");
    public final KeyMapping keyJump = new KeyMapping("jump");
    public final KeyMapping keyShift = new KeyMapping("sneak");
    public final KeyMapping keySprint = new KeyMapping("sprint");
    public final KeyMapping keyAttack = new KeyMapping("attack");
    /**
     * Only these eight bindings exist, whereas Minecraft's options also hold many more, such as
     * the inventory, chat and hotbar keys.
     */
    public final List<KeyMapping> keyMappings = List.of(keyUp, keyDown, keyLeft, keyRight, keyJump, keyShift, keySprint, keyAttack);
    public final Map<SoundSource, Float> soundVolumes = new EnumMap<>(SoundSource.class);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    public float getSoundSourceVolume(SoundSource source) {
        return soundVolumes.getOrDefault(source, 1.0f);
    }
}
