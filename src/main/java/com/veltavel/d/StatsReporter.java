/*
 * Sends usage events to the MobclickAgent analytics library: device details, channel plays with
 * their player type, and generic typed events. Every event goes through sendEvent with a value of
 * 1.
 */
package com.veltavel.d;

import android.content.Context;
import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;
import com.veltavel.b.Channel;
import com.veltavel.util.DeviceUtils;

import java.util.HashMap;
import java.util.Map;

public class StatsReporter {

    /**
     * Any exception, whether raised while gathering the details or while sending, is swallowed and
     * the base_Info event is skipped.
     */
    public static void reportDeviceInfo(Context context) {
        try {
            String mac = DeviceUtils.getMacAddress(context);
            String ip = DeviceUtils.getNetworkIp(context);
            String model = DeviceUtils.getDeviceModel();

            Map<String, String> params = new HashMap<String, String>();
            params.put("mac", mac);
            params.put("ip", ip);
            params.put("model", model);
            sendEvent(context, "base_Info", params, 1);
        } catch (Exception e) {
        }

    }

    /**
     * Does nothing when the channel has no code. An empty player type is reported as hardplayer.
     * Each call sends two events, one keyed by channel code and one by channel name.
     */
    public static void reportChannelPlay(Context context, Channel channel, String playerType) {
        if(channel == null || TextUtils.isEmpty(channel.code)) {
            return;
        }

        if(TextUtils.isEmpty(playerType)) {
            playerType = "hardplayer";
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("channel_code", channel.code);
        params.put("play_type", playerType);
        sendEvent(context, "channel_play_time", params, 1);

        Map<String, String> params2 = new HashMap<String, String>();
        params2.put("channel_name", channel.name);
        params2.put("play_type", playerType);
        sendEvent(context, "play_time", params2, 1);
    }

    public static void reportEvent(Context context, String type) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("type", type);
        sendEvent(context, "manu_event", params, 1);
    }

    private static void sendEvent(Context context, String eventId, Map<String, String> params, int eventVal) {
        MobclickAgent.onEventValue(context, eventId, params, eventVal);
    }
}
