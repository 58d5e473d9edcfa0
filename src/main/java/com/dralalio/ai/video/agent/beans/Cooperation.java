/*
 * Pairs an app_id with a list of CooperationInput entries. The setters store the given list
 * reference as is, so later changes by the caller show through the getter.
 */
package com.dralalio.ai.video.agent.beans;

import java.util.List;

public class Cooperation {

    private String  app_id;

    private List<CooperationInput>inputs;

    public String getApp_id() {
        return app_id;
    }

    public void setApp_id(String app_id) {
        this.app_id = app_id;
    }

    public List<CooperationInput> getInputs() {
        return inputs;
    }

    public void setInputs(List<CooperationInput> inputs) {
        this.inputs = inputs;
    }
}
