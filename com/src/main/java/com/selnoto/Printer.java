package com.selnoto;

import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.MappingFactory;
import com.selnoto.ordyximpl.JsonIgnore;
import com.selnoto.util.EventObject;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Announcer that prints. Backup printer changes since the last write are tracked in
 * addedBackupPrinters and removedBackupPrinters.
 */
public class Printer extends Announcer {

    /**
     * The serial port printer.
     */
    public static final int TYPE_SERIAL = 1;

    /**
     * The parallel port printer.
     */
    public static final int TYPE_PARALLEL = 2;

    /**
     * The Ethernet port printer.
     */
    public static final int TYPE_TCPIP = 3;

    /**
     * The LDP printer.
     */
    public static final int TYPE_LDP = 4;

    /**
     * Any other printer.
     */
    public static final int TYPE_OTHER = 5;

    /**
     * The USB printer.
     */
    public static final int TYPE_USB = 6;

    /**
     * The PAX printer.
     */
    public static final int TYPE_PAX = 7;
    /**
     * One of the TYPE_ constants, 1 to 7.
     */
    protected int type = TYPE_SERIAL;
    protected int leadingBlankLines = 0;
    protected int trailingBlankLines = 0;
    protected boolean handheldPrinter = false;
    protected boolean labelPrinter = false;
    protected int charsPerLine = 32;
    protected Vector<Printer> backupPrinters = new Vector<>();
    protected int changesPrintMode = 16;
    /**
     * Null means no character set; write() then leaves the key out and read() sets it back to
     * null.
     */
    protected Integer charSet = null;
    /**
     * Both change lists are emptied when this printer is written or deleted.
     */
    protected Vector addedBackupPrinters = new Vector<>();
    protected Vector removedBackupPrinters = new Vector<>();

    /**
     * Parses an object from the given <code>map</code>.
     *
     * @param factory The factory to be used.
     * @param map The map to be used.
     */
    public void read(
            MappingFactory factory,
            Map map) throws Exception {

        super.read(factory, map);

        // Each setter below marks the object updated only when the value actually changes.
        setType(factory.getInteger(map, "type"));
        setLeadingBlankLines(factory.getInteger(map, "leadingBlankLines"));
        setTrailingBlankLines(factory.getInteger(map, "trailingBlankLines"));
        setHandheldPrinter(factory.getBoolean(map, "handheldPrinter"));
        setLabelPrinter(factory.getBoolean(map, "labelPrinter"));
        setCharsPerLine(factory.getInteger(map, "charsPerLine"));
        setChangesPrintMode(factory.getInteger(map, "changesPrintMode"));
        // The value is read only when the key is present, so a missing key clears a previously set
        // character set.
        setCharSet(map.get("charSet") == null ? null : factory.getInteger(map, "charSet"));

        List<String> backupPrinterList = map.get("backupPrinters") == null
                ? new ArrayList<String>() : (List<String>)map.get("backupPrinters");

        // Collected first and removed in a second loop, so the Vector is not changed while it is
        // being iterated.
        ArrayList<Printer> removableBackupPrinters = new ArrayList<Printer>();
        for (Printer backupPrinter : backupPrinters) {
            if (!backupPrinterList.contains(Long.toString(backupPrinter.getId()))) {
                removableBackupPrinters.add(backupPrinter);
            }
        }

        for (Printer backupPrinter : removableBackupPrinters) {
            remove(backupPrinter);
        }

        for (String backupPrinterId : backupPrinterList) {
            // add() ignores null and printers already in the list.
            add(factory.get(Printer.class, backupPrinterId));
        }

        List<String> dependentAnnouncerList = map.get("dependentAnnouncers") == null
                ? new ArrayList<String>() : (List<String>)map.get("dependentAnnouncers");

        // Dependents are only added here; read() removes none.
        for (String id : dependentAnnouncerList) {
            addDependent(factory.get(Printer.class, id));
        }

    }

