/*
 * Bean of four profile strings, each with a getter and a setter and no validation, so any of them
 * may be null.
 */
package com.zaltemex.model;

public class Profile {
    private String nickname;
    private String avatar;
    private String location;
    private String bio;

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }
}
