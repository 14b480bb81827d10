// Stand-in for the Aliyun player SDK (not served by any registry; a player is a renderer and a
// device, so this plain stand-in only keeps its state and calls its listeners).
package com.aliyun.player.nativeclass;

public class PlayerConfig {
    public boolean mEnableLocalCache;
}
