/*
 * Routes customer requests from the touchscreen UI to a back-end REST server and wraps each reply
 * as a UI response message. handleRequest reads the remaining path tokens and the request method,
 * then calls one private handler. Most handlers send an authenticated JSON GET built from the
 * store's server URL, the store id and the device udid. They parse the body with the shared JSON
 * parser, map it through a MappingFactoryAdapter, and return either the mapped value or the
 * failure Status. Card emailing uses a separate HTTP call and card printing uses the receipt
 * printer. writeCustomer may first push the customer to the external wineemotion service and only
 * then PUT it to the back-end.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.codename1.io.Log;
import com.codename1.io.URL;
import com.codename1.io.Util;
import com.codename1.io.rest.Rest;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.util.regex.StringReader;
import com.selnoto.LoyaltyPromotion;
import com.selnoto.Reports;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappableList;
import com.selnoto.db.MappableMap;
import com.selnoto.db.MappingFactory;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.one.SelnotoOne;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.IntegrationManager;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.PrinterConnection;
import com.selnoto.touchscreen.Receipt;
import com.selnoto.touchscreen.RestClient;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.ui.Deposit;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Has only static members and keeps no state between requests. Each handler reads its timeouts and
 * server URL from Configuration and RestClient on every call.
 */
public class CustomerRest {
    /**
     * Works only on the tokens still left in urlTokenizer. With none left, GET lists customers and
     * PUT saves one. Otherwise the first token is either one of three fixed keywords or a customer
     * id. The method returns null whenever no branch matches, for example a POST to "balance/7", a
     * GET to "printCard", or an unknown word after an id.
     */
    public static UIResponseEventMessage handleRequest(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, StringTokenizer urlTokenizer) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        if (urlTokenizer.hasMoreElements()) {
            String token = urlTokenizer.nextToken();
            // The three keywords are tested before the id branch, so an id spelled "balance",
            // "emailCard" or "printCard" never reaches the per-customer handlers.
            if (token.equals("balance")) {//balance/customerDepositId
                if (urlTokenizer.hasMoreTokens() && requestEventMessage.isGet()) {
                    responseEventMessage = getBalanceByDepositId(requestEventMessage, store, terminal, urlTokenizer.nextToken());    
                }
                
            } else if (token.equals("emailCard")) {
                if (requestEventMessage.isPost()) {
                    responseEventMessage = emailCustomerCard(requestEventMessage, store, terminal);    
                }
                
            } else if (token.equals("printCard")) {
                if (requestEventMessage.isPost()) {
                    responseEventMessage = printCustomerCard(requestEventMessage, store, terminal);    
                }
                
            } else {
                // Any other first token is used as the customer id. It is pasted unparsed into the
                // back-end URL; only transfer parses it as a number.
                String customerId = token;
                if (urlTokenizer.hasMoreElements()) {
                    token = urlTokenizer.nextToken();
                    // A second token that matches no case falls through the switch and leaves the
                    // response null.
                    switch(token) {
                        case "orders":
                            if (requestEventMessage.isGet()) {
                                responseEventMessage = getOrders(requestEventMessage, store, customerId);    
                            }
                            break;
                        
                        case "balance":
                            if (requestEventMessage.isGet()) {
                                responseEventMessage = getBalance(requestEventMessage, store, terminal, customerId);    
                            }
                            break;
                            
                        case "transfer":
                            if (requestEventMessage.isPost()) {
                                responseEventMessage = transfer(requestEventMessage, store, terminal, customerId);    
                            }
                            break;
                            
                        case "clearMessage":
                            if (requestEventMessage.isGet()) {
                                responseEventMessage = clearMessage(requestEventMessage, store, customerId);    
                            }
                            break;
                            
                        case "promotions":
                            if (requestEventMessage.isGet()) {
                                responseEventMessage = getLoyaltyPromotions(requestEventMessage, store, customerId);    
                            }
                            break;
                            
                        case "enroll":
                            // enroll and promoReport need a third token, a promotion id or a
                            // chars-per-line value. Without it, or on a non-GET request, the
                            // response stays null.
                            if (urlTokenizer.hasMoreElements() && requestEventMessage.isGet()) {
                                responseEventMessage = enrollPromotion(requestEventMessage, store, customerId, urlTokenizer.nextToken());    
                            }
                            break;
                            
                        case "promoReport":
                            if (urlTokenizer.hasMoreElements() && requestEventMessage.isGet()) {
                                responseEventMessage = getLoyaltyPromotionReport(requestEventMessage, store, customerId, urlTokenizer.nextToken());    
                            }
                            break;
                    }
                    
                } else if (requestEventMessage.isGet()) {
                    responseEventMessage = getCustomer(requestEventMessage, store, customerId);    
                } 
            }
        } else if (requestEventMessage.isGet()) {
            responseEventMessage = getCustomers(requestEventMessage, store);
        } else if (requestEventMessage.isPut()) {
            responseEventMessage = writeCustomer(requestEventMessage, store);
        }
                
