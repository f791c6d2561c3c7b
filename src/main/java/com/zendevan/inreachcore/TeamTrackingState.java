/*
 * Holds the state of a team tracking activity: its name, the newest member timestamp seen, and the
 * list of members. addTeamMember turns epoch seconds into a Date and moves lastUpdate forward only
 * for a newer time. The copy constructor and copy() build deep copies, with members copied one by
 * one. Lookups by address return the first match, and lookups by index return null rather than
 * throwing when out of range.
 */
package com.zendevan.inreachcore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class TeamTrackingState implements Serializable {

    private static final long serialVersionUID = 2L;
    public String activityName;
    /**
     * The reference is final, so the time is changed through setTime on this same object. It
     * starts at the epoch.
     */
    public final Date lastUpdate = new Date(0);
    public final ArrayList<TeamTrackingMember> members = new ArrayList<>();

    // Default constructor
    public TeamTrackingState() {
    }

    public TeamTrackingState(String activityName) {
        this();
        this.activityName = activityName;
    }
    
    // Deep copy constructor
    public TeamTrackingState(TeamTrackingState rhs) {
        this();
        // A null source leaves an empty state with a null activity name and lastUpdate at the
        // epoch.
        if (rhs == null)
            return;

        activityName = rhs.activityName;
        // Only the time value is copied, so the two states do not share a Date.
        lastUpdate.setTime(rhs.lastUpdate.getTime());
        members.ensureCapacity(rhs.members.size());
        for (TeamTrackingMember member : rhs.members) {
            // Each member goes through TeamTrackingMember's copy constructor, so the copies do not
            // share member objects or timestamps.
            members.add(new TeamTrackingMember(member));
        }
    }
    
    public void addTeamMember(String devAddress, String devName, int colorIndex, double latitude,
                          double longitude, float altitudeInMeters, float courseInDegrees, float speedInMPS, 
                          long timestamp) {

        TeamTrackingMember member = new TeamTrackingMember(devAddress, devName, colorIndex, latitude, longitude,
                altitudeInMeters, courseInDegrees, speedInMPS, new Date(timestamp*1000));
        // The check is strictly after, so a member with a time equal to lastUpdate leaves it
        // unchanged.
        if (member.timestamp.after(lastUpdate))
            lastUpdate.setTime(member.timestamp.getTime());
        // Members are appended without checking for a duplicate address. getTeamMemberByAddress
        // then returns the earliest one added.
        members.add(member);
    }

    public TeamTrackingState copy() {
        return new TeamTrackingState(this);
    }

    public Collection<TeamTrackingMember> filterMembers(Object filter) {
        // Returns a new list holding the same member objects. Adding to or removing from it leaves
        // members alone, but changing a member inside it changes this state.
        return new ArrayList<>(members);
    }

    public TeamTrackingMember getTeamMemberByAddress(String address) {
        if (address == null)
            return null;
        for (TeamTrackingMember member : members) {
            // Calling equals on the non-null argument means a member with a null address simply
            // does not match.
            if (address.equals(member.address))
                return member;
        }
        return null;
    }

    public TeamTrackingMember getTeamMemberByIndex(int index) {
        if (index < 0 || index >= members.size())
            return null;
        return members.get(index);
    }

    public int getTeamMemberCount() {
        return members.size();
    }
}
