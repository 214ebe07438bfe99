// Stand-in for the host class net.minecraft.network.chat.MutableComponent.
package net.minecraft.network.chat;


public class MutableComponent implements Component {
}
