// Stand-in for the host class net.minecraftforge.common.Tags.
package net.minecraftforge.common;


public class Tags {
    public static class EntityTypes {
    }
}
