/*
 * Represents a terminal as a persisted record that MappingFactory loads from and saves to a plain
 * map. Its area, displayed area, payment terminal and cash drawers are stored by id, and the
 * terminal registers itself as a delete-veto listener on each one so they cannot be deleted while
 * in use. It also holds string params through a ParamsAdapter, hardware and version details, a
 * count of consecutive refreshes, and queues of pending setups and downloads. Setters set the
 * inherited updated flag, mostly only on a real change. Setup and download queues lock on their
 * own vectors, while cash-drawer methods lock on the terminal.
 */
package com.selnoto;

import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.DeleteVetoListener;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.ordyximpl.PropertyChangeEvent;
import com.selnoto.ordyximpl.PropertyChangeListener;
import com.selnoto.util.EventObject;
import com.selnoto.util.Formatter;
import com.selnoto.util.Params;
import com.selnoto.util.ParamsAdapter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class Terminal extends SerializableAdapter implements DeleteVetoListener, Params {
    /**
     * Params are delegated here; the Params methods below forward to it and add the updated-flag
     * bookkeeping.
     */
    protected ParamsAdapter params = new ParamsAdapter();
    
    /**
     * Starts at construction time, so the first reported refresh is compared against when the
     * object was created.
     */
    protected Date dateLastRefresh = new java.util.Date();
    protected Area area = null;
    protected Area areaDisplayed = null;
    protected PaymentTerminal paymentTerminal = null;
    protected boolean retrieveLog = false;
    protected boolean retrieveAllLogs = false;
    protected String command = null;    
    /**
     * Setups queued for this terminal; every access synchronizes on this vector.
     */
    protected final Vector<Setup> pendingSetups = new Vector<Setup>();
    /**
     * Setups taken out of pendingSetups; add(Setup) removes an entry again if it is queued anew.
     */
    protected final Vector<Setup> removedSetups = new Vector<Setup>();
    protected String networkName = null;
    /**
     * At most one entry per CashDrawer, because add(TerminalCashDrawer) first removes any entry
     * for the same drawer.
     */
    protected final Vector<TerminalCashDrawer> cashDrawers = new Vector<TerminalCashDrawer>();
    /**
     * Kept below 1000 by setNumber, so getNumberString never needs more than three digits.
     */
    protected short number = 1;
    protected User disabledByUser = null;
    protected Date disabledByUserOn = null;
    protected String make = null;
    protected String model = null;
    protected String serialNumber = null;
    protected String printerMake = null;
    protected String printerModel = null;
    protected String printerSerialNumber = null;
    protected String operatingSystem = null;
    protected String architecture = null;
    protected int cpus = 0;
    protected long ram = 0;
    protected String sdkVersion = null;
    protected String appVersion = null;
    protected String libVersion = null;
    protected String ip = null;
    /**
     * Raised by setDateLastRefresh when refreshes arrive within 65 seconds of each other, reset
     * otherwise.
     */
    protected int consecutiveRefreshes = 0;
    /**
     * Downloads in progress; every access synchronizes on this vector, and duplicates are detected
     * with Download.equals.
     */
    protected final Vector<Download> pendingDownloads = new Vector<Download>();
    
    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        // The inherited fields are read first; the rest of this method only adds the
        // terminal-specific ones.
        super.read(factory, map);
        // References are stored as ids and resolved through the factory with the map's "@url", so
        // the referenced record comes from the same source as this one.
        setDisabledByUser(map.get("disabledByUser") == null ? null : factory.get(User.class, factory.getLong(map, "disabledByUser"), factory.getString(map, "@url")));
        // The date is only read when a disabling user is present; without one it is set to null.
        setDisabledByUserOn(map.get("disabledByUser") == null ? null : factory.getDate(map, "disabledByUserOn"));
        // setArea ignores null, so a map without "area" keeps the current area instead of clearing
        // it.
        setArea(map.get("area") == null ? null : factory.get(Area.class, factory.getLong(map, "area"), factory.getString(map, "@url")));
        setAreaDisplayed(map.get("areaDisplayed") == null ? null : factory.get(Area.class, factory.getLong(map, "areaDisplayed"), factory.getString(map, "@url")));
        // Unlike setArea, setPaymentTerminal accepts null, so a missing key clears the payment
        // terminal and drops its veto listener.
        setPaymentTerminal(map.get("paymentTerminal") == null ? null : factory.get(PaymentTerminal.class, factory.getLong(map, "paymentTerminal"), factory.getString(map, "@url")));
        setRetrieveLog(factory.getBoolean(map, "retrieveLog"));
        setRetrieveAllLogs(factory.getBoolean(map, "retrieveAllLogs"));
        setCommand((String)map.get("command"));
        setNetworkName((String)map.get("networkName"));
        setNumber(factory.getShort(map, "number"));
        setOperatingSystem(factory.getString(map, "operatingSystem"));
        setArchitecture(factory.getString(map, "architecture"));
        setCpus(factory.getInteger(map, "cpus"));
        setRam(factory.getLong(map, "ram"));
        setSdkVersion(factory.getString(map, "sdkVersion"));
        setAppVersion(factory.getString(map, "appVersion"));
        setLibVersion(factory.getString(map, "libVersion"));
        setIp(factory.getString(map, "ip"));
        // A missing "params" entry is treated as empty, which makes the loops below remove every
        // existing param.
        Map<String, String> p = (map.get("params") == null ? new HashMap<String, String>() : (Map)map.get("params"));
        ArrayList removableKeys = new ArrayList();
        // Entries are added one at a time so addParam marks the terminal updated only for new or
        // changed values.
        for(Map.Entry<String, String> e : p.entrySet()) {
            addParam(e.getKey(), e.getValue());
        }
        // Keys not present in the incoming map are collected first and removed afterwards, so the
        // key set is not changed while it is being iterated. After both steps the params equal the
        // map's params.
        for(String key : getParamKeySet()) {
            if(!p.containsKey(key)) {
                removableKeys.add(key);
            }
        }
        for(String key : (List<String>)removableKeys) {
            removeParam(key);
        }
        
        if (map.get("cashDrawers") != null) {
            ArrayList<Long> cashDrawerIds = new ArrayList<Long>();
            List<Map> cashDrawerList = (List)map.get("cashDrawers");
            ArrayList<CashDrawer> removableCashDrawers = new ArrayList<CashDrawer>();
            for (Map m : cashDrawerList) {
                TerminalCashDrawer terminalCashDrawer = new Terminal.TerminalCashDrawer();
                // Each drawer map receives the parent's "@url" so TerminalCashDrawer.read resolves
                // its CashDrawer from the same source.
                factory.put(m, "@url", factory.getString(map, "@url"));
                terminalCashDrawer.read(factory, m);
                // add(TerminalCashDrawer) replaces any existing entry for the same drawer, so
                // re-reading a drawer does not create a duplicate.
                add(terminalCashDrawer);
                cashDrawerIds.add(terminalCashDrawer.getCashDrawer().getId());
            }
            // Drawers whose id did not appear in the incoming list are gathered here and removed
            // afterwards, leaving exactly the incoming set.
            for (TerminalCashDrawer terminalCashDrawer : cashDrawers) {
                if (!cashDrawerIds.contains(terminalCashDrawer.getCashDrawer().getId())) {
                    removableCashDrawers.add(terminalCashDrawer.getCashDrawer());
                }
            }
            for (CashDrawer csshDrawer : removableCashDrawers) {
                remove(csshDrawer);
            }
        } else {
            // With no "cashDrawers" key the terminal ends up with no drawers and their veto
            // listeners are removed.
            removeAllCashDrawers();
        }
    }
    
    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        
        // Null references are left out of the map entirely; read() then treats the missing key as
        // null.
        if(getDisabledByUser() != null) {
            factory.put(map, "disabledByUser", getDisabledByUser().getId());
        }
        if(getDisabledByUserOn() != null) {
            factory.put(map, "disabledByUserOn", getDisabledByUserOn());
        }
        if(getArea() != null) {
            factory.put(map, "area", getArea().getId());
        }
        if(getAreaDisplayed() != null) {
            factory.put(map, "areaDisplayed", getAreaDisplayed().getId());
        }
        if(getPaymentTerminal() != null) {
            factory.put(map, "paymentTerminal", getPaymentTerminal().getId());
        }
        factory.put(map, "retrieveLog", getRetrieveLog());
        factory.put(map, "retrieveAllLogs", getRetrieveAllLogs());
        factory.put(map, "command", getCommand());
        factory.put(map, "networkName", getNetworkName());
        factory.put(map, "number", getNumber());
        factory.put(map, "make", getMake());
        factory.put(map, "model", getModel());
        factory.put(map, "serialNumber", getSerialNumber());
        factory.put(map, "printerMake", getPrinterMake());
        factory.put(map, "printerModel", getPrinterModel());
        factory.put(map, "printerSerialNumber", getPrinterSerialNumber());
        factory.put(map, "operatingSystem", getOperatingSystem());
        factory.put(map, "architecture", getArchitecture());
        factory.put(map, "cpus", getCpus());
        factory.put(map, "ram", getRam());
        factory.put(map, "sdkVersion", getSdkVersion());
        factory.put(map, "appVersion", getAppVersion());
        factory.put(map, "libVersion", getLibVersion());
        factory.put(map, "ip", getIp());
        if(getParamCount() > 0) {
            // The params are written as a new HashMap, so later changes to the terminal's params
            // do not alter the returned map.
            map.put("params", new HashMap(getParams()));
        }
        
        // The lock keeps the list of pending setups stable while each Setup is written.
        synchronized(pendingSetups) {
            if(!pendingSetups.isEmpty()) {
                ArrayList<Map> list = new ArrayList<Map>();
                map.put("pendingSetups", list);
                for(Setup setup : pendingSetups) {
                    list.add(setup.write(factory, forStorage));
                }
            }
        }
        // An empty drawer list omits the key, which read() interprets as "remove all cash
        // drawers".
        if (!cashDrawers.isEmpty()) {
            ArrayList<Map> list = new ArrayList<Map>();
            map.put("cashDrawers", list);
            for (TerminalCashDrawer terminalCashDrawer : cashDrawers) {
                list.add(terminalCashDrawer.write(factory, forStorage));
            }
        }
        
        return map;
    }
    
    
    public boolean isHandheld() {
        // Boolean.parseBoolean gives false for null, so a terminal without this param is not
        // handheld.
        return Boolean.parseBoolean(getParam("TS_HANDHELD"));
    }
    
    public boolean isKiosk() {
        return Boolean.parseBoolean(getParam("TS_KIOSK"));
    }
    
    public void setDateLastRefresh(Date dateLastRefresh) {
        // The count goes up only when the new refresh is later than the previous one by at most
        // 65000 ms. Example: refreshes 60 s apart raise it by one; a gap of 70 s, an earlier date
        // or a null resets it to 0.
        if(dateLastRefresh != null && this.dateLastRefresh != null && dateLastRefresh.getTime() > this.dateLastRefresh.getTime() && dateLastRefresh.getTime() - this.dateLastRefresh.getTime() <= 65000) {
            consecutiveRefreshes++;
        } else {
            consecutiveRefreshes = 0;
        }
        this.dateLastRefresh = dateLastRefresh;
    }
    
    public void add(Setup setup) {
        synchronized(pendingSetups) {
            // Null and already queued setups (by Setup equality) are ignored, so updated is only
            // set when the queue really changes.
            if(setup != null && !pendingSetups.contains(setup)) {
                pendingSetups.addElement(setup);
                // A setup queued again is no longer recorded as removed.
                removedSetups.remove(setup);
                updated = true;
            }
        }
    }
    
    public void add(String setupName, String jarFilename, java.util.Date installDate, boolean restart) {
        // Short form that does not check whether the store is closed and passes an empty current
        // version.
        add(new Setup(setupName, jarFilename, installDate, restart, false, ""));
    }
    
    public void add(String setupName, String jarFilename, java.util.Date installDate, boolean restart, boolean checkStoreClosed, String currentVersion) {
        add(new Setup(setupName, jarFilename, installDate, restart, checkStoreClosed, currentVersion));
    }
    
    public void remove(Setup setup) {
        synchronized(pendingSetups) {
            // Only a setup that was actually pending is recorded in removedSetups.
            if(pendingSetups.remove(setup)) {
                removedSetups.addElement(setup);
                updated = true;
            }
        }
    }
    
    public Setup getSetup(String name) {
        Setup setup = null;
        synchronized(pendingSetups) {
            // Returns the first pending setup with this name, or null; the name argument may be
            // null because equals is called on the setup's name.
            for(Setup s : pendingSetups) {
                if(s.getName().equals(name)) {
                    setup = s;
                    break;
                }
            }
        }
        return setup;
    }
    
    public boolean isPendingSetupRestart() {
        boolean pendingSetupRestart = false;
        synchronized(pendingSetups) {
            for(Setup setup : pendingSetups) {
                // A restart is pending when at least one setup is READY_FOR_INSTALL and asks for a
                // restart; other download states do not count.
                if(setup.getDownloadStatus() == Setup.READY_FOR_INSTALL && setup.getRestart()) {
                    pendingSetupRestart = true;
                    break;
                }
            }
        }
        return pendingSetupRestart;
    }
    
    public void add(Download download) {
        synchronized(pendingDownloads) {
            // Duplicates are detected by Download.equals, that is by name, type and last-modified
            // time together.
            if(download != null && !pendingDownloads.contains(download)) {
                pendingDownloads.addElement(download);
            }
        }
    }
    
    public void add(String downloadName, String downloadDestinationFilename, int downloadType, long downloadLastModified) {
        add(new Download(downloadName, downloadDestinationFilename, downloadType, downloadLastModified));
    }
    
    public void remove(Download download) {
        synchronized(pendingDownloads) {
            pendingDownloads.remove(download);
        }
    }
    
    public Download getDownload(String name, int type, long lastModified) {
        Download download = null;
        synchronized(pendingDownloads) {
            for(Download d : pendingDownloads) {
                // Matches on the same three values as Download.equals, so this finds the entry
                // that add(Download) would treat as a duplicate.
                if(d.getName().equals(name) && d.getType() == type && d.getLastModified() == lastModified) {
                    download = d;
                    break;
                }
            }
        }
        return download;
    }
    
    public java.util.Date getDateLastRefresh() {
        return dateLastRefresh;
    }
    
    public void setArea(Area area) {
        // Null is ignored and an equal area causes no change. On a real change the veto listener
        // moves from the old area to the new one, so only the current area can be blocked from
        // deletion.
        if(area != null && (this.area == null || !this.area.equals(area))) {
            if(this.area != null) {
                this.area.getSerializer().removeDeleteVetoListener(this);
            }
            area.getSerializer().addDeleteVetoListener(this);
            this.area = area;
            updated = true;
        }
    }
    
    public Area getArea() {
        return area;
    }
    
    public void setAreaDisplayed(Area areaDisplayed) {
        // Same rules as setArea: null is ignored and the delete-veto listener follows the current
        // displayed area.
        if(areaDisplayed != null && (this.areaDisplayed == null || !this.areaDisplayed.equals(areaDisplayed))) {
            if(this.areaDisplayed != null) {
                this.areaDisplayed.getSerializer().removeDeleteVetoListener(this);
            }
            areaDisplayed.getSerializer().addDeleteVetoListener(this);
            this.areaDisplayed = areaDisplayed;
            updated = true;
        }
    }
    
    public Area getAreaDisplayed() {
        return areaDisplayed;
    }
    
    public void setPaymentTerminal(PaymentTerminal paymentTerminal) {
        // Covers every change, including to or from null; the listener is removed from the old
        // terminal and added to the new one only when each is non-null.
        if((this.paymentTerminal == null && paymentTerminal != null) || (this.paymentTerminal != null && paymentTerminal == null) || (this.paymentTerminal != null && paymentTerminal != null && !this.paymentTerminal.equals(paymentTerminal))) {
            if(this.paymentTerminal != null) {
                this.paymentTerminal.getSerializer().removeDeleteVetoListener(this);
            }
            if(paymentTerminal != null) {
                paymentTerminal.getSerializer().addDeleteVetoListener(this);
            }
            this.paymentTerminal = paymentTerminal;
            updated = true;
        }
    }
    
    public PaymentTerminal getPaymentTerminal() {
        return paymentTerminal;
    }
    
    public short getNumber() {
        return number;
    }
    
    public String getNumberString() {
        // Left-pads with zeros to three characters, e.g. number 7 gives "007" and 42 gives "042".
        return Formatter.lpad(Short.valueOf(number).toString(), '0', 3);
    }
    
    public void setNumber(short number) {
        // Values of 1000 or more are ignored, which keeps the padded string at three digits.
        if(this.number != number && number < 1000) {
            this.number = number;
            updated = true;
        }
    }
    
    public void setNetworkName(String networkName) {
        // Null is ignored, so the network name cannot be cleared through this setter.
        if(networkName != null && (this.networkName == null || !this.networkName.equals(networkName))) {
            this.networkName = networkName;
            updated = true;
        }
    }
    
    public String getNetworkName() {
        return networkName;
    }
    
    public void setDisabledByUser(User disabledByUser) {
        // Unlike most setters here, this one sets updated even when the value is unchanged.
        this.disabledByUser = disabledByUser;
        updated = true;
    }
    
    public User getDisabledByUser() {
        return disabledByUser;
    }
    
    public boolean isDisabledByUser() {
        // Either the user or the date alone is enough to count as disabled by a user.
        return disabledByUser != null || disabledByUserOn != null;
    }
    
    public boolean isDisabledByAdministrator() {
        // The inherited disabled state is the administrator's; isDisabled below adds the
        // user-disabled state on top.
        return super.isDisabled();
    }
    
    @Override
    public boolean isDisabled() {
        return super.isDisabled() || isDisabledByUser();
    }
    
    public void setDisabledByUserOn(java.util.Date disabledByUserOn) {
        this.disabledByUserOn = disabledByUserOn;
        updated = true;
    }
    
    public void setCancelled(boolean cancelled) {
        // Stored as a param so it is saved and loaded with the params map; addParam and
        // removeParam set updated when the param actually changes.
        if (cancelled) {
            addParam("TERMINAL_CANCELLED", "true");
        } else {
            removeParam("TERMINAL_CANCELLED");
        }
    }
    
    public boolean isCancelled() {
        // Absent or any value other than "true" (case-insensitive) means not cancelled.
        return Boolean.parseBoolean(params.getParam("TERMINAL_CANCELLED"));
    }

    public java.util.Date getDisabledByUserOn() {
        return disabledByUserOn;
    }
    
    public String getMake() {
        return make;
    }
    
    public void setMake(String make) {
        // Detects every change including to or from null, so make can be cleared; the same pattern
        // is used for model, serial number and the printer fields.
        if((this.make == null && make != null) || (this.make != null && make == null) || (this.make != null && make != null && !this.make.equals(make))) {
            this.make = make;
            updated = true;
        }
    }
    
    public String getModel() {
        return model;
    }
    
    public void setModel(String model) {
        if((this.model == null && model != null) || (this.model != null && model == null) || (this.model != null && model != null && !this.model.equals(model))) {
            this.model = model;
            updated = true;
        }
    }
    
    public String getSerialNumber() {
        return serialNumber;
    }
    
    public void setSerialNumber(String serialNumber) {
        if((this.serialNumber == null && serialNumber != null) || (this.serialNumber != null && serialNumber == null) || (this.serialNumber != null && serialNumber != null && !this.serialNumber.equals(serialNumber))) {
            this.serialNumber = serialNumber;
            updated = true;
        }
    }
    
    public String getPrinterMake() {
        return printerMake;
    }
    
    public void setPrinterMake(String printerMake) {
        if((this.printerMake == null && printerMake != null) || (this.printerMake != null && printerMake == null) || (this.printerMake != null && printerMake != null && !this.printerMake.equals(printerMake))) {
            this.printerMake = printerMake;
            updated = true;
        }
    }
    
    public String getPrinterModel() {
        return printerModel;
    }
    
    public void setPrinterModel(String printerModel) {
        if((this.printerModel == null && printerModel != null) || (this.printerModel != null && printerModel == null) || (this.printerModel != null && printerModel != null && !this.printerModel.equals(printerModel))) {
            this.printerModel = printerModel;
            updated = true;
        }
    }
    
    public String getPrinterSerialNumber() {
        return printerSerialNumber;
    }
    
    public void setPrinterSerialNumber(String printerSerialNumber) {
        if((this.printerSerialNumber == null && printerSerialNumber != null) || (this.printerSerialNumber != null && printerSerialNumber == null) || (this.printerSerialNumber != null && printerSerialNumber != null && !this.printerSerialNumber.equals(printerSerialNumber))) {
            this.printerSerialNumber = printerSerialNumber;
            updated = true;
        }
    }
    
    public boolean getRetrieveLog() {
        return retrieveLog;
    }
    
    public void setRetrieveLog(boolean retrieveLog) {
        // The log flags and command are plain assignments that do not mark the terminal updated.
        this.retrieveLog = retrieveLog;
    }
    
    public boolean getRetrieveAllLogs() {
        return retrieveAllLogs;
    }
    
    public String getCommand() {
        return command;
    }
    
    public void setCommand(String command) {
        this.command = command;
    }
    
    public void setRetrieveAllLogs(boolean retrieveAllLogs) {
        this.retrieveAllLogs = retrieveAllLogs;
    }
    
    public boolean isKVD(Store store) {
        boolean isKVD = false;
        // A kitchen display belongs to this terminal when its URL is a numeric string equal to
        // this terminal's id, e.g. URL "42" for id 42. Only numeric URLs are handed to
        // Long.parseLong.
        for(KitchenDisplay kitchenDisplay : store.getKitchenDisplays()) {
            if(kitchenDisplay.getURL() != null && !kitchenDisplay.getURL().isEmpty() && StringUtils.isNumeric(kitchenDisplay.getURL()) && getId() == Long.parseLong(kitchenDisplay.getURL())) {
                isKVD = true;
                break;
            }
        }
        return isKVD;
    }
    
    
    public KitchenDisplay getKitchenDisplay(Store store) {
        KitchenDisplay kitchenDisplay = null;
        for(KitchenDisplay kd : store.getKitchenDisplays()) {
            // Same matching rule as isKVD, but returns the first matching display, or null when
            // none matches.
            if(kd.getURL() != null && !kd.getURL().isEmpty() && StringUtils.isNumeric(kd.getURL()) && getId() == Long.parseLong(kd.getURL())) {
                kitchenDisplay = kd;
                break;
            }
        }
        return kitchenDisplay;
    }
    
    @Override
    public void deleted(EventObject event) {
        // Only reacts when this terminal itself was deleted, not when another record fires the
        // event.
        if(event.getSource() == this) {
            // A Date in the event is stored as the inherited disabled date and update date, and
            // the id is kept.
            if(event.getData() != null && event.getData() instanceof Date) {
                disabled = (Date)event.getData();
                dateUpdated = (Date)event.getData();
            } else {
                // Without a Date the creation and update dates are reset to now and the id becomes
                // -1.
                java.util.Date date = new java.util.Date();
                dateCreated = date;
                dateUpdated = date;
                id = -1;
            }
            // Cleared so the state set above is not reported as a pending change.
            updated = false;
        }
    }
    
    @Override
    public void deleting(EventObject event) throws DeleteVetoException {
        Object obj = event.getSource();
        // Deletion of an area used as this terminal's area or displayed area is blocked by
        // throwing DeleteVetoException.
        if(obj instanceof Area && (area.equals(obj) || areaDisplayed.equals(obj))) {
            String[] parms = {((Area)obj).getName(), getName()};
            // The message is built from a resource key with the area's name first and the
            // terminal's name second.
            throw new DeleteVetoException(this, ResourceBundle.getInstance().getString("TERMINAL_AREA_X_IS_PART_OF_TERMINAL_Y", parms));
        } else if(obj instanceof PaymentTerminal && paymentTerminal.equals(obj)) {
            String[] parms = {((PaymentTerminal)obj).getName(), getName()};
            throw new DeleteVetoException(this, ResourceBundle.getInstance().getString("TERMINAL_PAYMENT_TERMINAL_X_IS_PART_OF_TERMINAL_Y", parms));
        } else if(obj instanceof CashDrawer && contains((CashDrawer)obj)) {
            String[] parms = {((CashDrawer)obj).getName(), getName()};
            throw new DeleteVetoException(this, ResourceBundle.getInstance().getString("TERMINAL_CASH_DRAWER_X_IS_PART_OF_TERMINAL_Y", parms));
        }
    }
    
    @Override
    public void release() {
        // Removes every delete-veto registration this terminal made and drops the references;
        // removeAllCashDrawers also sets updated.
        if(area != null) {
            area.getSerializer().removeDeleteVetoListener(this);
            area = null;
        }
        if(areaDisplayed != null) {
            areaDisplayed.getSerializer().removeDeleteVetoListener(this);
            areaDisplayed = null;
        }
        if(paymentTerminal != null) {
            paymentTerminal.getSerializer().removeDeleteVetoListener(this);
            paymentTerminal = null;
        }
        removeAllCashDrawers();
    }
    
    public int getCashDrawerCount() {
        return cashDrawers.size();
    }
    
    public boolean contains(CashDrawer cashDrawer) {
        return getTerminalCashDrawer(cashDrawer) != null;
    }
    
    public Enumeration getCashDrawers() {
        return getCashDrawersVector().elements();
    }
    
    public Vector<CashDrawer> getCashDrawersVector() {
        // Builds a new Vector of the drawers in list order, so changes to the result do not alter
        // this terminal's list.
        Vector c = new Vector();
        Enumeration e = cashDrawers.elements();
        while(e.hasMoreElements()) {
            TerminalCashDrawer tc = (TerminalCashDrawer)e.nextElement();
            c.addElement(tc.getCashDrawer());
        }
        return c;
    }
    
    public int indexOf(CashDrawer cashDrawer) {
        // Counts entries until the first one whose drawer equals the argument. If none matches,
        // the loop counts every entry and the result equals getCashDrawerCount().
        int index = 0;
        Enumeration e = cashDrawers.elements();
        while(e.hasMoreElements()) {
            TerminalCashDrawer tc = (TerminalCashDrawer)e.nextElement();
            if(tc.getCashDrawer().equals(cashDrawer)) {
                break;
            }
            index++;
        }
        return index;
    }
    
    public int indexOf(CashDrawer cashDrawer, int index) {
        // The start index is not used; the result is the same as indexOf(cashDrawer).
        return indexOf(cashDrawer);
    }
    
    public synchronized void moveTo(CashDrawer cashDrawer, int index) {
        // Negative target indexes are ignored.
        if(index >= 0) {
            int i = indexOf(cashDrawer);
            TerminalCashDrawer tc = getTerminalCashDrawer(cashDrawer);
            // The entry is taken out before reinserting. For a drawer not in the list, tc is null
            // and the remove fails, so nothing changes.
            if(i != -1 && i != index && cashDrawers.remove(tc)) {
                // The target is compared with the size after removal. Example: with three drawers,
                // moving the first to index 5 leaves two entries, 5 > 2, so it is appended at the
                // end.
                if(index > cashDrawers.size()) {
                    cashDrawers.addElement(tc);
                } else {
                    cashDrawers.insertElementAt(tc, index);
                }
                updated = true;
            }
        }
    }
    
    public synchronized void add(CashDrawer cashDrawer, String url) {
        if(cashDrawer != null) {
            TerminalCashDrawer ts = getTerminalCashDrawer(cashDrawer);
            // A new drawer gets an entry and a veto registration; for a known drawer only the URL
            // is replaced, so the listener is not registered twice.
            if(ts == null) {
                cashDrawers.addElement(new TerminalCashDrawer(cashDrawer, url));
                cashDrawer.getSerializer().addDeleteVetoListener(this);
                
            } else {
                ts.setUrl(url);
            }
            updated = true;
        }
    }
    
    public synchronized void add(TerminalCashDrawer terminalCashDrawer) {
        // Removing any existing entry for the same drawer first keeps one entry per drawer, and
        // keeps one veto registration per add.
        remove(terminalCashDrawer.getCashDrawer());
        cashDrawers.addElement(terminalCashDrawer);
        terminalCashDrawer.getCashDrawer().getSerializer().addDeleteVetoListener(this);
        updated = true;
    }
    
    public synchronized void remove(CashDrawer cashDrawer) {
        TerminalCashDrawer tc = getTerminalCashDrawer(cashDrawer);
        if(tc != null) {
            // Vector.remove uses TerminalCashDrawer.equals, which compares both the drawer and the
            // URL of the entry found above.
            cashDrawers.remove(tc);
            cashDrawer.getSerializer().removeDeleteVetoListener(this);
            updated = true;
        }
    }
    
    public synchronized TerminalCashDrawer getTerminalCashDrawer(CashDrawer cashDrawer) {
        TerminalCashDrawer terminalCashDrawer = null;
        Enumeration e = cashDrawers.elements();
        while(e.hasMoreElements()) {
            TerminalCashDrawer tc = (TerminalCashDrawer)e.nextElement();
            // Lookup is by CashDrawer equality only; the URL does not matter here.
            if(tc.getCashDrawer().equals(cashDrawer)) {
                terminalCashDrawer = tc;
                break;
            }
        }
        return terminalCashDrawer;
    }
    
    public String getUrl(CashDrawer cashDrawer) {
        TerminalCashDrawer tc = getTerminalCashDrawer(cashDrawer);
        // Null when the drawer is not attached to this terminal.
        return tc == null ? null : tc.getUrl();
    }
    
    public synchronized void removeAllCashDrawers() {
        Enumeration e = cashDrawers.elements();
        while(e.hasMoreElements()) {
            TerminalCashDrawer tc = (TerminalCashDrawer)e.nextElement();
            // Each drawer's veto listener is removed before the list is cleared, so the drawers
            // can be deleted afterwards.
            tc.getCashDrawer().getSerializer().removeDeleteVetoListener(this);
        }
        cashDrawers.removeAllElements();
        updated = true;
    }
    
    public String getOperatingSystem() {
        return operatingSystem;
    }
    
    public String getArchitecture() {
        return architecture;
    }
    
    public int getCpus() {
        return cpus;
    }
    
    public long getRam() {
        return ram;
    }
    
    public String getSdkVersion() {
        return sdkVersion;
    }
    
    public String getAppVersion() {
        return appVersion;
    }
    
    public String getLibVersion() {
        return libVersion;
    }
    
    public void setOperatingSystem(String operatingSystem) {
        // Null is ignored by this setter and by the architecture and version setters below, so
        // reading a map without these keys keeps the previous values.
        if(operatingSystem != null && (this.operatingSystem == null || !this.operatingSystem.equals(operatingSystem))) {
            this.operatingSystem = operatingSystem;
            updated = true;
        }
    }
    
    public void setArchitecture(String architecture) {
        if(architecture != null && (this.architecture == null || !this.architecture.equals(architecture))) {
            this.architecture = architecture;
            updated = true;
        }
    }
    
    public void setCpus(int cpus) {
        // The numeric setters mark the terminal updated only when the value actually differs.
        if(this.cpus != cpus) {
            this.cpus = cpus;
            updated = true;
        }
    }
    
    public void setRam(long ram) {
        if(this.ram != ram) {
            this.ram = ram;
            updated = true;
        }
    }
    
    public void setSdkVersion(String sdkVersion) {
        if(sdkVersion != null && (this.sdkVersion == null || !this.sdkVersion.equals(sdkVersion))) {
            this.sdkVersion = sdkVersion;
            updated = true;
        }
    }
    
    public void setAppVersion(String appVersion) {
        if(appVersion != null && (this.appVersion == null || !this.appVersion.equals(appVersion))) {
            this.appVersion = appVersion;
            updated = true;
        }
    }
    
    public void setLibVersion(String libVersion) {
        if(libVersion != null && (this.libVersion == null || !this.libVersion.equals(libVersion))) {
            this.libVersion = libVersion;
            updated = true;
        }
    }
    
    public String getIp() {
        return ip;
    }
    
    public void setIp(String ip) {
        // Detects every change including to or from null, and assigns without setting updated.
        if((this.ip == null && ip != null) || (this.ip != null && ip == null) || (this.ip != null && ip != null && !this.ip.equals(ip))) {
            this.ip = ip;
        }
    }
    
    public int getConsecutiveRefreshes() {
        // When no refresh has happened for more than 130000 ms, or none is recorded, the count is
        // reset before being returned. Example: the last refresh was 3 minutes ago, so 0 is
        // returned.
        if(dateLastRefresh == null || System.currentTimeMillis() - dateLastRefresh.getTime() > 130000) {
            setConsecutiveRefreshes(0);
        }
        return consecutiveRefreshes;
    }
    
    public void setConsecutiveRefreshes(int consecutiveRefreshes) {
        if(this.consecutiveRefreshes != consecutiveRefreshes) {
            this.consecutiveRefreshes = consecutiveRefreshes;
        }
    }
    
       
    // Begin Params
    @Override
    public String addParam(String key, String value) {
        String oldValue = params.addParam(key, value);
        // A key that is new or whose value differs marks the terminal updated; re-adding the same
        // value does not.
        if(oldValue == null || !oldValue.equals(value)) {            
            updated = true;
        }
        return oldValue;
    }
    
    @Override
    public String removeParam(String key) {
        String value = params.removeParam(key);
        // Only a key that existed (non-null old value) marks the terminal updated.
        if(value != null) {
            updated = true;
        }
        return value;
    }
    
    @Override
    public java.util.Date getParamDateUpdated() {
        return params.getParamDateUpdated();
    }
    
    @Override
    public String addTransientParam(String key, String value) {
        // Marks the terminal updated on every call, even when the transient value does not change.
        updated = true;
        return params.addTransientParam(key, value);
    }
    
    @Override
    public String removeTransientParam(String key) {
        String oldValue = params.removeTransientParam(key);
        if(oldValue != null) {
            updated = true;
        }
        return oldValue;
    }
    
    @Override
    public java.util.Date getTransientParamDateUpdated() {
        return params.getTransientParamDateUpdated();
    }
    
    @Override
    public Set<String> getParamKeys() {
        return params.getParamKeys();
    }
    
    @Override
    public Set<String> getParamKeys(String prefix) {
        return params.getParamKeys(prefix);
    }

    @Override
    public Set<String> getParamKeySet() {
        return params.getParamKeySet();
    }
    
    @Override
    public Set<String> getParamKeySet(String prefix) {
        return params.getParamKeySet(prefix);
    }
    
    @Override
    public String getParam(String key) {
        return params.getParam(key);
    }

    public String getParam(Store store, String key) {
        // The terminal's own value takes precedence; the store's param is used only when the
        // terminal has none, and a null store yields null.
        String value = getParam(key);
        if(value == null) {
            value = store == null ? null : store.getParam(key);
        }

        return value;
    }
    
    @Override
    public Set<String> getTransientParamKeys() {
        return params.getTransientParamKeys();
    }
    
    @Override
    public Set<String> getTransientParamKeys(String prefix) {
        return params.getTransientParamKeys(prefix);
    }
    
    @Override
    public String getTransientParam(String key) {
        return params.getTransientParam(key);
    }

    public boolean isSupportedByPaymentTerminal(Store store, int paymentType) {
        // Only the terminal's payment terminal is consulted; the store argument is not used.
        return paymentTerminal != null && paymentTerminal.supports(paymentType);
    }

    @Override
    public boolean containsKey(String key) {
        return params.containsKey(key);
    }
    
    @Override
    public boolean containsTransientKey(String key) {
        return params.containsTransientKey(key);
    }
    
    @Override
    public boolean containsTransientValue(String value) {
        return params.containsTransientValue(value);
    }
    
    @Override
    public boolean containsValue(String value) {
        return params.containsValue(value);
    }
    
    @Override
    public boolean equalsParams(HashMap params) {
        return this.params.equalsParams(params);
    }
    
    @Override
    public int getParamCount() {
        return params.getParamCount();
    }
    
    @Override
    public int getParamCount(String prefix) {
        return params.getParamCount(prefix);
    }
    
    @Override
    public HashMap<String, String> getParams() {
        return params.getParams();
    }
    
    @Override
    public int getTransientParamCount() {
        return params.getTransientParamCount();
    }
    
    @Override
    public int getTransientParamCount(String prefix) {
        return params.getTransientParamCount(prefix);
    }
    
    @Override
    public boolean removeAllParams() {
        return params.removeAllParams();
    }
    
    @Override
    public void setParamDateUpdated(java.util.Date date) {
        this.params.setParamDateUpdated(date);
    }
    
    @Override
    public void setParams(HashMap<String, String> params) {
        this.params.setParams(params);
    }
    
    @Override
    public void setTransientParamDateUpdated(java.util.Date date) {
        params.setTransientParamDateUpdated(date);
    }
    // End Params
    
    @Override
    public String addBooleanParam(String key, boolean value) {
        // True is stored as the string "true" and false removes the key, so getBooleanParam
        // reports false for both absent and false.
        if(value) {
            return addParam(key, "true");
        }
        return removeParam(key);
    }
    
    @Override
    public boolean getBooleanParam(String key) {
        return Boolean.parseBoolean(getParam(key));
    }


    
    /* Download Class - used to keep track of downloads in progress */
    public class Download implements PropertyChangeListener {
        /**
         * Updated by propertyChange and by the synchronized setter.
         */
        protected int downloadStatus = 0;
        protected String name = null;
        protected int type = 1;
        protected String destinationFilename = null;
        /**
         * Together with name and type, this is what equals and getDownload use to identify a
         * download.
         */
        protected long lastModified = -1;
        
        public Download(String name, String destinationFilename, int type, long lastModified) {
            this.name = name;
            this.destinationFilename = destinationFilename;
            this.type = type;
            this.lastModified = lastModified;
        }
        
        public String getName() {
            return name;
        }
        
        public String getDestinationFilename() {
            return destinationFilename;
        }
        
        public int getType() {
            return type;
        }
        
        public long getLastModified() {
            return lastModified;
        }
        
        public synchronized int getDownloadStatus() {
            return downloadStatus;
        }
        
        public synchronized void setDownloadStatus(int downloadStatus) {
            this.downloadStatus = downloadStatus;
        }
        
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            // Only events whose property name equals this download's name change the status; the
            // new value must be an Integer.
            if(event.getPropertyName().equals(name)) {
                downloadStatus = (Integer)event.getNewValue();
            }
        }
        
        @Override
        public boolean equals(Object o) {
            if(this == o) {
                return true;
            }
            boolean equal = false;
            // Two downloads are equal when name, type and last-modified time all match;
            // destination and status are not compared.
            if(o != null && o instanceof Download && name.equals(((Download)o).getName()) && type == ((Download)o).getType() && lastModified == ((Download)o).getLastModified()) {
                equal = true;
            }
            return equal;
        }
    }
    
    /* Setup Class - used to keep track of setups in progress. */
    public static class Setup extends SerializableAdapter implements PropertyChangeListener {
        /**
         * Negative status values mark install states; isPendingSetupRestart checks
         * READY_FOR_INSTALL.
         */
        public static final int READY_FOR_INSTALL = -1;
        public static final int CHECK_STORE_CLOSED_PENDING_INSTALL = -2;
        protected java.util.Date installDate = null;
        protected String jarFilename = null;
        protected boolean restart = false;
        protected boolean checkStoreClosed = false;
        protected String currentVersion = null;
        /**
         * Read from and written to the map, so the download state travels with the setup.
         */
        protected int downloadStatus = 0;
        
        public Setup() {
            super();
        }
        
        public Setup(String name, String jarFilename, java.util.Date installDate, boolean restart, boolean checkStoreClosed, String currentVersion) {
            super();
            this.name = name;
            this.jarFilename = jarFilename;
            this.installDate = installDate;
            this.restart = restart;
            this.checkStoreClosed = checkStoreClosed;
            this.currentVersion = currentVersion;
        }
        
        @Override
        public void read(MappingFactory factory, Map map) throws Exception {
            // The inherited name is read by super.read; the setup-specific fields follow.
            super.read(factory, map);
            installDate = factory.getDate(map, "installDate");
            jarFilename = factory.getString(map, "jarFilename");
            restart = factory.getBoolean(map, "restart");
            checkStoreClosed = factory.getBoolean(map, "checkStoreClosed");
            currentVersion = factory.getString(map, "currentVersion");
            // Unlike the Terminal setters, these assignments are direct and do not compare with
            // the previous values.
            downloadStatus = factory.getInteger(map, "downloadStatus");
        }
        
        @Override
        public Map write(MappingFactory factory, boolean forStorage) {
            Map map = super.write(factory, forStorage);
            factory.put(map, "installDate", getInstallDate());
            factory.put(map, "jarFilename", getJarFilename());
            factory.put(map, "restart", getRestart());
            factory.put(map, "checkStoreClosed", isCheckStoreClosed());
            factory.put(map, "currentVersion", getCurrentVersion());
            factory.put(map, "downloadStatus", getDownloadStatus());
            
            return map;
        }
        
        public String getSourceFilename() {
            // getName() is dispatched dynamically while super.getName() below is not, so a
            // subclass overriding getName would make the source and destination differ.
            return getName();
        }
        
        public String getDestinationFilename() {
            return super.getName();
        }
        
        public java.util.Date getInstallDate() {
            return installDate;
        }
        
        public void setInstallDate(java.util.Date installDate) {
            this.installDate = installDate;
        }
        
        public synchronized int getDownloadStatus() {
            return downloadStatus;
        }
        
        public synchronized void setDownloadStatus(int downloadStatus) {
            this.downloadStatus = downloadStatus;
        }
        
        public String getJarFilename() {
            return jarFilename;
        }
        
        public boolean getRestart() {
            return restart;
        }
        
        public void setRestart(boolean restart) {
            this.restart = restart;
        }
        
        public boolean isCheckStoreClosed() {
            return checkStoreClosed;
        }
        
        public void setCheckStoreClosed(boolean checkStoreClosed) {
            this.checkStoreClosed = checkStoreClosed;
        }
        
        public String getCurrentVersion() {
            return currentVersion;
        }
        
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            // Same rule as Download.propertyChange: the event's property name must equal this
            // setup's name, and the new value must be an Integer.
            if(event.getPropertyName().equals(name)) {
                downloadStatus = (Integer)event.getNewValue();
            }
        }
    }
    
    /* TerminalCashDrawer Class used to keep track of specific Cash Drawers on this terminal. */
    public class TerminalCashDrawer extends SerializableAdapter {
        protected CashDrawer cashDrawer = null;
        protected String url = null;

        public TerminalCashDrawer() {
            super();
        }
        
        public TerminalCashDrawer(CashDrawer cashDrawer, String url) {
            super();
            this.cashDrawer = cashDrawer;
            this.url = url;
        }
        
        @Override
        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            // "@url" here is the terminal's URL, put into this map by Terminal.read before this
            // call.
            cashDrawer = factory.get(CashDrawer.class, factory.getLong(map, "cashDrawer"), factory.getString(map, "@url"));
            setUrl((String)map.get("url"));
        }
        
        @Override
        public Map write(MappingFactory factory, boolean forStorage) {
            Map map = super.write(factory, forStorage);
            // Only the drawer's id is written; read() resolves it back to a CashDrawer.
            factory.put(map, "cashDrawer", getCashDrawer().getId());
            factory.put(map, "url", getUrl());
            return map;
        }
        
        public CashDrawer getCashDrawer() {
            return cashDrawer;
        }
        
        public String getUrl() {
            return url;
        }
        
        public void setUrl(String url) {
            this.url = url;
        }
        
        @Override
        public boolean equals(Object obj) {
            boolean equal = false;
            // Entries are equal only when they are of the same class and have the same drawer and
            // the same URL; Terminal.remove(CashDrawer) relies on this through Vector.remove.
            if(obj != null && obj.getClass().isInstance(this) && ((TerminalCashDrawer)obj).getCashDrawer().equals(cashDrawer) && ((TerminalCashDrawer)obj).getUrl().equals(url)) {
                equal = true;
            }
            return equal;
        }
        
    }
}