    /**
     * Writes an object to the given <code>map</code>.
     *
     * @param factory The factory to be used.
     * @param forStorage Whether to write the map for storage or for
     * communication.
     * @return The map written.
     */
    public Map write(
            MappingFactory factory,
            boolean forStorage) {

        Map map = super.write(factory, forStorage);

        factory.put(map, "type", getType());
        factory.put(map, "leadingBlankLines", getLeadingBlankLines());
        factory.put(map, "trailingBlankLines", getTrailingBlankLines());
        factory.put(map, "handheldPrinter", isHandheldPrinter());
        factory.put(map, "labelPrinter", isLabelPrinter());
        factory.put(map, "charsPerLine", getCharsPerLine());
        factory.put(map, "changesPrintMode", getChangesPrintMode());
        if (getCharSet() != null) {
            factory.put(map, "charSet", getCharSet());
        }

        // The key is left out when empty; read() treats a missing key as an empty list.
        if (!backupPrinters.isEmpty()) {
            ArrayList<String> list = new ArrayList<String>();
            map.put("backupPrinters", list);
            for (Printer backupPrinter : backupPrinters) {
                list.add(Long.toString(backupPrinter.getId()));
            }
        }

        return map;
    }

    /**
     * Mutator for the <code>type</code> property.
     *
     * @param type the type to be set
     */
    public void setType(
            int type) {

        if (this.type != type) {
            this.type = type;
            updated = true;
        }
    }

    /**
     * Accessor for the <code>type</code> property.
     *
     * @return The printer type.
     */
    public int getType() {
        return type;
    }

    /**
     * Accessor for the <code>trailingBlankLines</code> property.
     *
     * @return The number of blank lines printed after a receipt.
     */
    public int getTrailingBlankLines() {
        return trailingBlankLines;
    }

    /**
     * Mutator for the <code>trailingBlankLines</code> property.
     *
     * @param trailingBlankLines The number of blank lines printed after a
     * receipt.
     */
    public void setTrailingBlankLines(
            int trailingBlankLines) {

        if (this.trailingBlankLines != trailingBlankLines) {
            this.trailingBlankLines = trailingBlankLines;
            updated = true;
        }
    }

    /**
     * Accessor for the <code>leadingBlankLines</code> property.
     *
     * @return The number of blank lines printed before a receipt.
     */
    public int getLeadingBlankLines() {
        return leadingBlankLines;
    }

    /**
     * Mutator for the <code>leadingBlankLines</code> property.
     *
     * @param leadingBlankLines The number of blank lines printed before a
     * receipt.
     */
    public void setLeadingBlankLines(
            int leadingBlankLines) {

        if (this.leadingBlankLines != leadingBlankLines) {
            this.leadingBlankLines = leadingBlankLines;
            updated = true;
        }
    }

    /**
     * Mutator for the <code>handHeldPrinter</code> property.
     *
     * @param handheldPrinter <code>true</code> if this printer is a handheld or
     * not.
     */
    public void setHandheldPrinter(
            boolean handheldPrinter) {

        if (this.handheldPrinter != handheldPrinter) {
            this.handheldPrinter = handheldPrinter;
            updated = true;
        }
    }

    /**
     * Check to see if this is a handheld printer or not.
     *
     * @return <code>true</code> if is a handheld, <code>false</code> otherwise.
     */
    public boolean isHandheldPrinter() {
        return handheldPrinter;
    }

    /**
     * Mutator for the <code>labelPrinter</code> property.
     *
     * @param labelPrinter <code>true</code> if this printer is a label printer
     * or not.
     */
    public void setLabelPrinter(
            boolean labelPrinter) {

        if (this.labelPrinter != labelPrinter) {
            this.labelPrinter = labelPrinter;
            updated = true;
        }
    }

    /**
     * Check to see if this is a label printer or not.
     *
     * @return <code>true</code> if is a label printer, <code>false</code>
     * otherwise.
     */
    public boolean isLabelPrinter() {
        return labelPrinter;
    }

    /**
     * Changes the number of characters per line.
     *
     * @param charsPerLine the number of characters per line.
     */
    public void setCharsPerLine(
            int charsPerLine) {

        if (this.charsPerLine != charsPerLine) {
            this.charsPerLine = charsPerLine;
            updated = true;
        }
    }

