/*
 * Holds one menu button as a record that moves to and from a Map. The constructors chain from the
 * two-argument form, each adding one field, so every richer form also sets action and label.
 * Colors, disabled and selected are set only through setters or read. read and write mirror each
 * other key by key, with the request message nested as its own map.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.UIRequestEventMessage;

import java.util.Map;

/**
 * One server-built menu button. The screens route it by its action id. A button either carries the
 * request it sends (method and url of a /ui/ handler), a plain url the screen opens itself (e.g.
 * "URL_..." links and directions), or neither, when the screen handles the action locally.
 */
public class Button extends MappableAdapter {
    protected String action;
    protected String label;
    protected String iconUrl;
    protected String url;
    protected String fontColor;
    protected String backgroundColor;
    protected boolean disabled;
    protected boolean selected;
    /**
     * Stays null unless a constructor, setter or read supplies it; write then leaves out its key.
     */
    protected UIRequestEventMessage requestEventMessage;

    public Button() {
    }

    public Button(String action, String label) {
        this.action = action;
        this.label = label;
    }

    public Button(String action, String label, String iconUrl) {
        this(action, label);
        this.iconUrl = iconUrl;
    }

    /**
     * url is not a request: the screen opens it as an external link.
     */
    public Button(String action, String label, String iconUrl, String url) {
        // Chains through the three-argument form, so action, label and icon are set before url.
        this(action, label, iconUrl);
        this.url = url;
    }

    public Button(String action, String label, String iconUrl, UIRequestEventMessage requestEventMessage) {
        this(action, label, iconUrl);
        this.requestEventMessage = requestEventMessage;
    }

    /**
     * The button sends a request with this method to this url when pressed.
     */
    public Button(String action, String label, String iconUrl, String method, String url) {
        // Only the request message gets the url here; the url field stays null, so getUrl returns
        // null for a request button and the two kinds stay apart.
        this(action, label, iconUrl, new UIRequestEventMessage(method, url));
    }

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setAction(factory.getString(map, "action"));
        setLabel(factory.getString(map, "label"));
        setIconUrl(factory.getString(map, "iconUrl"));
        setUrl(factory.getString(map, "url"));
        setFontColor(factory.getString(map, "fontColor"));
        setBackgroundColor(factory.getString(map, "backgroundColor"));
        // disabled and selected are primitives, so they are always written and read, even when
        // false.
        setDisabled(factory.getBoolean(map, "disabled"));
        setSelected(factory.getBoolean(map, "selected"));
        // A missing or null key leaves the current message in place, unlike the other fields,
        // which read overwrites each time; reading into a reused Button can keep an earlier
        // message.
        if (map.get("requestEventMessage") != null) {
            // The nested map is turned into a UIRequestEventMessage by the factory rather than
            // read field by field here.
            setRequestEventMessage(factory.create(UIRequestEventMessage.class, (Map)map.get("requestEventMessage")));
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "action", getAction());
        factory.put(map, "label", getLabel());
        factory.put(map, "iconUrl", getIconUrl());
        factory.put(map, "url", getUrl());
        factory.put(map, "fontColor", getFontColor());
        factory.put(map, "backgroundColor", getBackgroundColor());
        factory.put(map, "disabled", isDisabled());
        factory.put(map, "selected", isSelected());
        // Omitted when null, which matches the null check in read.
        if (requestEventMessage != null) {
            // The message writes itself with the same forStorage flag and goes in as a nested map
            // under the key read looks for.
            map.put("requestEventMessage", requestEventMessage.write(factory, forStorage));
        }
        return map;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFontColor() {
        return fontColor;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public UIRequestEventMessage getRequestEventMessage() {
        return requestEventMessage;
    }

    public void setRequestEventMessage(UIRequestEventMessage requestEventMessage) {
        this.requestEventMessage = requestEventMessage;
    }
}
