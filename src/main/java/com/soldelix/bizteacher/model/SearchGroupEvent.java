package com.soldelix.bizteacher.model;

/**
 * EventBus event asking the group list to scroll to the group with this id.
 */
public class SearchGroupEvent {

    private final int groupId;

    public SearchGroupEvent(int groupId) {
        this.groupId = groupId;
    }

    public int getGroupId() {
        return groupId;
    }
}
