// Stand-in for Minecraft's InteractionResult: what an interaction reports.
package net.minecraft.world;

public enum InteractionResult {
    PASS,
    FAIL
}
