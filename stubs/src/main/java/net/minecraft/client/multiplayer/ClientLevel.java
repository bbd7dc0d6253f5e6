// Stand-in for Minecraft: the client's copy of the world, with the chunks it has loaded.
package net.minecraft.client.multiplayer;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
    private final ChunkSource chunkSource = new ChunkSource();
    public int blockUpdates;

    public ChunkSource getChunkSource() {
        return chunkSource;
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state) {
        BlockState old = getBlockState(pos);
        super.setBlock(pos, state);
        sendBlockUpdated(pos, old, state, 3);
        return true;
    }

    /** A block changed: the renderer redraws its section. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        blockUpdates++;
    }

    public static final class ChunkSource {
        private final Set<Long> loaded = new HashSet<>();

        public boolean hasChunk(int x, int z) {
            return loaded.contains(((long) x << 32) ^ (z & 0xFFFFFFFFL));
        }

        /** Loads the chunks within the view distance of a chunk, as the server sends them. */
        public void loadAround(int cx, int cz, int radius) {
            for (int x = cx - radius; x <= cx + radius; x++)
                for (int z = cz - radius; z <= cz + radius; z++) loaded.add(((long) x << 32) ^ (z & 0xFFFFFFFFL));
        }
    }
}
