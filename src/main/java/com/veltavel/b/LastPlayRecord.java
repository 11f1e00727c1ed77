package com.veltavel.b;

/**
 * The channel playing at exit: group tag id, channel code and source id.
 */
public class LastPlayRecord {

    public int tagId = -1;
    public String channelCode = "";
    public int sourceId = -1;

    public LastPlayRecord() {}

    public LastPlayRecord(int tagId, String channelCode, int sourceId) {
        this.tagId = tagId;
        this.channelCode = channelCode;
        this.sourceId = sourceId;
    }

    public boolean isValid() {
        return this.tagId != -1 && this.channelCode != null && !this.channelCode.isEmpty();
    }
}
