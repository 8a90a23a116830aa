/*
 * Mutable holder for game setup values: a game id, three key strings, a language code, a tracker
 * app GUID, and a wappier state and level. Callers fill it through setters and read it back
 * through getters. Nothing is checked or derived, so any value, including null, is kept exactly as
 * given.
 */
package com.peldelia.gamelunesdk.pojo;

public class GLInitParam {

    private String gameId;

    private String gameSecretKey;
    private String gamePublicKey;
    private String googlePublicKey;
    /**
     * Reads "zh" until setLan is called, and setLan(null) replaces that default with null.
     */
    private String lan = "zh";
    private String kochavaAppGuid;
    /**
     * Primitive int, so it reads 0 until set, while every String field here except lan reads null.
     */
    private int wappierState;

    private String wappierLevel;

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getGameSecretKey() {
        return gameSecretKey;
    }

    public void setGameSecretKey(String gameSecretKey) {
        this.gameSecretKey = gameSecretKey;
    }

    public String getGamePublicKey() {
        return gamePublicKey;
    }

    public void setGamePublicKey(String gamePublicKey) {
        this.gamePublicKey = gamePublicKey;
    }

    public String getGooglePublicKey() {
        return googlePublicKey;
    }

    public void setGooglePublicKey(String googlePublicKey) {
        this.googlePublicKey = googlePublicKey;
    }

    public String getLan() {
        return lan;
    }

    public void setLan(String lan) {
        this.lan = lan;
    }

    public String getKochavaAppGuid() {
        return kochavaAppGuid;
    }

    public void setKochavaAppGuid(String kochavaAppGuid) {
        this.kochavaAppGuid = kochavaAppGuid;
    }

    public int getWappierState() {
        return wappierState;
    }

    public void setWappierState(int wappierState) {
        this.wappierState = wappierState;
    }

    public String getWappierLevel() {
        return wappierLevel;
    }

    public void setWappierLevel(String wappierLevel) {
        this.wappierLevel = wappierLevel;
    }

    @Override
    public String toString() {
        // Joins every field in declaration order, so unset strings print as null and the state
        // prints as 0.
        return "GLInitParam [gameId=" + gameId + ", gameSecretKey=" + gameSecretKey + ", gamePublicKey=" + gamePublicKey
                + ", googlePublicKey=" + googlePublicKey + ", lan=" + lan + ", kochavaAppGuid=" + kochavaAppGuid
                + ", wappierState=" + wappierState + ", wappierLevel=" + wappierLevel + "]";
    }

}
