package com.selrerel.serverapi;

/**
 * User profile attributes that are able to be modified by a user
 */
public class UserProfile {
    public String nickname;
    public String username;
    /**
     * Defaults: event notifications on, marketing emails off.
     */
    public boolean notifyOnEvents = true;
    public boolean marketingEmails = false;
}
