/*
 * Entry point that passes its arguments unchanged to MainV2.main.
 */
package com.dralalio.ai.video.agent;

public class Launcher {
    public static void main(String[] args) {
        MainV2.main(args);
    }
}
