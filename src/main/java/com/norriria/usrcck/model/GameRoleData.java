/*
 * The game role that the player is using.
 */
package com.norriria.usrcck.model;

public class GameRoleData {
    private String roleId;

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }
}
