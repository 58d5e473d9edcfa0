/*
 * Holds one batch step of a task config: a name, an environment, a command list, and optionally a
 * cooperation call to another app with its cooperation_id and the inputs that decide whether the
 * step runs. Only getters exist.
 */
package com.dralalio.ai.video.agent.beans;

import java.util.List;

/**
 * 任务配置中的一个批处理步骤。字段名与配置文件中的 snake_case 键一致。
 */
public class BatchCommand {

    private String name;
    private String env_name;
    private List<String> commands;

    /**
     * 协作步骤：调用另一个应用，此时 commands 不使用
     */
    private Cooperation cooperation;
    private String cooperation_id;

    /**
     * 这些输入为空（或为 false）时跳过该步骤
     */
    private List<String> required_inputs;

    public String getName() {
        return name;
    }

    public String getEnv_name() {
        return env_name;
    }

    public List<String> getCommands() {
        return commands;
    }

    public Cooperation getCooperation() {
        return cooperation;
    }

    public String getCooperation_id() {
        return cooperation_id;
    }

    public List<String> getRequired_inputs() {
        return required_inputs;
    }
}
