// Stand-in for FTB Chunks' API entry point.
package dev.ftb.mods.ftbchunks.api;

public final class FTBChunksAPI {
    private static final FTBChunksAPI API = new FTBChunksAPI();

    /**
     * One manager for the whole JVM, unlike FTB Chunks' per-server one.
     */
    private final ClaimedChunkManager manager = new ClaimedChunkManager();

    private FTBChunksAPI() {
    }

    public static FTBChunksAPI api() {
        return API;
    }

    public ClaimedChunkManager getManager() {
        return manager;
    }
}
