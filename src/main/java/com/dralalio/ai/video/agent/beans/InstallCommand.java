/*
 * Describes one environment setup: an environment name, Python and CUDA version strings, and a
 * list of command strings, each held in a plain field with a getter and setter.
 */
package com.dralalio.ai.video.agent.beans;

import java.util.List;

public class InstallCommand {

    private String env_name;
    private String python_version;
    private String cuda_version;

    /**
     * The list keeps the commands in the order they were supplied, and the setter stores the
     * caller's list reference rather than a copy.
     */
    private List<String>commands;

    public void setEnv_name(String env_name) {
        this.env_name = env_name;
    }

    public String getEnv_name() {
        return env_name;
    }

    public void setCommands(List<String> commands) {
        this.commands = commands;
    }

    public List<String> getCommands() {
        return commands;
    }

    public void setCuda_version(String cuda_version) {
        this.cuda_version = cuda_version;
    }

    public String getCuda_version() {
        return cuda_version;
    }

    public void setPython_version(String python_version) {
        this.python_version = python_version;
    }

    public String getPython_version() {
        return python_version;
    }
}
