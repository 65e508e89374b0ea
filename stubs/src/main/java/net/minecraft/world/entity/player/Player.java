// Stand-in for Minecraft's Player: food data and the item in the main hand.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private final FoodData foodData = new FoodData();
    private ItemStack mainHandItem = ItemStack.EMPTY;

    public Player(Level level) {
        super(EntityType.PLAYER, level);
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public ItemStack getMainHandItem() {
        return mainHandItem;
    }

    /**
     * Stub-only setter; Minecraft sets the held item through setItemInHand or setItemSlot.
     */
    public void setMainHandItem(ItemStack stack) {
        mainHandItem = stack;
    }
}
