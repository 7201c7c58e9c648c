package com.growthpush;

import android.content.Context;

import com.growthpush.handler.DefaultReceiveHandler;
import com.growthpush.model.Environment;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the GrowthPush push service client. It keeps what the app gives it (ids, tags,
 * events, the receive handler); the push server is not rebuilt, so a push reaches the app when
 * something hands it to the receive handler, as the service's receiver would.
 */
public class GrowthPush {
    private static final GrowthPush instance = new GrowthPush();

    private Context context;
    private String applicationId;
    private String credentialId;
    private Environment environment;
    private boolean registrationRequested;
    private final Map<String, String> tags = new HashMap<String, String>();
    private final Map<String, Integer> events = new HashMap<String, Integer>();
    private DefaultReceiveHandler receiveHandler = new DefaultReceiveHandler();

    public static GrowthPush getInstance() {
        return instance;
    }

    public void initialize(Context context, String applicationId, String credentialId, Environment environment) {
        this.context = context;
        this.applicationId = applicationId;
        this.credentialId = credentialId;
        this.environment = environment;
    }

    public void requestRegistrationId() {
        registrationRequested = true;
    }

    public void setTag(String name, String value) {
        tags.put(name, value);
    }

    public void trackEvent(String name) {
        Integer count = events.get(name);
        events.put(name, count == null ? 1 : count + 1);
    }

    public void setReceiveHandler(DefaultReceiveHandler receiveHandler) {
        this.receiveHandler = receiveHandler;
    }

    public DefaultReceiveHandler getReceiveHandler() {
        return receiveHandler;
    }

    public Map<String, String> getTags() {
        return tags;
    }
}