    /**
     * Accessor for the number of characters per line.
     *
     * @return The number of characters per line.
     */
    public int getCharsPerLine() {
        return charsPerLine;
    }

    /**
     * Gets the changes print mode.
     *
     * @return the changes print mode.
     */
    public int getChangesPrintMode() {
        return changesPrintMode;
    }

    /**
     * Sets the changes print mode.
     *
     * @param changesPrintMode the changes print mode to set.
     */
    public void setChangesPrintMode(
            int changesPrintMode) {

        if (this.changesPrintMode != changesPrintMode) {
            this.changesPrintMode = changesPrintMode;
            updated = true;
        }
    }

    /**
     * Gets the character set.
     *
     * @return the character set.
     */
    public Integer getCharSet() {
        return charSet;
    }

    /**
     * Sets the character set to use.
     *
     * @param charSet the character set to set.
     */
    public void setCharSet(
            Integer charSet) {

        // Null-safe inequality test. For example, null -> 5 and 5 -> null mark the printer
        // updated, and 5 -> 5 does not.
        if (this.charSet == null && charSet != null
                || this.charSet != null && charSet == null
                || this.charSet != null && charSet != null
                && !this.charSet.equals(charSet)) {
            this.charSet = charSet;
            updated = true;
        }
    }

    /**
     * Gets an enumeration with the printers removed from the backup printer
     * list.
     *
     * @return A a enumeration with the printers removed from the backup printer
     * list.
     */
    public Enumeration getRemovedBackupPrinters() {
        return removedBackupPrinters.elements();
    }

    /**
     * Tells whether the given printer has been added to the backup printer list
     * since the last write.
     *
     * @param backupPrinter The printer.
     * @return Whether the given printer should be treated as a new printer for
     * database operations.
     */
    public boolean isNew(
            Printer backupPrinter) {

        // True only for printers added since the last write of this printer.
        return addedBackupPrinters.contains(backupPrinter);
    }

    /**
     * Adds the given printer to the backup printer list; unless it was removed
     * before, it is also recorded as added.
     *
     * @param backupPrinter The printer to add to the backup printer list.
     */
    public synchronized void add(
            Printer backupPrinter) {

        if (backupPrinter != null && !backupPrinters.contains(backupPrinter)) {
            backupPrinters.addElement(backupPrinter);
            // Re-adding a printer removed since the last write cancels that removal and is not
            // recorded as an addition. For example, remove(P) then add(P) leaves P in neither
            // change list.
            if (!removedBackupPrinters.remove(backupPrinter)) {
                addedBackupPrinters.addElement(backupPrinter);
            }
            backupPrinter.getSerializer().addDeleteVetoListener(this);
            updated = true;
        }
    }

    /**
     * Removes the given printer from the backup printer list.
     *
     * @param backupPrinter The printer to be removed as a backup printer.
     */
    public synchronized void remove(
            Printer backupPrinter) {

        // A printer added since the last write is dropped from the added list, and it is still
        // appended to the removed list.
        if (backupPrinters.remove(backupPrinter)) {
            backupPrinter.getSerializer().removeDeleteVetoListener(this);
            removedBackupPrinters.addElement(backupPrinter);
            addedBackupPrinters.remove(backupPrinter);
            updated = true;
        }
    }

    /**
     * Removes all backup printers from the list.
     */
    public synchronized void removeAllBackupPrinters() {
        // Marks the printer updated even when the list was already empty.
        Enumeration e = backupPrinters.elements();
        while (e.hasMoreElements()) {
            Printer backupPrinter = (Printer) e.nextElement();
            backupPrinter.getSerializer().removeDeleteVetoListener(this);
            removedBackupPrinters.addElement(backupPrinter);
            addedBackupPrinters.remove(backupPrinter);
        }
        backupPrinters.removeAllElements();
        updated = true;
    }

    /**
     * Checks if the given backup printer is in the list.
     *
     * @param backupPrinter The backup printer to check if it is included.
     * @return <code>true</code> if the given printer is part of the backup
     * printer list, <code>false</code> otherwise.
     */
    public boolean contains(
            Printer backupPrinter) {

        return backupPrinters.contains(backupPrinter);
    }

