/*
 * Pairs an input field name of the called app with the value passed to it; only getters exist.
 */
package com.dralalio.ai.video.agent.beans;

/**
 * 协作步骤传给被调用应用的一个输入项。value 可以是 {app.field} 模板、file://路径 或 endpoint://组件。
 */
public class CooperationInput {

    private String field_name;
    private String value;

    public String getField_name() {
        return field_name;
    }

    public String getValue() {
        return value;
    }
}
