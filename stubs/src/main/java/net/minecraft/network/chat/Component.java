// Stand-in for the host class net.minecraft.network.chat.Component.
package net.minecraft.network.chat;


public interface Component {
}
