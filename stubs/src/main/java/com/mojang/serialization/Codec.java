// Stand-in for the host class com.mojang.serialization.Codec.
package com.mojang.serialization;


public interface Codec<A> {
}
