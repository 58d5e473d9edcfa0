/*
 * Pairs a source path with a server path and an optional init_only flag, each stored as given
 * through its setter.
 */
package com.dralalio.ai.video.agent.beans;

public class Upload {

    private String  source_path;
    private String  server_path;
    private Boolean init_only;

    public void setSource_path(String source_path) {
        this.source_path = source_path;
    }

    public String getSource_path() {
        return source_path;
    }

    public void setServer_path(String server_path) {
        this.server_path = server_path;
    }

    public String getServer_path() {
        return server_path;
    }

    /**
     * init_only is a boxed Boolean, so it stays null when never set, and callers that unbox it
     * must handle null separately from false.
     */
    public Boolean getInit_only() {
        return init_only;
    }

    public void setInit_only(Boolean init_only) {
        this.init_only = init_only;
    }
}
