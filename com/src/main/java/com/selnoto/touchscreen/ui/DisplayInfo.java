/*
 * Collects the layout and display settings for a secondary order display into one object, and
 * converts that object to and from a map through MappingFactory. The configuring constructor reads
 * labels, sizes and flags from Configuration and from the store's parameters. It then builds up to
 * five Quadrant regions keyed by compass position: first one for each configured URL, then an
 * Order-backed region at the configured order position. read and write use the same keys, so a
 * written map can be read back, and regions travel as nested maps. The no-argument constructor
 * leaves every field at its Java default for read to fill in.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Manager;

import java.util.Map;

public class DisplayInfo extends MappableAdapter {
    /**
     * Regions of the display by position; any of them stays null when neither a URL nor the order
     * position assigns it.
     */
    private Quadrant    north;
    private Quadrant    east;
    private Quadrant    south;
    private Quadrant    west;
    private Quadrant    center;
    /**
     * The configuring constructor stores null here rather than an empty string, so a blank label
     * and a missing one look the same.
     */
    private String      dpLabelCash;
    private String      dpLabelCard;
    /**
     * Never set by the configuring constructor; only read or setLocale give it a value.
     */
    private String      locale;
    /**
     * Comes from the caller and is null through the one-argument constructor.
     */
    private String      qrCodeContent;
    private int         qrCodeHeight;
    /**
     * Boxed, unlike the other sizes, so it can hold null.
     */
    private Integer     bgColor;
    private int         scaleDecimalPoints;
    private int         fontSize;
    private int         buttonFontSize;
    private int         orderDetailFontSize;
    private int         totalsFontSize;
    private int         largeFontSize;
    private int         minButtonHeight;
    private boolean     useGratuity;
    private boolean     showAmountDueOnly;
    private boolean     courseView;
    private boolean     seatView;


    /**
     * Leaves regions and strings null, numbers 0 and flags false until read or the setters fill
     * them.
     */
    public DisplayInfo() {
    }

    /**
     * Same as the two-argument constructor with no QR code content.
     */
    public DisplayInfo(CustomerOrder customerOrder) {
        this(customerOrder, null);
    }

    /**
     * Reads every setting first, then places regions in two passes, so the order region always
     * wins over a URL region at the same position.
     */
    public DisplayInfo(CustomerOrder customerOrder, String pQrCodeContent) {
        // The second argument is the fallback, so the order region goes to the center unless
        // another position is configured.
        String dpOrderQuadrant = Configuration.getParam("TS_SECONDARY_ORDER_DETAIL_ORDER_QUADRANT", "CENTER");
        String lDpLabelCash = Configuration.getParam("DP_LABEL_CASH");
        String lDpLabelCard = Configuration.getParam("DP_LABEL_CARD");

        // An empty value counts as unset: DP_LABEL_CASH configured as "" stores null, the same as
        // a missing key.
        dpLabelCash = lDpLabelCash != null && !lDpLabelCash.isEmpty() ? lDpLabelCash : null;
        dpLabelCard = lDpLabelCard != null && !lDpLabelCard.isEmpty() ? lDpLabelCard : null;
        bgColor = Configuration.getIntegerParam("TS_SECONDARY_ORDER_DETAIL_BACKGROUND_COLOR",           20);
        scaleDecimalPoints = Configuration.getIntegerParam("TS_SCALE_DECIMAL_POINTS",                       2);
        fontSize = Configuration.getIntegerParam("TS_SECONDARY_ORDER_DETAIL_FONT_SIZE",                     20);
        buttonFontSize = Configuration.getIntegerParam("TS_SECONDARY_ORDER_DETAIL_FONT_SIZE",               20);
        orderDetailFontSize = Configuration.getIntegerParam("TS_SECONDARY_ORDER_DETAIL_FONT_SIZE",          20);
        totalsFontSize = Configuration.getIntegerParam("TS_SECONDARY_ORDER_DETAIL_TOTALS_FONT_SIZE",        20);
        largeFontSize = Configuration.getLargeFontSize();
        minButtonHeight = Configuration.getMinButtonHeight();
        // Boolean.parseBoolean gives true only for a case-insensitive "true"; any other store
        // value, null included, gives false.
        useGratuity = Boolean.parseBoolean(Manager.getStore().getParam("MODULE_GRATUITY"));
        showAmountDueOnly = Boolean.parseBoolean(Manager.getStore().getParam("ORDER_SHOW_AMOUNT_DUE_ONLY"));
        courseView = Boolean.parseBoolean(Manager.getStore().getParam("COURSE_VIEW"));
        seatView = Boolean.parseBoolean(Manager.getStore().getParam("SEAT_VIEW"));

        String northUrl = Configuration.getParam("TS_SECONDARY_ORDER_DETAIL_NORTH_URL");
        String eastUrl = Configuration.getParam("TS_SECONDARY_ORDER_DETAIL_EAST_URL");
        String southUrl = Configuration.getParam("TS_SECONDARY_ORDER_DETAIL_SOUTH_URL");
        String westUrl = Configuration.getParam("TS_SECONDARY_ORDER_DETAIL_WEST_URL");
        String centerUrl = Configuration.getParam("TS_SECONDARY_ORDER_DETAIL_CENTER_URL");

        qrCodeContent = pQrCodeContent;
        qrCodeHeight = Configuration.getIntegerParam("TS_SECONDARY_ORDER_DETAIL_QR_CODE_HEIGHT", 100);

        // A region exists only for a configured URL; its percentage falls back to -1 when the
        // matching percentage key is unset.
        if (northUrl != null)  {
            north = new Quadrant(northUrl);
            north.setPercentage(Configuration.getIntegerParam("TS_SECONDARY_ORDER_DETAIL_NORTH_PERCENTAGE", -1));
        }

        if (eastUrl != null) {
            east = new Quadrant(eastUrl);
            east.setPercentage(Configuration.getIntegerParam("TS_SECONDARY_ORDER_DETAIL_EAST_PERCENTAGE", -1));
        }

        if (southUrl != null){
            south = new Quadrant(southUrl);
            south.setPercentage(Configuration.getIntegerParam("TS_SECONDARY_ORDER_DETAIL_SOUTH_PERCENTAGE", -1));
        }

        if (westUrl != null) {
            west = new Quadrant(westUrl);
            west.setPercentage(Configuration.getIntegerParam("TS_SECONDARY_ORDER_DETAIL_WEST_PERCENTAGE", -1));
        }

        if (centerUrl != null) {
            center = new Quadrant(centerUrl);
            center.setPercentage(Configuration.getIntegerParam("TS_SECONDARY_ORDER_DETAIL_CENTER_PERCENTAGE", -1));
        }

        // The order region is built even without a customer order, using an empty Order in that
        // case.
        if (dpOrderQuadrant != null) {
            Quadrant quadrant = new Quadrant(customerOrder == null ?
                    new Order() :
                    new Order(Manager.getStore(), customerOrder, null));

            // Matching ignores case, so "north" selects NORTH; a value outside the five names
            // matches no case, and the built order region is then dropped while the URL regions
            // stay as they are.
            switch (dpOrderQuadrant.toUpperCase()) {
                case "NORTH":
                    // Replaces any URL region here: with NORTH_URL set and the order position
                    // NORTH, the URL region is discarded and the percentage is read again from the
                    // same key.
                    north = quadrant;
                    north.setPercentage(Configuration.getIntegerParam("TS_SECONDARY_ORDER_DETAIL_NORTH_PERCENTAGE", -1));
                    break;
                case "EAST":
                    east = quadrant;
                    east.setPercentage(Configuration.getIntegerParam("TS_SECONDARY_ORDER_DETAIL_EAST_PERCENTAGE", -1));
                    break;
                case "SOUTH":
                    south = quadrant;
                    south.setPercentage(Configuration.getIntegerParam("TS_SECONDARY_ORDER_DETAIL_SOUTH_PERCENTAGE", -1));
                    break;
                case "WEST":
                    west = quadrant;
                    west.setPercentage(Configuration.getIntegerParam("TS_SECONDARY_ORDER_DETAIL_WEST_PERCENTAGE", -1));
                    break;
                case "CENTER":
                    center = quadrant;
                    center.setPercentage(Configuration.getIntegerParam("TS_SECONDARY_ORDER_DETAIL_CENTER_PERCENTAGE", -1));
                    break;
            }
        }
    }


    /**
     * Restores the fields from a map like the one write produces, after the inherited fields are
     * loaded by super.read.
     */
    @Override
    public void read(MappingFactory factory, Map obj) throws Exception {
        super.read(factory, obj);
        setLocale(factory.getString(obj, "locale"));
        setDpLabelCash(factory.getString(obj, "dpLabelCash"));
        setDpLabelCard(factory.getString(obj, "dpLabelCard"));
        setQrCodeContent(factory.getString(obj, "qrCodeContent"));
        setQrCodeHeight(factory.getInteger(obj, "qrCodeHeight"));
        setBgColor(factory.getInteger(obj, "bgColor"));
        setScaleDecimalPoints(factory.getInteger(obj, "scaleDecimalPoints"));
        setFontSize(factory.getInteger(obj, "fontSize"));
        setButtonFontSize(factory.getInteger(obj, "buttonFontSize"));
        setOrderDetailFontSize(factory.getInteger(obj, "orderDetailFontSize"));
        setTotalsFontSize(factory.getInteger(obj, "totalsFontSize"));
        setLargeFontSize(factory.getInteger(obj, "largeFontSize"));
        setMinButtonHeight(factory.getInteger(obj, "minButtonHeight"));
        setShowAmountDueOnly(factory.getBoolean(obj, "showAmountDueOnly"));
        setUseGratuity(factory.getBoolean(obj, "useGratuity"));
        setCourseView(factory.getBoolean(obj, "courseView"));
        setSeatView(factory.getBoolean(obj, "seatView"));

        // Only a nested map rebuilds a region; a missing or non-map entry leaves the current
        // region as it is rather than clearing it.
        if (obj.get("north") instanceof Map) {
            setNorth(factory.create(Quadrant.class, (Map)obj.get("north")));
        }
        if (obj.get("east") instanceof Map) {
            setEast(factory.create(Quadrant.class, (Map)obj.get("east")));
        }
        if (obj.get("south") instanceof Map) {
            setSouth(factory.create(Quadrant.class, (Map)obj.get("south")));
        }
        if (obj.get("west") instanceof Map) {
            setWest(factory.create(Quadrant.class, (Map)obj.get("west")));
        }
        if (obj.get("center") instanceof Map) {
            setCenter(factory.create(Quadrant.class, (Map)obj.get("center")));
        }
    }


    /**
     * Writes the same keys that read expects, and passes forStorage on to the base class and to
     * each region.
     */
    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "locale", getLocale());
        factory.put(map, "dpLabelCash", getDpLabelCash());
        factory.put(map, "dpLabelCard", getDpLabelCard());
        factory.put(map, "qrCodeContent", getQrCodeContent());
        factory.put(map, "qrCodeHeight", getQrCodeHeight());
        factory.put(map, "bgColor", getBgColor());
        factory.put(map, "scaleDecimalPoints", getScaleDecimalPoints());
        factory.put(map, "fontSize", getFontSize());
        factory.put(map, "buttonFontSize", getButtonFontSize());
        factory.put(map, "orderDetailFontSize", getOrderDetailFontSize());
        factory.put(map, "totalsFontSize", getTotalsFontSize());
        factory.put(map, "largeFontSize", getLargeFontSize());
        factory.put(map, "minButtonHeight", getMinButtonHeight());
        // Stored under useGratuity even though its getter has no is prefix.
        factory.put(map, "useGratuity", useGratuity());
        factory.put(map, "showAmountDueOnly", isShowAmountDueOnly());
        factory.put(map, "courseView", isCourseView());
        factory.put(map, "seatView", isSeatView());

        // An unset region is left out of the map rather than stored as null, and read then skips
        // that key.
        if (getNorth() != null) {
            map.put("north", getNorth().write(factory, forStorage));
        }

        if (getEast() != null) {
            map.put("east", getEast().write(factory, forStorage));
        }

        if (getSouth() != null) {
            map.put("south", getSouth().write(factory, forStorage));
        }

        if (getWest() != null) {
            map.put("west", getWest().write(factory, forStorage));
        }

        if (getCenter() != null) {
            map.put("center", getCenter().write(factory, forStorage));
        }

        return map;
    }


    public Quadrant getNorth() {
        return north;
    }

    /**
     * Replaces the region outright; passing null drops it from later write output.
     */
    public void setNorth(Quadrant north) {
        this.north = north;
    }

    public Quadrant getEast() {
        return east;
    }

    public void setEast(Quadrant east) {
        this.east = east;
    }

    public Quadrant getSouth() {
        return south;
    }

    public void setSouth(Quadrant south) {
        this.south = south;
    }

    public Quadrant getWest() {
        return west;
    }

    public void setWest(Quadrant west) {
        this.west = west;
    }

    public Quadrant getCenter() {
        return center;
    }

    public void setCenter(Quadrant center) {
        this.center = center;
    }

    public String getDpLabelCash() {
        return dpLabelCash;
    }

    public void setDpLabelCash(String dpLabelCash) {
        this.dpLabelCash = dpLabelCash;
    }

    public String getDpLabelCard() {
        return dpLabelCard;
    }

    public void setDpLabelCard(String dpLabelCard) {
        this.dpLabelCard = dpLabelCard;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getQrCodeContent() {
        return qrCodeContent;
    }

    public void setQrCodeContent(String qrCodeContent) {
        this.qrCodeContent = qrCodeContent;
    }

    public int getQrCodeHeight() {
        return qrCodeHeight;
    }

    public void setQrCodeHeight(int qrCodeHeight) {
        this.qrCodeHeight = qrCodeHeight;
    }

    /**
     * May return null, unlike the primitive sizes.
     */
    public Integer getBgColor() {
        return bgColor;
    }

    public void setBgColor(Integer bgColor) {
        this.bgColor = bgColor;
    }

    public int getScaleDecimalPoints() {
        return scaleDecimalPoints;
    }

    /**
     * Stored as given with no range check; the configuring constructor falls back to 2 when
     * TS_SCALE_DECIMAL_POINTS is unset.
     */
    public void setScaleDecimalPoints(int scaleDecimalPoints) {
        this.scaleDecimalPoints = scaleDecimalPoints;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public int getButtonFontSize() {
        return buttonFontSize;
    }

    public void setButtonFontSize(int buttonFontSize) {
        this.buttonFontSize = buttonFontSize;
    }

    public int getOrderDetailFontSize() {
        return orderDetailFontSize;
    }

    public void setOrderDetailFontSize(int orderDetailFontSize) {
        this.orderDetailFontSize = orderDetailFontSize;
    }

    public int getTotalsFontSize() {
        return totalsFontSize;
    }

    public void setTotalsFontSize(int totalsFontSize) {
        this.totalsFontSize = totalsFontSize;
    }

    public int getLargeFontSize() {
        return largeFontSize;
    }

    public void setLargeFontSize(int largeFontSize) {
        this.largeFontSize = largeFontSize;
    }

    public int getMinButtonHeight() {
        return minButtonHeight;
    }

    public void setMinButtonHeight(int minButtonHeight) {
        this.minButtonHeight = minButtonHeight;
    }

    /**
     * Unlike the other flag getters it has no is prefix; write calls it for the useGratuity key.
     */
    public boolean useGratuity() {
        return useGratuity;
    }

    public void setUseGratuity(boolean useGratuity) {
        this.useGratuity = useGratuity;
    }

    public boolean isShowAmountDueOnly() {
        return showAmountDueOnly;
    }

    public void setShowAmountDueOnly(boolean showAmountDueOnly) {
        this.showAmountDueOnly = showAmountDueOnly;
    }

    public boolean isCourseView() {
        return courseView;
    }

    public void setCourseView(boolean courseView) {
        this.courseView = courseView;
    }

    public boolean isSeatView() {
        return seatView;
    }

    public void setSeatView(boolean seatView) {
        this.seatView = seatView;
    }
}
