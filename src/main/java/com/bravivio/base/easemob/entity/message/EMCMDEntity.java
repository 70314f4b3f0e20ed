/*
 * Holds the cmd string of a command message; objectFromData parses it from JSON with Gson, and cmd
 * stays null when the key is absent.
 */
package com.bravivio.base.easemob.entity.message;

import com.google.gson.Gson;

/**
 * cmdEntity
 */
public class EMCMDEntity {
    private String cmd;


    public static EMCMDEntity objectFromData(String str) {
        return new Gson().fromJson(str, EMCMDEntity.class);
    }


    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }
}
