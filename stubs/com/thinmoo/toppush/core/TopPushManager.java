// Stand-in for the com.thinmoo.toppush push library, which cannot be had here: a small working replacement.
package com.thinmoo.toppush.core;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Keeps the registered channels, picks one for this phone and forwards tokens/messages. */
public class TopPushManager {
    private static final Map<String, PushChannel> CHANNELS = new LinkedHashMap<>();
    private static ChannelSelector selector;
    private static Class<? extends TopPushIntentService> intentService;
    private static PushChannel selectedChannel;

    /** Picks the channel name for the phone's maker; subclasses may call super.select. */
    public static class ChannelSelector {
        public String select(Map<String, PushChannel> channels, String manufacturer) {
            String maker = manufacturer == null ? "" : manufacturer.toLowerCase(Locale.ROOT);
            String name = null;
            if (maker.equals("xiaomi") || maker.equals("redmi")) {
                name = "mipush";
            } else if (maker.equals("huawei") || maker.equals("honor")) {
                name = "huawei";
            } else if (maker.equals("meizu")) {
                name = "meizu";
            }
            return name != null && channels != null && channels.containsKey(name) ? name : "getui";
        }
    }

    public static synchronized void register(PushChannel channel) {
        if (channel != null) {
            CHANNELS.remove(channel.getName());
            CHANNELS.put(channel.getName(), channel);
        }
    }

    public static synchronized void setChannelSelector(ChannelSelector channelSelector) {
        selector = channelSelector;
    }

    public static synchronized void setIntentService(Class<? extends TopPushIntentService> clazz) {
        intentService = clazz;
    }

    public static void initialize(Context context) {
        PushChannel channel;
        synchronized (TopPushManager.class) {
            ChannelSelector s = selector != null ? selector : new ChannelSelector();
            String name = s.select(getChannels(), Build.MANUFACTURER);
            channel = name == null ? null : CHANNELS.get(name);
            if (channel == null) {
                return;
            }
            selectedChannel = channel;
        }
        channel.register(context);
    }

    public static void setAlias(Context context, String alias) {
        PushChannel channel = getSelectedChannel();
        if (channel != null) {
            channel.setAlias(context, alias);
        }
    }

    public static void stopPush(Context context) {
        PushChannel channel = getSelectedChannel();
        if (channel != null) {
            channel.stopPush(context);
        }
    }

    public static synchronized PushChannel getSelectedChannel() {
        return selectedChannel;
    }

    public static synchronized Map<String, PushChannel> getChannels() {
        return Collections.unmodifiableMap(CHANNELS);
    }

    static void onToken(Context context, String channel, String token) {
        send(context, "token", channel, token);
    }

    static void onMessage(Context context, String channel, String message) {
        send(context, "message", channel, message);
    }

    private static void send(Context context, String type, String channel, String data) {
        Class<? extends TopPushIntentService> clazz;
        synchronized (TopPushManager.class) {
            clazz = intentService;
        }
        if (clazz == null || context == null) {
            return;
        }
        context.startService(new Intent(context, clazz)
                .putExtra(TopPushIntentService.EXTRA_TYPE, type)
                .putExtra(TopPushIntentService.EXTRA_CHANNEL, channel)
                .putExtra(TopPushIntentService.EXTRA_DATA, data));
    }
}
