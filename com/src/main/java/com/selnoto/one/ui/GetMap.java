/*
 * Shows a map web page for a customer in an embedded Browser and lets the user pick a delivery
 * zone and charge. The constructor works on FormManager.THREAD and hands UI changes to the EDT
 * with callSerially. For delivery and catering orders it waits for the page to finish, copies
 * directions and coordinates into the customer, and then processKml turns the page's zone polygons
 * into a button bar. A zone button or the OTHER amount calls submit, which stores zone and charge
 * and closes the container. show() runs all this inside a modal and afterwards copies zone, charge
 * and customer into an UpdateOrder.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.io.Util;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.xml.Element;
import com.codename1.xml.XMLParser;
import com.selnoto.CustomerOrder;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.rest.internal.ui.OrderRest;
import com.selnoto.touchscreen.ui.UpdateOrder;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.StringUtils;
import com.selnoto.util.XmlUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

public class GetMap extends Container {

    /**
     * Created on FormManager.THREAD and added to the CENTER region later on the EDT, so the
     * container starts out empty.
     */
    private Browser browser;
    private String zone;
    private Customer customer;
    /**
     * Like zone, this stays null until submit runs; show() reads both after the modal returns.
     */
    private Long charge;
    /**
     * Set by initComponent, so the polling loop can tell a container not yet placed on a form from
     * one that was placed and has since been removed.
     */
    private boolean init;

    private GetMap() {
        this(FormManager.getCheckedOutOrder().getCustomer());
    }

    private GetMap(Customer customer) {
        // With a null customer the URL is null, so the browser loads nothing and no load listener
        // is attached.
        this(customer, customer != null ? OrderRest.getMapUrl(Manager.getStore(), customer, true) : null);
    }
    
    private GetMap(final String url) {
        this(FormManager.getCheckedOutOrder().getCustomer(), url);
    }
    
    private GetMap(final Customer customer, final String url) {
        super(new BorderLayout());
        FormManager.THREAD.run(() -> {
            browser = new Browser();
            this.customer = customer;
            if(url != null) {
                browser.setURL(url);
                if(FormManager.getCheckedOutOrder() != null && isDelivery(FormManager.getCheckedOutOrder())) {
                    // The listener is registered only for delivery-type orders. Each load event
                    // starts a new poll on FormManager.THREAD instead of blocking the event.
                    browser.addWebEventListener("onLoad", ev->FormManager.THREAD.run(() -> {
                        boolean done = false;
                        int maxTries = 30;
                        // The loop polls at most 30 times and sleeps 500 ms after each miss, so a
                        // page that never reports done is given up after roughly 15 seconds.
                        // Before initComponent runs the loop keeps going; once initialized it
                        // stops as soon as the container leaves its form.
                        while(maxTries > 0 && !done && (!init || getComponentForm() != null)) {
                            try {
                                // The guard yields a false value when the page defines no isDone,
                                // and parseBoolean reads anything but "true" as false, so a
                                // missing function counts as not done.
                                done = Boolean.parseBoolean(browser.executeAndReturnString("window.isDone && isDone()"));
                                if(done) {
                                    String directions = browser.executeAndReturnString("getDirections()");
                                    // Directions are only overwritten with a non-empty result,
                                    // while longitude and latitude are always copied.
                                    if(directions != null && !directions.isEmpty()) {
                                        customer.setDrivingDirections(Manager.getStore(), directions);
                                    }
                                    customer.setLongitude(browser.executeAndReturnString("getLongitude()"));
                                    customer.setLatitude(browser.executeAndReturnString("getLatitude()"));
                                    processKml(browser.executeAndReturnString("getKml()"));
                                } else {
                                    maxTries--;
                                    Util.sleep(500);
                                }
                            } catch(Exception e) {
                                maxTries--;
                                Util.sleep(500);
                            }
                        }
                    }));
                }
            }
            Display.getInstance().callSerially(() -> add(BorderLayout.CENTER, browser));        
        });
    }

    private void processKml(final String kml) {
        ByteArrayInputStream in = new ByteArrayInputStream(kml.getBytes());
        ArrayList<SelnotoButton> buttons = new ArrayList<>();
        ButtonBar buttonBar = new ButtonBar();
        XMLParser xmlParser = new XMLParser();
        xmlParser.setCaseSensitive(true);
        // Parsing and building the bar run on the EDT because they call into the browser and
        // change the layout.
        Display.getInstance().callSerially(() -> {
            try {
                Reader r = new InputStreamReader(in, "UTF-8");
                Element root = xmlParser.parse(r);
                Element doc = XmlUtils.getChildElement(root, "Document");
                Vector folders = XmlUtils.getChildElements(doc, "Folder");
                Enumeration e = folders.elements();
                while(e.hasMoreElements()) {
                    Element f = (Element)e.nextElement();
                    Element p = XmlUtils.getChildElement(f, "Placemark");
                    String name = XmlUtils.getValue(p, "name");
                    // Only placemarks with a Polygon and a numeric description become zone
                    // buttons. A zone named north with description 500 gets the label "NORTH: 500"
                    // and submits ("north", Formatter.parseAmount("500")).
                    if (XmlUtils.getChildElement(p, "Polygon") != null) {
                        String amount = XmlUtils.getValue(p, "description");
                        if(StringUtils.isNumeric(amount)) {
                            SelnotoButton zoneButton = new SelnotoButton.Builder()
                                    .setText(name.toUpperCase() + ": " + amount)
                                    .setTextPosition(Component.RIGHT)
                                    .addActionListener(ev->submit(name, Formatter.parseAmount(amount)))
                                    .build();
                            // The zone name is embedded in a double-quoted script string, and the
                            // page's answer decides whether the button gets the ok icon.
                            if(Boolean.parseBoolean(browser.executeAndReturnString("polygonContainsLocation(\"" + name + "\")"))) {
                                zoneButton.setIcon("ok");
                            }
                            buttons.add(zoneButton);
                        }
                    }
                }
            } catch(Exception e) {
                Log.e(e);
            }
            SelnotoButton other = new SelnotoButton.Builder()
                    .setText(ResourceBundle.getInstance().getString("OTHER").toUpperCase())
                    .addActionListener(ev->other())
                    .build();
            buttons.add(other);
            buttonBar.setButtons(buttons);
            buttonBar.getAllStyles().setMarginTop(Utilities.getMargin());
            Log.p("Placing Button Bar: " + buttonBar.getChildrenAsList(true).size());
            add(BorderLayout.SOUTH, buttonBar);
            revalidate();
        });
    }
    
    // Order types TYPE_DELIVERY and TYPE_CATERING are treated as delivery orders
    public static boolean isDelivery(com.selnoto.touchscreen.ui.Order order) {
        return order.getType() == CustomerOrder.TYPE_DELIVERY || order.getType() == CustomerOrder.TYPE_CATERING;
    }
    
    private void other() {
        // For delivery orders the user types a charge on the numpad, which starts from the numeric
        // DELIVERY_CHARGE store parameter or 0, and the charge is submitted with a null zone.
        // Other orders just close, leaving zone and charge null.
        if(FormManager.getCheckedOutOrder() != null && isDelivery(FormManager.getCheckedOutOrder())) {
            String deliveryCharge = Manager.getStore().getParam("DELIVERY_CHARGE");
            Numpad.getAmount(ResourceBundle.getInstance().getString("OTHER"), deliveryCharge != null && !deliveryCharge.isEmpty() && StringUtils.isNumeric(deliveryCharge)
                    ? Long.parseLong(deliveryCharge) : 0, input->submit(null, Long.parseLong(input)));
        } else {
            Utilities.close(this);
        }
    }
    
    public Customer getCustomer() {
        return customer;
    }
    
    public String getZone() {
        return zone;
    }
    
    public Long getCharge() {
        return charge;
    }
    
    /**
     * The choice is stored before closing so that show() can read it once the modal returns.
     */
    private void submit(final String zone, final long charge) {
        this.zone = zone;
        this.charge = charge;
        Utilities.close(this);
    }

    @Override
    protected void initComponent() {
        super.initComponent(); 
        init = true;
    }
    
    public static void show(final String titleText, final Customer customer) {
        AsyncModal.showProcessing();
        try {
            // Nothing is shown or updated unless a GOOGLE_API_KEY parameter exists and the browser
            // is enabled. The processing overlay is removed in every case.
            if(Manager.getStore().getParam("GOOGLE_API_KEY") != null && !Configuration.disableBrowser()) {
                GetMap getMap = new GetMap(customer);
                Modal modal = new Modal(titleText, getMap);
                // Closing with X goes through other(), so a delivery order still prompts for a
                // charge.
                modal.setXListener(ev->getMap.other());
                modal.show(95, 95);
                UpdateOrder updateOrder = new UpdateOrder();
                updateOrder.setType(FormManager.getCheckedOutOrder().getType());
                // Charge and zone are read after show returns; if no zone or amount was submitted,
                // both are null.
                updateOrder.setDeliveryCharge(getMap.getCharge());
                updateOrder.setDeliveryZone(getMap.getZone());
                updateOrder.setCustomer(getMap.getCustomer());
                FormManager.updateOrder(updateOrder);
            }
        } finally {
            AsyncModal.disposeProcessing();
        }
    }
    
    public static void show(final String titleText) {
        show(titleText, FormManager.getCheckedOutOrder().getCustomer());
    }

}
