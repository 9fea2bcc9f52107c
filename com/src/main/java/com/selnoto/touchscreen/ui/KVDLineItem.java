/*
 * Builds one row of a kitchen video display for a single order selection at one announcer level,
 * and maps that row to and from a map. The constructor works out the row text, the quantities,
 * when the selection entered its current status, which other displays also show it, and colors
 * that flag removed, changed or in-progress lines. Changed selections are also appended to a list
 * the caller supplies. getColor maps a status to an order color, and the private
 * setBackgroundColor blends that color with the caller's changed-item color. write() stores
 * dependencies as display id strings and read() resolves them back through the factory.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.AnnouncerStatus;
import com.selnoto.KitchenDisplay;
import com.selnoto.MainSelection;
import com.selnoto.Store;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.KVDManager;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.OrderBackupManager;
import com.selnoto.util.ColorUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

public class KVDLineItem extends MappableAdapter {
    protected String name;
    protected String orderName;
    protected int quantity;
    protected int voided;
    protected String fontColor;
    protected String backgroundColor;
    protected boolean italic;
    protected boolean bold;
    protected boolean deleted;
    protected boolean usesScale;
    /**
     * When the selection was first announced at this level; null if it never reached the ANNOUNCED
     * status.
     */
    protected Date announced;
    /**
     * Creation time of the earliest status in the latest unbroken run of equal statuses, so it
     * marks when the current status began.
     */
    protected Date currentStatus;
    /**
     * Other enabled displays that also show this selection, excluding the display this row is
     * built for; null when there are none.
     */
    protected ArrayList<KitchenDisplay> dependencies;
    
    public KVDLineItem() {
    }

    /**
     * changedSelections is changed in place: each selection found updated against the order backup
     * is appended. latestAnnouncerStatus is dereferenced without a null check, so the selection
     * must already have a status at as.getLevel().
     */
    public KVDLineItem(Store store, KitchenDisplay kitchenDisplay, com.selnoto.Selection selection, AnnouncerStatus as, ArrayList<com.selnoto.Selection> changedSelections, int changedItemBackground){
        // Takes the backup manager of the first managed order for the selection's remote id; with
        // no managed orders it is null, and change detection is skipped.
        OrderBackupManager orderBackupManager = Manager.getKVDManager().getManagedOrders(selection.getOrder().getRemoteId()) == null ? null : ((Manager.getKVDManager().getManagedOrders(selection.getOrder().getRemoteId()).firstElement())).getOrderBackupManager();
        // Selections that are not main selections are indented by two spaces under their main
        // line.
        String tab = selection instanceof MainSelection ? "" : "  ";
        String preps = selection.getPreparationString();
        AnnouncerStatus announcedStatus = kitchenDisplay.getLatestAnnouncerStatus(selection, as.getLevel(), AnnouncerStatus.ANNOUNCED);
        AnnouncerStatus latestAnnouncerStatus = kitchenDisplay.getLatestAnnouncerStatus(selection, as.getLevel());
        AnnouncerStatus latestPreviousAnnouncerStatus = kitchenDisplay.getPreviousAnnouncerStatus(latestAnnouncerStatus);
        // Example: statuses PREPARING, READY, READY, READY in time order. The latest READY has an
        // equal predecessor, so the walk steps back while the status stays READY and stops before
        // PREPARING, leaving the first READY of the run.
        if (latestPreviousAnnouncerStatus != null && latestPreviousAnnouncerStatus.getStatus() == latestAnnouncerStatus.getStatus()){
            // walk back to the earliest consecutive status equal to the current one
            AnnouncerStatus keep = latestPreviousAnnouncerStatus;
            while (latestPreviousAnnouncerStatus != null && latestPreviousAnnouncerStatus.getStatus() == keep.getStatus()){
                AnnouncerStatus p = kitchenDisplay.getPreviousAnnouncerStatus(latestPreviousAnnouncerStatus);
                if (p == null || (p.getStatus() != keep.getStatus())){
                    break;
                }
                latestPreviousAnnouncerStatus = p;
            }
        } else {
            // Without an equal predecessor, currentStatus falls back to the latest status itself.
            latestPreviousAnnouncerStatus = null;
        }
        if (selection.getDescription() != null && selection.getDescription().length() > 0){
            // Example: preparations "No onion" plus a description "Well done" give "No onion, Well
            // done"; with no preparations the description alone is used.
            preps = preps + (preps.length() == 0 ? "" : ", ") + selection.getDescription();
        }
        // The " - " separator is added only when there is preparation or description text to
        // follow.
        name = tab + selection.getAnnouncerNameIncludingMultiplierAndPrefix() + (preps.length() == 0 ? "" : " - ") + preps;
        orderName = selection.getOrder().getName();
        quantity = as.getQuantity();
        usesScale = selection.usesScale(store);
        voided = as.getVoided();
        announced = announcedStatus != null ? new Date(announcedStatus.getLocalCreated()) : null;
        currentStatus = new Date((latestPreviousAnnouncerStatus == null ? latestAnnouncerStatus : latestPreviousAnnouncerStatus).getLocalCreated());
        
        // Collects every other enabled display that would also show this selection. Only the
        // current display is excluded.
        for (KitchenDisplay kd : store.getKitchenDisplays()){
            if (!kd.isDisabled() && (!kd.equals(kitchenDisplay)) && kd.belongsToAnnouncer(store, selection)){
                if (dependencies == null){
                    dependencies = new ArrayList();
                }
                dependencies.add(kd);
            }
        }
        // A line whose whole quantity is voided gets the removed color with black text, and change
        // detection is not run for it.
        if (as.getQuantity() == as.getVoided()){
            setBackgroundColor(ColorUtils.getHexName(CustomerOrder.COLOR_REMOVED));
            setFontColor("000000");
        } else if (orderBackupManager != null && orderBackupManager.isOrderSet()){
            boolean updated = orderBackupManager.isUpdated(selection, true, true, true, true, true, true, true, true, true);
            if (updated){
                changedSelections.add(selection);
                setBackgroundColor(as.getStatus(), changedItemBackground);
            } else {
                // A selection that was not itself changed still counts as updated when any
                // selection in its selection group was; the loop stops at the first one found.
                if (selection.hasSelectionGroupRemoteId()){
                    Vector selectionGroup = selection.getOrder().getSelectionGroup(selection.getSelectionGroupRemoteId());
                    if (selectionGroup != null){
                        Enumeration elements = selectionGroup.elements();
                        while (elements.hasMoreElements() && !updated){
                            com.selnoto.Selection s = (com.selnoto.Selection)elements.nextElement();
                            updated = orderBackupManager.isUpdated(s, true, true, true, true, true, true, true, true, true);
                        }
                    }
                }
                if (updated){
                    changedSelections.add(selection);
                    setBackgroundColor(as.getStatus(), changedItemBackground);
                } else if (as.getStatus() == AnnouncerStatus.BUMPED || as.getStatus() == AnnouncerStatus.RECALLED || (as.getStatus() == AnnouncerStatus.PREPARING)){
                    Integer color = getColor(as);
                    if (color != null){
                        setBackgroundColor(ColorUtils.getHexName(color));
                    }
                }
            }
        }
    }

    /**
     * Returns null for any status other than PREPARING, READY, BUMPED or RECALLED.
     */
    public static Integer getColor(AnnouncerStatus as){
        return getColor(as.getStatus());
    }
    
    public static Integer getColor(int status){
        Integer color = null;
        switch (status){
            case AnnouncerStatus.PREPARING:
                color = CustomerOrder.COLOR_PREPARING;
                break;
            case AnnouncerStatus.READY:
                color = CustomerOrder.COLOR_READY;
                break;
            case AnnouncerStatus.BUMPED:
            // Recalled lines share the bumped color.
            case AnnouncerStatus.RECALLED:
                color = CustomerOrder.COLOR_BUMPED;
                break;
        }
        return color;
    }
    
    /**
     * For BUMPED, RECALLED and PREPARING the status color is blended with the changed-item color
     * so the line shows both its state and that it changed. Every other status, READY among them,
     * gets the plain changed-item color.
     */
    private void setBackgroundColor(int status, int changedItemBackground){
        if (status == AnnouncerStatus.BUMPED || status == AnnouncerStatus.RECALLED || status == AnnouncerStatus.PREPARING){
            Integer color = getColor(status);
            if (color != null){
                setBackgroundColor(ColorUtils.getHexName(ColorUtils.blend(color, changedItemBackground)));
            } else {
                setBackgroundColor(ColorUtils.getHexName(changedItemBackground));
            }
        } else {
            setBackgroundColor(ColorUtils.getHexName(changedItemBackground));
        }
    }
    
    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        // Dependencies are added to any list already set on this object, and a stored empty list
        // leaves the field null.
        super.read(factory, map);
        setName(factory.getString(map, "name"));
        setOrderName(factory.getString(map, "orderName"));
        setQuantity(factory.getInteger(map, "quantity"));
        setVoided(factory.getInteger(map, "voided"));
        setFontColor(factory.getString(map, "fontColor"));
        setBackgroundColor(factory.getString(map, "backgroundColor"));
        setItalic(factory.getBoolean(map, "italic"));
        setBold(factory.getBoolean(map, "bold"));
        setDeleted(factory.getBoolean(map, "deleted"));
        setUsesScale(factory.getBoolean(map, "usesScale"));
        setAnnounced(factory.getDate(map, "announced"));
        setCurrentStatus(factory.getDate(map, "currentStatus"));
        // Dependencies are stored as display id strings and resolved back to
        // com.selnoto.touchscreen.KitchenDisplay instances through the factory.
        if (map.get("dependencies") != null){
            for (String id : (ArrayList<String>)map.get("dependencies")){
                if (getDependencies() == null){
                    setDependencies(new ArrayList());
                }
                getDependencies().add((KitchenDisplay)factory.get(com.selnoto.touchscreen.KitchenDisplay.class, id));
            }
        }        
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "name", getName());
        factory.put(map, "orderName", getOrderName());
        factory.put(map, "quantity", getQuantity());
        factory.put(map, "voided", getVoided());
        factory.put(map, "fontColor", getFontColor());
        factory.put(map, "backgroundColor", getBackgroundColor());
        factory.put(map, "italic", isItalic());
        factory.put(map, "bold", isBold());
        factory.put(map, "deleted", isDeleted());
        factory.put(map, "usesScale", usesScale());
        factory.put(map, "announced", getAnnounced());
        factory.put(map, "currentStatus", getCurrentStatus());
        // Only the display ids are written, and a null or empty list writes no dependencies key at
        // all.
        if (getDependencies() != null && !getDependencies().isEmpty()){
            ArrayList<String> list = new ArrayList();
            map.put("dependencies", list);
            for (KitchenDisplay kitchenDisplay : getDependencies()){
                list.add(Long.toString(kitchenDisplay.getId()));
            }
        }
        return map;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOrderName() {
        return orderName;
    }

    public void setOrderName(String orderName) {
        this.orderName = orderName;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getVoided() {
        return voided;
    }

    public void setVoided(int voided) {
        this.voided = voided;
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

    public boolean isItalic() {
        return italic;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean usesScale() {
        return usesScale;
    }

    public void setUsesScale(boolean usesScale) {
        this.usesScale = usesScale;
    }

    public Date getAnnounced() {
        return announced;
    }

    public void setAnnounced(Date announced) {
        this.announced = announced;
    }

    public Date getCurrentStatus() {
        return currentStatus;
    }

    public void setCurrentStatus(Date currentStatus) {
        this.currentStatus = currentStatus;
    }

    public ArrayList<KitchenDisplay> getDependencies() {
        return dependencies;
    }

    public void setDependencies(ArrayList<KitchenDisplay> dependencies) {
        this.dependencies = dependencies;
    }
    
}
