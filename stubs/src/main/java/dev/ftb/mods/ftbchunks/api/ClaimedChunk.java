// Stand-in for FTB Chunks' claimed chunk: which team's claim data it belongs to.
package dev.ftb.mods.ftbchunks.api;

public final class ClaimedChunk {
    private final ChunkTeamData teamData;

    ClaimedChunk(ChunkTeamData teamData) {
        this.teamData = teamData;
    }

    public ChunkTeamData getTeamData() {
        return teamData;
    }
}
