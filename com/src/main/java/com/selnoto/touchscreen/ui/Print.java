/*
 * Holds the print-prompt settings sent to a touchscreen: a remote id, a yes/no prompt string, a
 * printer connection type and URL, and a list of Printer choices. The Store/Terminal constructor
 * fills that list only when Configuration reports no printer connection type. It first takes each
 * enabled store printer, then adds a TCP/IP Printer for each enabled terminal that has its own
 * printer connection type parameter. A terminal is skipped when its "id:9100" address is already
 * the URL of an enabled TCP/IP store printer. read and write move the printer list through the map
 * as is, while the other four fields go through the MappingFactory.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.Printer;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;

public class Print extends MappableAdapter {

    protected String remoteId;
    protected String promptYesNo;
    /**
     * Null for a new Print when a connection type is configured, because generatePromptForPrinter
     * then does not touch it.
     */
    protected ArrayList<Printer> promptForPrinter;
    protected String printerConnType;
    protected String printerUrl;

    public Print() {
    }

    public Print(Store store, Terminal terminal) {
        generatePromptForPrinter(store, terminal);
    }

    /**
     * The terminal argument is not used. When no connection type is configured, each call replaces
     * the list with a freshly built one; otherwise the current list is kept.
     */
    public void generatePromptForPrinter(Store store, Terminal terminal) 
    {
        String printerConnectionType = Configuration.getPrinterConnectionType();
        // Any non-empty configured connection type skips the whole build.
        if (printerConnectionType == null || printerConnectionType.isEmpty()) {
            Enumeration e;
            Terminal t;
            // Collects the URLs of enabled TCP/IP printers so that part 2 can skip terminals
            // already reachable through one of them.
            ArrayList<String> tcpIpPrinterUrls = new ArrayList<String>();
            promptForPrinter = new ArrayList<Printer> ();

            /**
             * We fill promptForPrinter with two components, 
             * 1- Enabled printers of the store
             * 2- Enabled store terminals that have a printer connection type and no matching TCP/IP printer
             */
            // part 1
            for (Printer printer : store.getPrinters()) {
                // Disabled printers are left out, but every enabled printer is offered whatever
                // its type; only TCP/IP ones record their URL.
                if (!printer.isDisabled()) {
                    if (printer.getType() == Printer.TYPE_TCPIP) {
                        tcpIpPrinterUrls.add(printer.getConnURL());
                    }
                    promptForPrinter.add(printer);
                }
            }
            // part 2
            e = store.getTerminals();
            while (e.hasMoreElements()) {
                String connectionType;
                t = (Terminal) e.nextElement();
                connectionType = t.getParam("TS_PRINTER_CONNECTION_TYPE");
                // Example: a terminal with id 12 is checked against "12:9100". No entry is made if
                // an enabled TCP/IP printer already has that URL, if the terminal is disabled, or
                // if its TS_PRINTER_CONNECTION_TYPE is null or empty.
                if (!t.isDisabled() && !tcpIpPrinterUrls.contains(t.getId() + ":9100") && connectionType!= null && !connectionType.isEmpty()) {
                    // The added printer takes the terminal's name and points at the terminal id on
                    // port 9100, built the same way as the string checked above.
                    Printer p = new Printer();
                    p.setName(t.getName());
                    p.setType(Printer.TYPE_TCPIP);
                    p.setURL(t.getId() + ":9100");
                    promptForPrinter.add(p);
                }
            }
        }
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setRemoteId(factory.getString(map, "remoteId"));
        setPromptYesNo(factory.getString(map, "promptYesNo"));
        // The list is taken straight from the map with a raw cast, not through the factory, so its
        // elements are whatever the map holds. A missing entry sets the list to null, and a value
        // that is not an ArrayList makes the cast throw ClassCastException.
        setPromptForPrinter((ArrayList)map.get("promptForPrinter"));
        setPrinterConnType(factory.getString(map, "printerConnType"));
        setPrinterUrl(factory.getString(map, "printerUrl"));
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "remoteId", getRemoteId());
        factory.put(map, "promptYesNo", getPromptYesNo());
        // Printers go into the map as Printer objects rather than nested maps, and the key is left
        // out when the list is null.
        if (promptForPrinter != null) {
            map.put("promptForPrinter", promptForPrinter);
        }
        factory.put(map, "printerConnType", getPrinterConnType());
        factory.put(map, "printerUrl", getPrinterUrl());
        return map;
    }

    /**
     * @return the remoteId
     */
    public String getRemoteId() {
        return remoteId;
    }

    /**
     * @param remoteId the remoteId to set
     */
    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }
    
    /**
     * @return the promptYesNo
     */
    public String getPromptYesNo() {
        return promptYesNo;
    }

    /**
     * @param promptYesNo the promptYesNo to set
     */
    public void setPromptYesNo(String promptYesNo) {
        this.promptYesNo = promptYesNo;
    }
     
    /**
     * @return the list of printers to prompt for
     */
    public ArrayList<Printer> getPromptForPrinter() {
        return promptForPrinter;
    }     
    
    /**
    * @param promptForPrinter the list of printers to prompt for
    */
    public void setPromptForPrinter(ArrayList<Printer> promptForPrinter) {
        this.promptForPrinter = promptForPrinter;
    }
    
    /**
     * @return printerConnType
     */
    public String getPrinterConnType() {
        return printerConnType;
    }

    /**
     * @param printerConnType the printerConnType to set
     */
    public void setPrinterConnType(String printerConnType) {
        this.printerConnType = printerConnType;
    }
    
    /**
     * @return the printerUrl
     */
    public String getPrinterUrl() {
        return printerUrl;
    }

    /**
     * @param printerUrl the printerUrl to set
     */
    public void setPrinterUrl(String printerUrl) {
        this.printerUrl = printerUrl;
    }    

}
