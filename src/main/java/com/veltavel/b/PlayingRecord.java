/*
 * Holds a channel's position in ChannelManager's group list plus a source index; -1 marks an unset
 * position.
 */
package com.veltavel.b;

public class PlayingRecord {

    public int groupIndex = -1;
    public int channelIndex = -1;
    public int sourceIndex = -1;

    public PlayingRecord() {}

    public PlayingRecord(int groupIndex, int channelIndex, int sourceIndex) {
        this.groupIndex = groupIndex;
        this.channelIndex = channelIndex;
        this.sourceIndex = sourceIndex;
    }

    @Override
    public String toString() {
        return String.format("PlayingRecordID is :: tagId: %s ; chid: %s", groupIndex, channelIndex);
    }

    /**
     * Only the group and channel positions decide validity; sourceIndex may stay -1.
     */
    public boolean isValid() {
        return this.groupIndex != -1 && this.channelIndex != -1;
    }

}