    /**
     * Gets an enumeration with the backup printers.
     *
     * @return A enumeration with the backup printers.
     */
    public Enumeration getBackupPrinters() {
        return backupPrinters.elements();
    }

    /**
     * Gets the number of backup printers.
     *
     * @return The number of backup printers.
     */
    public int getBackupPrinterCount() {
        return backupPrinters.size();
    }

    /**
     * The object has been written by the serializer.
     *
     * @param event The event.
     */
    public void written(
            EventObject event) {

        // The source is read before super.written() runs. The change lists are cleared only when
        // this printer itself was written.
        Object o = event.getSource();

        super.written(event);

        if (o.equals(this)) {
            addedBackupPrinters.removeAllElements();
            removedBackupPrinters.removeAllElements();
        }
    }

    /**
     * The object has been deleted.
     *
     * @param event The event.
     */
    public void deleted(
            EventObject event) {

        // Listeners are unregistered before the lists are cleared, so former backup printers are
        // no longer vetoed by this printer.
        if (event.getSource() == this) {
            Enumeration e = backupPrinters.elements();
            while (e.hasMoreElements()) {
                ((Printer) e.nextElement()).getSerializer().removeDeleteVetoListener(this);
            }
            backupPrinters.removeAllElements();
            addedBackupPrinters.removeAllElements();
            removedBackupPrinters.removeAllElements();
        }

        super.deleted(event);
    }

    /**
     * An object is being deleted by the serializer, veto the deletion if it is
     * part of this printer.
     *
     * @param event The event.
     */
    public void deleting(
            EventObject event) throws DeleteVetoException {

        Object obj = event.getSource();
        // The checks run in order and the first match throws. Each message takes the deleted
        // object's name followed by this printer's name.
        if (obj instanceof Recipe && recipes.contains((Recipe) obj)) {
            String[] parms = {
                ((Recipe) obj).getName(), getName()
            };
            throw new DeleteVetoException(this, ResourceBundle.getInstance().getString("PRINTER_RECIPE_X_IS_PART_OF_PRINTER_Y", parms));
        }
        if (obj instanceof Area && areas.contains((Area) obj)) {
            String[] parms = {
                ((Area) obj).getName(), getName()
            };
            throw new DeleteVetoException(this, ResourceBundle.getInstance().getString("PRINTER_AREA_X_IS_PART_OF_PRINTER_Y", parms));
        }
        if (obj instanceof Printer && backupPrinters.contains((Printer) obj)) {
            String[] parms = {
                ((Printer) obj).getName(), getName()
            };
            throw new DeleteVetoException(this, ResourceBundle.getInstance().getString("PRINTER_BACKUP_PRINTER_X_IS_PART_OF_PRINTER_Y", parms));
        }
        if (obj instanceof Printer && dependentAnnouncers.contains((Printer) obj)) {
            String[] parms = {
                ((Printer) obj).getName(), getName()
            };
            throw new DeleteVetoException(this, ResourceBundle.getInstance().getString("PRINTER_DEPENDENT_PRINTER_X_IS_PART_OF_PRINTER_Y", parms));
        }
    }

    // ------------------------------------------------------------------------
    // Static methods
    // ------------------------------------------------------------------------
    /**
     * Returns a label with the printer type.
     *
     * @param type The printer type.
     * @return a label with the printer type.
     */
    public static String getLabel(
            int type) {

        return getLabel(type, ResourceBundle.getInstance());
    }

    /**
     * Returns a label with the printer type.
     *
     * @param type The printer type.
     * @param locale The locale
     * @return a label with the printer type.
     */
    public static String getLabel(
            int type,
            String locale) {

        return getLabel(type, ResourceBundle.getInstance(locale));
    }

