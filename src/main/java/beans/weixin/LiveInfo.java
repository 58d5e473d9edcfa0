/*
 * Plain data holder for a live room: identifiers, play and push stream URLs, a moderation result
 * code with its wording, and a status where 1 means live. The URL and moderation fields have
 * setters but no getters here, so callers can fill them but cannot read them back through this
 * class.
 */
package beans.weixin;

/**
 * 视频号直播间信息
 */
public class LiveInfo {

    private String liveId;
    private String liveObjectId;
    private String playUrl;
    private String pushUrl;
    private Integer spamRet;
    private String spamWording;
    /**
     * 直播状态，1 表示直播中
     */
    private Integer status;

    public String getLiveId() {
        return liveId;
    }

    public void setLiveId(String liveId) {
        this.liveId = liveId;
    }

    public String getLiveObjectId() {
        return liveObjectId;
    }

    public void setLiveObjectId(String liveObjectId) {
        this.liveObjectId = liveObjectId;
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    public void setPushUrl(String pushUrl) {
        this.pushUrl = pushUrl;
    }

    public void setSpamRet(Integer spamRet) {
        this.spamRet = spamRet;
    }

    public void setSpamWording(String spamWording) {
        this.spamWording = spamWording;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }
}
