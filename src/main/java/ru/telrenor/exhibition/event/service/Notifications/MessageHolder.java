/*
 * Keeps pending message bundles keyed by id in insertion order, in one instance shared across the
 * process, and serves them as a queue. Callers append with offerMessage, take the oldest with
 * pollMessage, and use moveToHead so that a chosen id is polled next. Every method locks on the
 * static map, so calls from different threads do not interleave.
 */
package ru.telrenor.exhibition.event.service.Notifications;

import android.os.Bundle;
import android.util.Log;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class MessageHolder {

    private static MessageHolder mMessageHolder = new MessageHolder();

    public static MessageHolder getInstance() {
        return mMessageHolder;
    }


    private MessageHolder() {
    }

    private static final LinkedHashMap<Integer, Bundle> mMessages = new LinkedHashMap<Integer, Bundle>() {
    };

    /**
     * Offering an id already present replaces its bundle but keeps its queue position.
     */
    public void offerMessage(int messageId, Bundle content) {
        synchronized (mMessages) {
            mMessages.put(messageId, content);
            Log.d(ArgumentNames.TAG, "offerMessage: " + String.valueOf(mMessages.size()));
        }
    }

    /**
     * On an empty map, next() throws NoSuchElementException, which is caught and printed, so null
     * is returned.
     */
    public Map.Entry<Integer, Bundle> pollMessage() {
        synchronized (mMessages) {
            Map.Entry<Integer, Bundle> res = null;
            try {
                Integer key = mMessages.keySet().iterator().next();
                Bundle value = mMessages.get(key);
                mMessages.remove(key);

                res = new AbstractMap.SimpleEntry<Integer, Bundle>(key, value);
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
            return res;
        }
    }

    /**
     * An id that is not queued leaves the order unchanged.
     */
    public void moveToHead(int messageId) {
        synchronized (mMessages) {
            try {
                Bundle content = mMessages.get(messageId);
                if (content != null) {
                    mMessages.remove(messageId);
                    LinkedHashMap<Integer, Bundle> resultLinkedHashMap = new LinkedHashMap<Integer, Bundle>() {
                    };
                    resultLinkedHashMap.put(messageId, content);
                    for (Map.Entry<Integer, Bundle> messageBundle : mMessages.entrySet()) {
                        resultLinkedHashMap.put(messageBundle.getKey(), messageBundle.getValue());
                    }
                    // The map is a final static field that also serves as the lock, so it is
                    // refilled in place rather than replaced.
                    mMessages.clear();
                    mMessages.putAll(resultLinkedHashMap);
                }
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
    }

    public boolean isMessagePresent() {
        synchronized (mMessages) {
            return mMessages.size() > 0;
        }
    }
}
