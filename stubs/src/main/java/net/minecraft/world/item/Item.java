// Stand-in for Minecraft's Item: an item kind, known by its registry id.
package net.minecraft.world.item;

public class Item {
}
