/*
 * Mutable bean holding one task's configuration, set either through its setters or, through the
 * Jackson annotations, from JSON. It groups identity and descriptive text, form inputs and
 * variables, server output locations, an endpoint, batch commands, container and model settings,
 * install steps, contact details and upload rules. Most fields map to JSON by their own names,
 * while the annotated ones translate snake_case keys to camelCase fields. The class does no
 * validation, so any field may be null, except cooperation, which defaults to false.
 */
package com.dralalio.ai.video.agent.beans;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.dralalio.ai.video.agent.DynamicFormGenerator;

import java.util.List;
import java.util.Map;

public class TaskConfig {

    private String app_id;
    private String name;
    private String description;
    /**
     * Element type comes from DynamicFormGenerator; this class only stores the list.
     */
    private List<DynamicFormGenerator.InputConfig> inputs;
    /**
     * Values are typed as Object, so a variable may be a string, number, list or nested map,
     * depending on what was put in.
     */
    private Map<String, Object> variables;

    /**
     * Maps the JSON key is_cooperation to this field, which stays false when the key is absent.
     */
    @JsonProperty("is_cooperation")
    private boolean cooperation=false;

    /**
     * The three server_output annotations let snake_case keys fill these camelCase fields.
     */
    @JsonProperty("server_output_file")
    private String serverOutputFile;
    @JsonProperty("server_output")
    private String serverOutput;

    @JsonProperty("server_output_dir")
    private String serverOutputDir;

    private String endpoint;

    private List<BatchCommand>batch;

    private String  docker_image;
    private String  env_ready_check;

    private String  model_path;

    /**
     * Plain command strings are kept in install, and structured InstallCommand entries, each with
     * its own environment name and versions, in installs. The two lists are separate fields and
     * neither is derived from the other.
     */
    private List<String>install;

    private List<InstallCommand>installs;


    private String python_version;
    private String cuda_version;


    private String email;
    private String author;
    private String homepage;

    /**
     * Carries no annotation, so its property name is filePath, unlike the snake_case names used
     * elsewhere.
     */
    private String filePath;

    /**
     * Each Upload entry holds a source path, a server path and an optional init_only flag.
     */
    private List<Upload>uploads;


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<DynamicFormGenerator.InputConfig> getInputs() {
        return inputs;
    }

    public void setInputs(List<DynamicFormGenerator.InputConfig> inputs) {
        this.inputs = inputs;
    }

    public Map<String, Object> getVariables() {
        return variables;
    }

    public void setVariables(Map<String, Object> variables) {
        this.variables = variables;
    }

    public String getServerOutputFile() {
        return serverOutputFile;
    }

    public void setServerOutputFile(String serverOutputFile) {
        this.serverOutputFile = serverOutputFile;
    }

    public List<BatchCommand> getBatch() {
        return batch;
    }

    public void setBatch(List<BatchCommand> batch) {
        this.batch = batch;
    }

    public String getDocker_image() {
        return docker_image;
    }

    public void setDocker_image(String dockerImage) {
        this.docker_image = dockerImage;
    }

    public String getEnv_ready_check() {
        return env_ready_check;
    }

    public void setEnv_ready_check(String envReadyCheck) {
        this.env_ready_check = envReadyCheck;
    }

    public void setServerOutputDir(String serverOutputDir) {
        this.serverOutputDir = serverOutputDir;
    }

    public String getServerOutputDir() {
        return serverOutputDir;
    }

    public String getServerOutput() {
        return serverOutput;
    }

    public void setServerOutput(String serverOutput) {
        this.serverOutput = serverOutput;
    }

    public String getModel_path() {
        return model_path;
    }

    public void setModel_path(String modelPath) {
        this.model_path = modelPath;
    }

    public List<String> getInstall() {
        return install;
    }

    public void setInstall(List<String> install) {
        this.install = install;
    }

    public void setApp_id(String app_id) {
        this.app_id = app_id;
    }

    public String getApp_id() {
        return app_id;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setPython_version(String python_version) {
        this.python_version = python_version;
    }

    public String getPython_version() {
        return python_version;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setCuda_version(String cuda_version) {
        this.cuda_version = cuda_version;
    }

    public String getCuda_version() {
        return cuda_version;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }


    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getHomepage() {
        return homepage;
    }

    public void setHomepage(String homepage) {
        this.homepage = homepage;
    }


    /**
     * A public no-argument constructor lets Jackson create the bean before filling its fields
     * through setters.
     */
    public TaskConfig() {
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setInstalls(List<InstallCommand> installs) {
        this.installs = installs;
    }

    public List<InstallCommand> getInstalls() {
        return installs;
    }

    public void setUploads(List<Upload> uploads) {
        this.uploads = uploads;
    }

    public List<Upload> getUploads() {
        return uploads;
    }

    /**
     * The is-prefixed getter names the bean property cooperation, which Jackson links to the field
     * renamed to is_cooperation.
     */
    public boolean isCooperation() {
        return cooperation;
    }

    public void setCooperation(boolean cooperation) {
        this.cooperation = cooperation;
    }

    /**
     * Returns only the name, so any display that uses toString shows the task name, and null when
     * the name was never set.
     */
    @Override
    public String toString() {
        return name;
    }
}
