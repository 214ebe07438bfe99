// Stand-in for the host class net.minecraft.world.entity.ai.control.MoveControl.
package net.minecraft.world.entity.ai.control;


public class MoveControl {
    public enum Operation {
        MOVE_TO, WAIT;
    }
}
