// Stand-in for the host class com.mojang.authlib.GameProfile.
package com.mojang.authlib;


public class GameProfile {
}
