// Stand-in for the ijunhai statistics SDK's GamePlayer (the real one is not served here).
package com.ijunhai.sdk.datum;

public class GamePlayer {

    public enum Gender {
        UNKNOWN
    }

    public int age;
    public Gender gender;
    public String roleID;
    public int roleLevel;
    public String serverID;
    public String userID;
    public String roleName;
}