    /**
     * Returns a label with the printer type.
     *
     * @param type The printer type.
     * @param resource The resource bundle.
     * @return a label with the printer type.
     */
    private static String getLabel(
            int type,
            ResourceBundle resource) {

        // An unknown type gets the "UNKNOWN" string. USB and PAX labels are fixed text rather than
        // resource strings.
        String label = resource.getString("UNKNOWN");
        switch (type) {
            case TYPE_SERIAL:
                label = resource.getString("PRINTER_SERIAL");
                break;
            case TYPE_PARALLEL:
                label = resource.getString("PRINTER_PARALLEL");
                break;
            case TYPE_TCPIP:
                label = resource.getString("PRINTER_TCPIP");
                break;
            case TYPE_LDP:
                label = resource.getString("PRINTER_LDP");
                break;
            case TYPE_OTHER:
                label = resource.getString("OTHER");
                break;
            case TYPE_USB:
                label = "USB";
                break;
            case TYPE_PAX:
                label = "PAX";
                break;
            default:
                break;
        }
        return label;
    }

    /**
     * Gets the printer types.
     *
     * @return The printer types.
     */
    public static Vector getTypes() {
        // Boxed Integer values, in this order: serial, parallel, TCP/IP, LDP, USB, other.
        Vector types = new Vector();
        types.addElement(TYPE_SERIAL);
        types.addElement(TYPE_PARALLEL);
        types.addElement(TYPE_TCPIP);
        types.addElement(TYPE_LDP);
        types.addElement(TYPE_USB);
        types.addElement(TYPE_OTHER);
        return types;
    }

    /**
     * @see Announcer#needsSeparateItems
     */
    @Override
    public boolean needsSeparateItems(Store store) {
        // A label printer that announces individually also needs separate items.
        return super.needsSeparateItems(store) || isLabelPrinter() && isAnnounceIndividually();
    }

    /**
     * Tells whether comped items should be printed on the receipt.
     *
     * @return whether comped items should be printed on the receipt.
     */
    public boolean isShowComps() {
        // A missing parameter parses as false, which is why setShowComps(false) can simply remove
        // it.
        return Boolean.parseBoolean(getParam("SHOW_COMPS"));
    }

    /**
     * Sets whether comped items should be printed on the receipt.
     *
     * @param showComps whether comped items should be printed on the receipt.
     */
    public void setShowComps(
            boolean showComps) {

        if (showComps) {
            addParam("SHOW_COMPS", Boolean.valueOf(showComps).toString());
        } else {
            removeParam("SHOW_COMPS");
        }
    }

    /**
     * Tells whether discounts should be printed on the receipt.
     *
     * @return whether discounts should be printed on the receipt.
     */
    public boolean isShowDiscounts() {
        return Boolean.parseBoolean(getParam("SHOW_DISCOUNTS"));
    }

    /**
     * Sets whether discounts should be printed on the receipt.
     *
     * @param showDiscounts whether discounts should be printed on the receipt.
     */
    public void setShowDiscounts(
            boolean showDiscounts) {

        if (showDiscounts) {
            addParam("SHOW_DISCOUNTS", Boolean.valueOf(showDiscounts).toString());
        } else {
            removeParam("SHOW_DISCOUNTS");
        }
    }
    
    @JsonIgnore
    public String getConnType() {
        // Returns an empty string for TYPE_OTHER and unknown types.
        String connType = "";
        switch(getType()) {
            case TYPE_SERIAL:
                connType = "COM";
                break;
            case TYPE_PARALLEL:
                connType = "LPT";
                break;
            case TYPE_TCPIP:
                connType = "TCP/IP";
                break;
            case TYPE_LDP:
                connType = "LDP";
                break;
            case TYPE_USB:
                connType = "USB";
                break;
            case TYPE_PAX:
                connType = "PAX";
                break;
        }
        
        return connType;
    }    
    
    @JsonIgnore
    public String getConnURL() {
        // Returns an empty string for TYPE_OTHER, TYPE_PAX and unknown types; the other types
        // return getURL().
        String connURL = "";
        switch(getType()) {
            case TYPE_SERIAL:
            case TYPE_PARALLEL:
            case TYPE_TCPIP:
            case TYPE_LDP:
            case TYPE_USB:
                connURL = getURL();
                break;
        }
        
        return connURL;
    }
}
