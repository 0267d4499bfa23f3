/*
 * Mutable holder for the player's role and server details, filled through setters and read back
 * through matching getters with no checks or conversions.
 */
package com.brinefen.sdk.imp.middle.data;

/**
 * The game's role, as submitGameData reports it. Text fields start as "".
 */
public class GameData {
    /**
     * No setter rejects null, so a getter returns null only after a caller has stored null
     * explicitly.
     */
    private String roleId = "";
    private String roleName = "";
    /**
     * Numeric fields have no initializer, so an unset level, battle point or create time reads as
     * 0.
     */
    private int roleLevel;
    private int vipLevel;
    /**
     * Battle points and create time are long, so values beyond the int range fit without overflow.
     */
    private long battlePoint;
    private long roleCreateTime;
    private String serverId = "";
    private String serverName = "";

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public int getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(int roleLevel) {
        this.roleLevel = roleLevel;
    }

    public int getVipLevel() {
        return vipLevel;
    }

    public void setVipLevel(int vipLevel) {
        this.vipLevel = vipLevel;
    }

    public long getBattlePoint() {
        return battlePoint;
    }

    public void setBattlePoint(long battlePoint) {
        this.battlePoint = battlePoint;
    }

    public long getRoleCreateTime() {
        return roleCreateTime;
    }

    public void setRoleCreateTime(long roleCreateTime) {
        this.roleCreateTime = roleCreateTime;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }
}
