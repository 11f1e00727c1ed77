/*
 * Keeps one in-memory list of channel groups built from the channel-list JSON and answers
 * index-based lookups on it. load replaces the groups and drops hidden groups, channels without
 * play sources, and groups left empty, so each stored group has a channel and each stored channel
 * has a source. The getters take group and channel positions in that list and return a fallback
 * such as -1, 0, false, an empty string or null when an index is out of range. findChannel turns a
 * channel code into a PlayingRecord of those positions. parseLookbackList does not touch the
 * stored groups; it maps a program-list JSON to ProgramItem objects.
 */
package com.veltavel.b;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import com.veltavel.lookback.ProgramItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelManager {
	
	/**
	 * Created lazily by getInstance, so the class shares one instance.
	 */
	private static ChannelManager instance = null;
    /**
     * Within this class only load clears or fills this list; the group positions used by the other
     * methods index into it in JSON order.
     */
    LinkedList<ChannelGroup> groups = new LinkedList<>();
    
	private ChannelManager(){
	}
	
	/**
	 * Synchronized so that two first callers cannot create two managers.
	 */
	synchronized public static ChannelManager getInstance(){
		if(instance == null){
			instance = new ChannelManager();
		}
		return instance;
	}

    // hides the aggregate groups; the mixed group is hidden when debug is 0
    private boolean isVisibleGroup(String name, int debug) {
        if(name.equals("全部") || name.equals("全部频道")) return false;
        if(name.equals("网络大杂烩") && debug == 0) return false;
        return true;
    }

    /**
     * Returns false when the response has neither a data nor a result array, or when a required
     * key is missing or of the wrong type; the exception is caught and printed. Groups added
     * before the failure stay in the list.
     */
    public boolean load(JSONObject response, int debug){
        if(response != null) {
            // Clearing first means a successful load replaces the earlier groups instead of
            // merging with them.
            groups.clear();
        }
		try {
			JSONArray rooms;

            // data is used when both data and result are present.
            if (response.has("data")) {
                rooms = response.getJSONArray("data");
            } else if (response.has("result")) {
                rooms = response.getJSONArray("result");
            } else {
                return false;
            }

			for(int k=0; k<rooms.length(); ++k){
				LinkedList<Channel> roomChannels = new LinkedList<>();
				ChannelGroup group = new ChannelGroup();
				JSONObject roomObj = (JSONObject) rooms.opt(k);
				// tagName, tagID, weight and list are read with throwing getters, so a missing one
				// ends the whole load with false.
				group.name = roomObj.getString("tagName");
                group.tagId = roomObj.getInt("tagID");
                group.weight = roomObj.getInt("weight");
				JSONArray channels = roomObj.getJSONArray("list");

                // Empty and hidden groups are skipped before any of their channels are parsed.
                if(channels.length() == 0 || !this.isVisibleGroup(group.name, debug))
                    continue;

				for(int i=0; i<channels.length(); ++i){
					Channel channel = new Channel();
					ArrayList<PlaySource> playSources = new ArrayList<>();
					JSONObject channelObj = (JSONObject) channels.opt(i);
					channel.name =  channelObj.getString("name");
					channel.chid = channelObj.getInt("chid");
                    channel.code = channelObj.getString("code");
                    // errmsg is optional; when it is absent, errorMessage stays null.
                    if(channelObj.has("errmsg"))
                        channel.errorMessage = channelObj.getString("errmsg");
					JSONArray playListObjs = channelObj.getJSONArray("playList");
					for(int j=0; j<playListObjs.length(); ++j){
						PlaySource playSrc = new PlaySource();
						JSONObject obj = (JSONObject) playListObjs.opt(j);
						playSrc.url = obj.getString("playUrl");
						playSrc.source = obj.getString("source");
                        // alias and srcid use opt getters, so absent values become an empty string
                        // and 0 instead of failing the load.
                        playSrc.alias = obj.optString("alias");
                        playSrc.srcId = obj.optInt("srcid");

                        // needLog keeps its default of 0 unless the entry has a needlog key.
                        if(obj.has("needlog"))
                            playSrc.needLog = obj.optInt("needlog");

						playSources.add(playSrc);
					}
					// A channel with an empty playList is dropped, so every channel stored here
					// has at least one source for nextSource and getSourceId.
					if(playSources.size() == 0)
						continue;
					channel.playSources = playSources;
					roomChannels.add(channel);
				}
				if(!roomChannels.isEmpty()){
                    group.channels = roomChannels;
                    groups.add(group);
                }
			}
		} catch (Exception e) {
            e.printStackTrace();
            return false;
		}
		return true;
	}
	
	public String getGroupName(int groupIndex){
		if(groupIndex >= 0 && groupIndex < groups.size())
			return groups.get(groupIndex).name;
		return "";
	}

    public int getGroupTagId(int groupIndex) {
        if(groupIndex >= 0 && groupIndex < groups.size())
            return groups.get(groupIndex).tagId;
        return -1;
    }

    /**
     * index of the group with tagId 2, or 1 if there is none
     */
    public int getDefaultGroupIndex() {
        for(int i = 0; i < groups.size(); i++) {
            if(groups.get(i).tagId == 2)
                return i;
        }
        // 1 is returned without checking the group count; with fewer than two groups, getChannel
        // then returns null for it.
        return 1;
    }

    /**
     * The order of choice is the tag 7 group, then the tag 2 group, then index 1.
     */
    public int getPreferredGroupIndex() {
        for(int i = 0; i < groups.size(); i++) {
            if(groups.get(i).tagId == 7)
                return i;
        }
        return this.getDefaultGroupIndex();
    }

    /**
     * Returns the position of the first group with this tag, or -1 if there is none.
     */
    public int indexOfTagId(int tagId) {
        for (ChannelGroup group : groups) {
            if (group.tagId == tagId) {
                // indexOf compares with equals, which ChannelGroup does not override, so it yields
                // this group's own position.
                return groups.indexOf(group);
            }
        }
        return -1;
    }

    /**
     * Searches one group for an exact code match; the first match wins. Returns -1 for a bad group
     * index or when nothing matches.
     */
    public int indexOfChannelCode(int groupIndex, String code) {
        if(groupIndex < 0 || groupIndex >= groups.size())
            return -1;
        LinkedList<Channel> channels = groups.get(groupIndex).channels;
        for(int i = 0, len = channels.size(); i < len; i++) {
            if(channels.get(i).code.equals(code))
                return i;
        }
        return -1;
    }

	public int getGroupCount(){
		return groups.size();
	}

    public int getChannelCount(int groupIndex){
        if(groupIndex >= 0 && groupIndex < groups.size())
            return groups.get(groupIndex).channels.size();
        return 0;
    }

    /**
     * Returns the stored list itself, so a caller's changes alter the group.
     */
    public LinkedList<Channel>  getChannels(int groupIndex) {
        if(groupIndex >=0 && groupIndex < groups.size()) {
            return groups.get(groupIndex).channels;
        }
        return null;
    }

	public Channel getChannel(int groupIndex, int channelIndex) {
		if(groupIndex >= 0 && groupIndex < groups.size() 
				&& channelIndex >= 0 && channelIndex < groups.get(groupIndex).channels.size())
			return groups.get(groupIndex).channels.get(channelIndex);
		return null;
	}
	
	/**
	 * Channel data is loaded: stepping up or down has groups to move through.
	 */
	public boolean hasGroups() {
		return !groups.isEmpty();
	}

	/**
	 * A group is special when its tagId is 1; an out-of-range index counts as not special.
	 */
	public boolean isSpecialGroup(int groupIndex){
		if(groupIndex >= 0 && groupIndex < groups.size())
			return groups.get(groupIndex).tagId == 1;
		return false;
	}

    public boolean hasMultipleGroups() {
        return groups.size() > 1;
    }

    /**
     * Scans the groups in order and returns the first match as group and channel positions with
     * source index 0. Returns null when nothing matches or no groups are loaded.
     */
    public PlayingRecord findChannel(String code) {
        if(groups == null || groups.isEmpty()) {
            return null;
        }
        for(int i = 0; i < groups.size(); i++) {
            List<Channel> channels = groups.get(i).channels;
            for(int j = 0; j < channels.size(); j++) {
                if(channels.get(j).code.equals(code)) {
                    return new PlayingRecord(i, j, 0);
                }
            }
        }
        return null;
    }

    /**
     * Returns true for an out-of-range index as well as for a group with no channels.
     */
    public boolean isGroupEmpty(int groupIndex) {
        if(groupIndex >= 0 && groupIndex < groups.size()) {
            List<Channel> channels = this.getChannels(groupIndex);
            if(channels == null || channels.isEmpty())
                return true;
            return false;
        }
        return true;
    }

    /**
     * Never returns null. The list comes back empty for a null or empty response, or for one with
     * neither a data nor a list array.
     */
    public ArrayList<ProgramItem> parseLookbackList(JSONObject response) {
        ArrayList<ProgramItem> list = new ArrayList<>();
        if(response == null || response.length() == 0) {
            return list;
        }

        // data is tried before list.
        JSONArray resultObj = response.optJSONArray("data");
        if(resultObj == null) {
            resultObj = response.optJSONArray("list");
        }
        if(resultObj == null) {
            return list;
        }

        for(int i = 0; i < resultObj.length(); i++) {
            ProgramItem item = new ProgramItem();
            // Each item field is read with optString, so a missing key yields an empty string.
            JSONObject obj = (JSONObject) resultObj.opt(i);
            item.id = obj.optString("date");
            item.startTime = obj.optString("start");
            item.description = obj.optString("desc");
            item.displayTime = obj.optString("time");
            item.title = obj.optString("title");
            item.playback = obj.optString("playback");
            list.add(item);
        }

        return list;
    }
}
