package com.galrodor.resortnavigator.model;

import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings of the rewards program (rewards/config). autoScan and allowScan are keyed by reward
 * type: autoScan reopens the scanner after each scan, allowScan offers the scan button. The
 * event points are awarded for attending an event that uses default points (eventPointsCost
 * for events with a cost). The node's other keys (eventMinutesBefore, messageMinutesBefore,
 * description) are read straight from the snapshot.
 */
@IgnoreExtraProperties
public class RewardConfig {
    /**
     * Both maps are looked up by reward type. autoScan starts as an empty map, but allowScan is
     * null when the node has none, so a lookup there has to handle null first. A type missing from
     * either map gives a null Boolean.
     */
    private Map<String, Boolean> autoScan = new HashMap<>();
    private Map<String, Boolean> allowScan;
    /**
     * Both point values are 0 when the node does not set them.
     */
    private int eventPoints;
    private int eventPointsCost;

    public RewardConfig() {
    }

    public Map<String, Boolean> getAutoScan() {
        return autoScan;
    }

    public void setAutoScan(Map<String, Boolean> autoScan) {
        this.autoScan = autoScan;
    }

    public Map<String, Boolean> getAllowScan() {
        return allowScan;
    }

    public void setAllowScan(Map<String, Boolean> allowScan) {
        this.allowScan = allowScan;
    }

    public int getEventPoints() {
        return eventPoints;
    }

    public void setEventPoints(int eventPoints) {
        this.eventPoints = eventPoints;
    }

    public int getEventPointsCost() {
        return eventPointsCost;
    }

    public void setEventPointsCost(int eventPointsCost) {
        this.eventPointsCost = eventPointsCost;
    }
}
