/*
 * Immutable pair for a combo box: toString supplies the displayed label, while getValue gives the
 * image address to use.
 */
package com.dralalio.ai.video.agent;

/**
 * 系统镜像下拉框的选项：显示名称与镜像地址
 */
public class ImageOption {

    private final String label;
    private final String value;

    public ImageOption(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return label;
    }
}
