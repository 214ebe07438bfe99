// Stand-in for the host class com.mojang.logging.LogUtils.
package com.mojang.logging;


public class LogUtils {
}
