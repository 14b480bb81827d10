// Stand-in for the Aliyun player SDK (not served by any registry; a player is a renderer and a
// device, so this plain stand-in only keeps its state and calls its listeners).
package com.aliyun.player.source;

public class VidAuth {
    private String vid;
    private String region;
    private String playAuth;

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getPlayAuth() {
        return playAuth;
    }

    public void setPlayAuth(String playAuth) {
        this.playAuth = playAuth;
    }
}
