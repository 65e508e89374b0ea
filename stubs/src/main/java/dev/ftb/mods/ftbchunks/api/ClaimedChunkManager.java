// Stand-in for FTB Chunks' claim manager: claimed chunks by position, and each team's claim data.
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import dev.ftb.mods.ftbteams.api.Team;

import java.util.HashMap;
import java.util.Map;

public final class ClaimedChunkManager {
    private final Map<ChunkDimPos, ClaimedChunk> chunks = new HashMap<>();
    private final Map<Team, ChunkTeamData> teamData = new HashMap<>();

    ClaimedChunkManager() {
    }

    /** The claim on that chunk, or null when it is unclaimed. */
    public ClaimedChunk getChunk(ChunkDimPos pos) {
        return chunks.get(pos);
    }

    /** Claims a chunk for a team, as FTB Chunks' claim map does. */
    public void claim(ChunkDimPos pos, Team team) {
        chunks.put(pos, new ClaimedChunk(teamData.computeIfAbsent(team, ChunkTeamData::new)));
    }
}