        return responseEventMessage;
    }
    
    /**
     * Sends the requested customer card to the customer's email
     * 
     * @param requestEventMessage
     * @param store
     * @param terminal
     * @return
     * @throws Exception 
     */
    private static UIResponseEventMessage emailCustomerCard(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal) throws Exception {
        UIResponseEventMessage responseEventMessage;

        // The request body must be a touchscreen Customer. Any other body gets an "Invalid
        // request." status and no network call is made.
        if (requestEventMessage.getMappable() instanceof Customer) {
            Status status = new Status();

            Customer customer = (Customer) requestEventMessage.getMappable();

            try {
                // The host is chosen by substring match on the configured server URL. If neither
                // known host appears, the local default set here is used.
                String cloudUrl = "http://localhost:8080/";
                String serverUrl = RestClient.getServerUrl();
                if (serverUrl.contains("secure.vendor.example")) {
                    cloudUrl = "https://secure.vendor.example/";
                } else if (serverUrl.contains("development.vendor.example")) {
                    cloudUrl = "https://development.vendor.example/";
                } 

                // Every query value except the store id is URL-encoded. The store id comes from
                // Manager.getStore(), not from the store argument. The card number is looked up
                // through customer.getCardNumber(store).
                URL url = new URL(cloudUrl + "ReceiptEmail.jsp?store_id=" + Manager.getStore().getId() + "&uid=" + Util.encodeUrl(SelnotoOne.getUdid()) + "&customerName=" + Util.encodeUrl(customer.getName()) + "&cardNumber=" + Util.encodeUrl(customer.getCardNumber(store)) + "&email=" + Util.encodeUrl(customer.getEmailAddress()));
                URL.URLConnection urlConn = url.openConnection();
                InputStream in = null;
                // The response body is never read; the stream is only opened and then closed. A
                // failed send therefore shows up only as an exception from getInputStream.
                try {
                    in = urlConn.getInputStream();
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
            } catch (Exception e) {
                Log.e(e);
                status.setError(true);
            }

            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
        }

        return responseEventMessage;
    } 

    /**
     * Sends the requested customer card to the printer
     * 
     * @param requestEventMessage
     * @param store
     * @param terminal
     * @return
     * @throws Exception 
     */
    private static UIResponseEventMessage printCustomerCard(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal) throws Exception {
        UIResponseEventMessage responseEventMessage;

        // The same body check as emailing applies: a non-Customer body gets an "Invalid request."
        // status and nothing is printed.
        if (requestEventMessage.getMappable() instanceof Customer) {
            Status status = new Status();

            Customer customer = (Customer) requestEventMessage.getMappable();

            // The connection is created outside the try block so the finally block can close it
            // whether connecting or printing failed. Errors from close are only logged and do not
            // change the returned status.
            PrinterConnection conn = new PrinterConnection();
            try {
                conn.connect(Configuration.getPrinterConnectionType(), Configuration.getPrinterUrl());
                OutputStream out = conn.getOutputStream();
                // Line width and trailing blank lines come from the global Configuration, not from
                // per-terminal settings.
                Receipt.printCustomerCard(conn.getPrinter(), out, store, customer, Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterTrailingBlankLines());
            } catch (Exception e) {
                Log.e(e);
                status.setError(true);
            } finally {
                try {
                    conn.close();
                } catch (Exception e) {
                    Log.e(e);
                }
            }

            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
        }

        return responseEventMessage;
    } 
        
    /**
     * Loads one customer by id and maps the JSON into a com.selnoto.Customer. A parse or mapping
     * failure becomes an error Status carrying the exception message. A failed fetch passes the
     * server's own Status through unchanged.
     */
    private static UIResponseEventMessage getCustomer(UIRequestEventMessage requestEventMessage, Store store, String customerId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult result = FetchResult.fetchAsString(
                Rest
                    .get(RestClient.getServerUrl(store) + "/customer/" + customerId)
                    .timeout(connectTimeout).readTimeout(readTimeout)
                    .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
                    .jsonContent(), connectTimeout, readTimeout);         
        if (result.getStatus().isSuccess()) {
            try {
                // The store is passed as all three constructor arguments of the factory; every
                // mapping handler here builds its factory the same way.
                MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
                Map<String, Object> data = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, factory.create(com.selnoto.Customer.class, data));
            } catch (Exception e) {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
            }
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, result.getStatus());
        } 
        return responseEventMessage;
    }
    
    /**
     * Sends the raw query string of the incoming UI URL to the back-end unchanged. A null or empty
     * query gives plain "/customer"; "?name=smith" gives "/customer?name=smith".
     */
    private static UIResponseEventMessage getCustomers(UIRequestEventMessage requestEventMessage, Store store) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        URL url = new URL(requestEventMessage.getUrl());
        String query = url.getQuery();
        
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult result = FetchResult.fetchAsString(
                Rest
                    .get(RestClient.getServerUrl(store) + "/customer" + ((query == null || query.isEmpty()) ? "" : "?" + query))
                    .timeout(connectTimeout).readTimeout(readTimeout)
                    .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
                    .jsonContent(), connectTimeout, readTimeout);         
        if (result.getStatus().isSuccess()) {
            try {
                
                Map<String, Object> data = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                ArrayList<Mappable> list = new ArrayList<>();                
                // The customers are expected as an array under "root". A missing root yields an
                // empty list rather than an error.
                if (data.get("root") != null) {
                    MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
                    // Each element is cast to Map and mapped one at a time. If "root" is not a
                    // list of maps, the ClassCastException is caught below and returned as an
                    // error Status.
                    for (Map map : (ArrayList<Map>)data.get("root")) {
                        list.add(factory.create(com.selnoto.Customer.class, map));
                    }
                }
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, list);
            } catch (Exception e) {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
            }
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, result.getStatus());
        } 
        return responseEventMessage;
    }

    /**
     * charsPerLine arrives as path text and goes into the back-end URL as-is. Unlike getCustomer,
     * there is no try block here, so parse exceptions leave this method through its throws clause.
     */
    private static UIResponseEventMessage getLoyaltyPromotionReport(UIRequestEventMessage requestEventMessage, Store store, String customerId, String charsPerLine) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult result = FetchResult.fetchAsString(
                Rest
                    .get(RestClient.getServerUrl(store) + "/customer/" + customerId + "/promoReport/" + charsPerLine)
                    .timeout(connectTimeout).readTimeout(readTimeout)
                    .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
                    .jsonContent(), connectTimeout, readTimeout);         
        if (result.getStatus().isSuccess()) {
            Map<String, Object> data = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
            // The "root" entry is taken as a list of report lines and copied into a new ArrayList
            // before it is wrapped in a MappableList.
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new MappableList(new ArrayList<>((List<String>)data.get("root"))));
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, result.getStatus());
        } 
        return responseEventMessage;
    }
    
    /**
     * Only the Status of the back-end call is sent back; the response body is ignored.
     */
    private static UIResponseEventMessage enrollPromotion(UIRequestEventMessage requestEventMessage, Store store, String customerId, String promotionId) throws Exception {
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult result = FetchResult.fetchAsString(
                Rest
                    .get(RestClient.getServerUrl(store) + "/customer/" + customerId + "/enroll/" + promotionId)
                    .timeout(connectTimeout).readTimeout(readTimeout)
                    .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
                    .jsonContent(), connectTimeout, readTimeout);         
        return Application.generateResponseMessage(requestEventMessage, result.getStatus());
    }
    
    /**
     * Mapped from a JSON object holding two optional arrays of promotions. If a key is missing or
     * null, that field stays null instead of becoming an empty list, so readers must check both
     * fields for null.
     */
    public static class Promotions extends MappableAdapter {
        public List<LoyaltyPromotion> enrolled;
        public List<LoyaltyPromotion> available;
        
        @Override
        public void read(MappingFactory factory, Map map) throws Exception {
            if (map.get("enrolled") != null) {
                enrolled = new ArrayList<>();
                // Each element must be a Map. It is mapped to a LoyaltyPromotion by the factory
                // that is passed in, and the "available" loop below works the same way.
                for (Map m : (List<Map>)map.get("enrolled")) {
                    enrolled.add(factory.create(LoyaltyPromotion.class, m));
                }
            }
            if (map.get("available") != null) {
                available = new ArrayList<>();
                for (Map m : (List<Map>)map.get("available")) {
                    available.add(factory.create(LoyaltyPromotion.class, m));
                }
            }
        }
    }
    
    /**
     * Reads the whole response object into a fresh Promotions through its read method. Parse or
     * mapping errors are not caught here and propagate to the caller.
     */
    private static UIResponseEventMessage getLoyaltyPromotions(UIRequestEventMessage requestEventMessage, Store store, String customerId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult result = FetchResult.fetchAsString(
                Rest
                    .get(RestClient.getServerUrl(store) + "/customer/" + customerId + "/promotions")
                    .timeout(connectTimeout).readTimeout(readTimeout)
                    .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
                    .jsonContent(), connectTimeout, readTimeout);         
        if (result.getStatus().isSuccess()) {
            MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
            Map<String, Object> data = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
            Promotions promotions = new Promotions();
            promotions.read(factory, data);
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, promotions);
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, result.getStatus());
        } 
        return responseEventMessage;
    }
    
    /**
     * Returns the entire parsed response map unchanged, wrapped in a MappableMap, so callers see
     * whatever fields the back-end sends.
     */
    private static UIResponseEventMessage clearMessage(UIRequestEventMessage requestEventMessage, Store store, String customerId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult result = FetchResult.fetchAsString(
                Rest
                    .get(RestClient.getServerUrl(store) + "/customer/" + customerId + "/clearMessage")
                    .timeout(connectTimeout).readTimeout(readTimeout)
                    .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
                    .jsonContent(), connectTimeout, readTimeout);         
        if (result.getStatus().isSuccess()) {
            Map<String, Object> data = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new MappableMap(data));
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, result.getStatus());
        } 
        return responseEventMessage;
    }

    /**
     * Calls the same endpoint as getCustomer but returns a printable text report instead of the
     * customer. If the factory yields null, an empty line list is sent back rather than an error.
     */
    private static UIResponseEventMessage getBalance(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String customerId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult result = FetchResult.fetchAsString(
                Rest
                    .get(RestClient.getServerUrl(store) + "/customer/" + customerId)
                    .timeout(connectTimeout).readTimeout(readTimeout)
                    .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
                    .jsonContent(), connectTimeout, readTimeout);         
        if (result.getStatus().isSuccess()) {
            try {
                MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
                Map<String, Object> data = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                ArrayList<String> info = new ArrayList();
                com.selnoto.Customer customer = factory.create(com.selnoto.Customer.class, data);
                if (customer != null) {
                    // getBalanceReport makes a further balance lookup of its own. An exception
                    // from that lookup is caught below and reported as an error Status.
                    info = getBalanceReport(store, terminal, customer);      
                }
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new MappableList(info));
            } catch (Exception e) {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
            }
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, result.getStatus());
        } 
        return responseEventMessage;
    }
    
    /**
     * Works in two steps. It loads the deposit, reads the customer id from its "customer" field,
     * and then calls getBalance, which makes a second request for that customer. A null parse
     * result gives an empty report.
     */
    private static UIResponseEventMessage getBalanceByDepositId(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String depositId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult result = FetchResult.fetchAsString(
                Rest
                    .get(RestClient.getServerUrl(store) + "/deposit/" + depositId)
                    .timeout(connectTimeout).readTimeout(readTimeout)
                    .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
                    .jsonContent(), connectTimeout, readTimeout);          
        if (result.getStatus().isSuccess()) {
            try {
                MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
                Map<String, Object> data = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                ArrayList<String> info = new ArrayList();
                if (data != null) {
                    // The response built by getBalance is returned as-is, including any error
                    // Status it produced.
                    responseEventMessage = getBalance(requestEventMessage, store, terminal, factory.getString(data, "customer"));
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new MappableList(info));
                }
            } catch (Exception e) {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
            }
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, result.getStatus());
        } 
        return responseEventMessage;
    }
    
    /**
     * Builds the balance report lines in order: header, date from the device clock, the optional
     * name, the points line, the optional balance line and the footer. The money balance comes
     * from a separate touchscreen Customer.getBalance lookup. When that lookup returns null, the
     * balance line and its spacer are left out.
     */
    private static ArrayList<String> getBalanceReport(Store store, Terminal terminal, com.selnoto.Customer customer) throws Exception {
        ArrayList<String> info = new ArrayList();
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d yyyy - HH:mm:ss"); //Do not translate. 
        
        Long balance = com.selnoto.touchscreen.Customer.getBalance(store, customer.getId());
        
        // 42 and 56 are the fallback widths passed to getIntegerParam for the normal and small
        // receipt fonts. Reports.addLine receives both widths.
        int charsPerLine = com.selnoto.Configuration.getIntegerParam(terminal, store, "TS_RECEIPT_PRINTER_CHARS_PER_LINE", 42);
        int charsPerLineSmall = com.selnoto.Configuration.getIntegerParam(terminal, store, "TS_RECEIPT_PRINTER_CHARS_PER_LINE_SMALL", 56); 
        
        info.add("------ CUSTOMER BALANCE ------"); //Do not translate. 
        info.add("");
        info.add("DATE: " + dateFormat.format(new Date())); //Do not translate. 
        if (customer.getName() != null) {
            info.add("");
            info.add(customer.getName()); 
        }
        info.add("");
        // Points are converted to a String first, while the balance below is passed as a long. The
        // two values go through different addLine overloads.
        Reports.addLine(info, "Points Balance: ", String.valueOf(customer.getLoyaltyPoints(store)), 0, charsPerLine, charsPerLineSmall);
        if (balance != null) {
            info.add("");
            Reports.addLine(info, "Balance: ", balance.longValue(), 0, charsPerLine, charsPerLineSmall);
        }
        info.add("");
        info.add("------ END ------"); //Do not translate. 
        
        return info;
    }
    
    /**
     * Checks the ADD_BALANCE_DEPOSITS permission first; isGranted fills status with the reason
     * when access is refused. If access is granted but the body is not a Deposit, no response is
     * built and null is returned.
     */
    private static UIResponseEventMessage transfer(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String customerId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Status status = new Status();
        if (requestEventMessage.isGranted(store, "ADD_BALANCE_DEPOSITS", status)) {
            if (requestEventMessage.getMappable() instanceof Deposit) { 
                Deposit transferInfo = (Deposit)requestEventMessage.getMappable();
                // The source customer is the id inside the Deposit body and the destination is the
                // id from the path, parsed with Long.parseLong. A non-numeric path id throws
                // NumberFormatException out of this method. The result of the transfer is written
                // into status.
                Customer.transfer(store, terminal, Manager.getUser(), transferInfo.getCustomerId(), Long.parseLong(customerId), transferInfo.getAmount(), transferInfo.getReference(), status);
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
            }
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
        }
        return responseEventMessage;
    }
    
    /**
     * Wraps the "root" list from the response directly, without copying it first as
     * getLoyaltyPromotionReport does. Parse errors propagate to the caller.
     */
    private static UIResponseEventMessage getOrders(UIRequestEventMessage requestEventMessage, Store store, String customerId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult result = FetchResult.fetchAsString(
                Rest
                    .get(RestClient.getServerUrl(store) + "/customer/" + customerId + "/orders")
                    .timeout(connectTimeout).readTimeout(readTimeout)
                    .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
                    .jsonContent(), connectTimeout, readTimeout);         
        if (result.getStatus().isSuccess()) {
            Map<String, Object> data = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new MappableList((List<String>)data.get("root")));
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, result.getStatus());
        } 
        return responseEventMessage;
    }
    
    /**
     * Saves the customer via Rest ...
     *
     * ...when the Wine Emotion integration is enabled, the customer is first
     * added to or updated in Wine Emotion
     * ...a 409 response reports a duplicate customer
     *
     * @param requestEventMessage
     * @param store
     * @return
     * @throws Exception
     */
    private static UIResponseEventMessage writeCustomer(UIRequestEventMessage requestEventMessage, Store store) throws Exception {
        UIResponseEventMessage responseEventMessage = null;

        // Only a com.selnoto.Customer body is accepted. Anything else gets an "Invalid request."
        // error.
        if (requestEventMessage.getMappable() instanceof com.selnoto.Customer) {

            Status status = new Status();

            com.selnoto.Customer customer = (com.selnoto.Customer) requestEventMessage.getMappable();

            // When the integration is on, the external record is written before the back-end save.
            // Any failure there sets an error and skips the PUT entirely.
            boolean useWineEmotion = IntegrationManager.useWineEmotionRest(store);
            IntegrationManager.useEBeer(store);

            if (useWineEmotion) {
                try {
                    int connectTimeout = Configuration.getSocketConnectTimeout();
                    int readTimeout = Configuration.getSocketReadTimeout();

                    // The password is read from the global Configuration and reused for the
                    // connect, store-id, add and update calls.
                    String password = Configuration.getParam("WINE_EMOTION_REST_PASSWORD");

                    com.selnoto.touchscreen.wineemotion.Customer cust = new com.selnoto.touchscreen.wineemotion.Customer();
                    com.selnoto.touchscreen.wineemotion.RestClient.connect(
                            connectTimeout,
                            readTimeout,
                            com.selnoto.touchscreen.wineemotion.RestClient.getUrl(),
                            password
                    );

                    // The customer fields are copied one by one, the country is always set to
                    // "US", and the external store id is fetched by another request on every save.
                    cust.setFirstName(customer.getFirstName());
                    cust.setLastName(customer.getLastName());
                    cust.setAddress(customer.getAddress());
                    cust.setCity(customer.getCity());
                    cust.setZip(customer.getPostalCode());
                    cust.setRegion(customer.getState());
                    cust.setCountry("US");
                    cust.setPhone(customer.getHomeNumber());
                    cust.setMobile(customer.getCellNumber());
                    cust.setEmail(customer.getEmailAddress());
                    cust.setStoreId(com.selnoto.touchscreen.wineemotion.RestClient.getStoreId(
                            connectTimeout,
                            readTimeout,
                            password));

                    //No Customer ID, add new Customer
                    if (customer.getParam("WINE_EMOTION_OWNER_ID") == null) {
                        // with dummy accounts enabled, missing names are filled with a timestamp
                        boolean dummyCustomerFirstName = false;
                        // These flags remember which names were replaced by placeholders, so only
                        // those names are swapped for the new external id later.
                        boolean dummyCustomerLastName = false;
                        // Boolean.parseBoolean is true only for the text "true", in any letter
                        // case; null or any other value keeps blank names as they are. When the
                        // flag is on, a null or empty name gets the current time in milliseconds
                        // as a placeholder, so the add call receives non-empty names.
                        if (Boolean.parseBoolean(store.getParam("WINE_EMOTION_DUMMY_CUSTOMER_ACCOUNT"))) {
                            long millis = System.currentTimeMillis();
                            if (cust.getFirstName() == null || cust.getFirstName().isEmpty()) {
                                cust.setFirstName(Long.toString(millis));
                                dummyCustomerFirstName = true;
                            }
                            if (cust.getLastName() == null || cust.getLastName().isEmpty()) {
                                cust.setLastName(Long.toString(millis));
                                dummyCustomerLastName = true;
                            }
                        }

                        // After add returns, cust.getId() is read as the new external id. It is
                        // stored both as the WINE_EMOTION_OWNER_ID parameter and as the customer's
                        // card number, so it is part of the body sent to the back-end.
                        com.selnoto.touchscreen.wineemotion.RestClient.add(
                                connectTimeout,
                                readTimeout,
                                com.selnoto.touchscreen.wineemotion.RestClient.getUrl(),
                                password,
                                cust
                        );
                        
                        customer.addParam("WINE_EMOTION_OWNER_ID", cust.getId());
                        customer.setCardNumber(store, cust.getId());
                        
                        // If a placeholder was used, a second external update replaces the
                        // millisecond placeholder with the new id. For example, with a blank first
                        // name the record is first added as the timestamp and then renamed to the
                        // id, and the local customer gets the same name.
                        if (dummyCustomerFirstName || dummyCustomerLastName) {
                            // use the new Wine Emotion id as the missing name
                            if (dummyCustomerFirstName) {
                                customer.setFirstName(cust.getId());
                                cust.setFirstName(cust.getId());
                            }
                            if (dummyCustomerLastName) {
                                customer.setLastName(cust.getId());
                                cust.setLastName(cust.getId());
                            }
                            // update
                            com.selnoto.touchscreen.wineemotion.RestClient.update(
                                    connectTimeout,
                                    readTimeout,
                                    com.selnoto.touchscreen.wineemotion.RestClient.getUrl(),
                                    password,
                                    cust
                            );
                        }

                        //Customer ID exists, update Customer
                    } else {
                        // A stored owner id means the record already exists, so it is updated in
                        // place instead of added.
                        cust.setId(customer.getParam("WINE_EMOTION_OWNER_ID"));
                        com.selnoto.touchscreen.wineemotion.RestClient.update(
                                connectTimeout,
                                readTimeout,
                                com.selnoto.touchscreen.wineemotion.RestClient.getUrl(),
                                password,
                                cust
                        );
                    }
                } catch (Exception e) {
                    // A failure keeps its message and exception in status. Parameters already set
                    // on the in-memory customer stay there, but because the status is now an error
                    // the back-end PUT below is not sent.
                    status.setError(true);
                    status.setMessage(e.getMessage());
                    status.setException(e);
                }
            }

            // This check also passes when the integration is off, because status is still in its
            // initial state at this point.
            if (status.isSuccess()) {
                ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
                int connectTimeout = Configuration.getSocketConnectTimeout();
                int readTimeout = Configuration.getSocketReadTimeout();
                FetchResult result = FetchResult.fetchAsString(
                        Rest
                        .put(RestClient.getServerUrl(store) + "/customer")
                        .timeout(connectTimeout).readTimeout(readTimeout)
                        .body(mapper.writeValueAsString(customer))
                        .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
                        .jsonContent(), connectTimeout, readTimeout);                       
                // A 409 response is accepted as well as a success, because both are read as
                // carrying a customer object in the body.
                if (result.getStatus().isSuccess() || (result.getResponse() != null && result.getResponse().getResponseCode() == 409)) {
                    try {
                        MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
                        Map<String, Object> data = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                        customer = factory.create(com.selnoto.Customer.class, data);
                        // Only an exact 200 sends back the saved customer. Any other accepted code
                        // sends back a Status with the localized DUP_CUSTOMER_FOUND message, built
                        // with the returned customer's name, and that customer attached through
                        // setStatus.
                        if (result.getResponse().getResponseCode() == 200) {
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, customer);
                        } else {
                            String[] params = { customer.getName() };
                            status.setMessage(ResourceBundle.getInstance().getString("DUP_CUSTOMER_FOUND", params));
                            status.setStatus(customer);
                        } 
                    } catch (Exception e) {
                        // A parse or mapping failure replaces the whole status with a new error
                        // Status carrying the exception message.
                        status = new Status(true, 0, e.getMessage());
                    }
                } else {
                    // Any other failure passes the server's own Status back unchanged.
                    status = result.getStatus();
                }
            }

            // The response is still null unless the 200 branch built it, so every error, duplicate
            // or skipped-save case is answered here from status.
            if (responseEventMessage == null) {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
            }
        } else {
            // Only this branch runs for a body of the wrong type; nothing is sent to the external
            // service or the back-end.
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
        }

        return responseEventMessage;
    } 

}
