/*
 * Implements the peripheral native interface on the desktop by listing the names the Java print
 * service lookup returns and handing them back as a string serialised by the default object
 * mapper.
 */
package com.selnoto.one.device;

import com.codename1.io.Log;
import com.selnoto.db.MappableList;
import com.selnoto.touchscreen.ObjectMapperProvider;

import java.util.ArrayList;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;

public class PeripheralManagerImpl implements PeripheralManager {

    public String getUsbDeviceList() {
        return null;
    }

    public String getPrintServices() {
        // A lookup with a null attribute set matches every service that accepts auto-sensed stream
        // data. Names keep lookup order and duplicates are kept, unlike the sorted set built in
        // the printer adapter.
        PrintService[] printServices = PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.AUTOSENSE, null);
        ArrayList<String> printers = new ArrayList<String>();
        String list = null;
        for (PrintService ps : printServices) {
            printers.add(ps.getName());
        }
        list = ObjectMapperProvider.getDefaultMapper().writeValueAsString(new MappableList(printers));
        Log.p(list);
        return list;
    }

    @Override
    public boolean isSupported() {
        return true;
    }
}
