// Stand-in for the host class net.minecraft.world.food.FoodData.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturation = 5.0F;
    private float exhaustion;

    public int m_38702_() {
        return foodLevel;
    }

    public int getFoodLevel() {
        return m_38702_();
    }

    public void setFoodLevel(int value) {
        foodLevel = value;
    }

    public void m_38707_(int food, float saturationModifier) {
        foodLevel = Math.min(food + foodLevel, 20);
        saturation = Math.min(saturation + food * saturationModifier * 2.0F, foodLevel);
    }

    /** Exhaustion of 4 uses up one saturation point, or one food point once saturation is gone. */
    public void addExhaustion(float amount) {
        // Spent at once here; the game spends 4 per tick in its tick and keeps food on Peaceful.
        exhaustion = Math.min(exhaustion + amount, 40.0F);
        while (exhaustion >= 4.0F) {
            exhaustion -= 4.0F;
            if (saturation > 0.0F) saturation = Math.max(saturation - 1.0F, 0.0F);
            else foodLevel = Math.max(foodLevel - 1, 0);
        }
    }

    @Override
    public String toString() {
        return "food " + foodLevel + ", saturation " + saturation;
    }
}
