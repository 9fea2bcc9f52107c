/*
 * A touchscreen button is built from a source map, and each click turns its command and parameter
 * maps into order lines or a server call. processParams flattens the params, then runs gates in a
 * fixed order: authorization, then the cards list, then card-number prompts. Any cancelled prompt
 * stops the click. processCommand then either posts the command through commitCart, whose response
 * is rendered by handleResult, or adds Selection objects to the checked-out order, with an
 * optional activation Selection from cardActivation going first. The param maps are shared and
 * written in place, so every "value" and "qty" set during a click ends up in the serialized
 * command JSON.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.util.regex.StringReader;
import com.selnoto.CustomerOrder;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.db.MappableMap;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.rest.internal.ui.SacoaRest;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Command and params are fixed at construction. The param maps inside params are mutated on each
 * click, and values written on one click stay in them until a later click overwrites them.
 */
public class SacoaButton extends SelnotoButton {

    /**
     * Raw list from the source map, which may mix maps and lists of maps. This same object is put
     * into every command map and serialized.
     */
    private final ArrayList params;
    private final String command;
    /**
     * Stays null when the style map has no locationX; the same holds for locationY below.
     */
    private Integer locationX;
    private Integer locationY;

    @SuppressWarnings("unchecked")
    public SacoaButton(Map<String, Object> source) {
        String name = (String) source.get("name");
        Map<String, Object> style = (Map) source.get("style");
        String command = (String) source.get("command");

        ArrayList params = (ArrayList) source.get("params");

        setName(name);

        if (style != null) {

            String locationX = (String) style.get("locationX");
            String locationY = (String) style.get("locationY");
            String backGround = (String) style.get("backGround");
            String textColor = (String) style.get("textColor");
            String line1 = (String) style.get("line1");
            String line2 = (String) style.get("line2");

            if (locationX != null) this.locationX = Integer.parseInt(locationX);
            if (locationY != null) this.locationY = Integer.parseInt(locationY);
            if (backGround != null) setBgColor(backGround);
            if (textColor != null) setFontColor(textColor);

            // line2 is set first and line1 is appended after a space, so line2 "Buy" and line1
            // "Card" give the text "Buy Card".
            if (line2 != null) setText(line2);
            if (line1 != null) setText(getText() + " " + line1);
        }

        // getSource casts back to MappableMap, which relies on this wrapper being the stored
        // source.
        setSource(new MappableMap(source));
        // Every click runs the whole parameter flow again, including all prompts.
        addActionListener(ev -> processParams());

        this.params = params;
        this.command = command;
    }

    @SuppressWarnings("unchecked")
    private void processParams() {
        boolean process = false;

        if (command != null && this.params != null && !this.params.isEmpty()) {
            ArrayList<Map<String, Object>> allParams = new ArrayList<>();
            Map<String, Object> authRequiredParam = null;
            ArrayList<Map<String, Object>> cardNumberParams = new ArrayList<>();
            Map<String, Object> cardsParam = null;
            Map<String, Object> productParam = null;

            // The bulk or range prompt and the one-command-per-card loop are used only for @SELL2
            // with exactly one cardNumber param.
            boolean isSell2 = command.equals("@SELL2");

            // Parameters may be nested one level deep in lists
            for (Object param : params) {
                if (param instanceof ArrayList) {
                    for (Object p : ((ArrayList) param)) {
                        if (p instanceof Map) {
                            allParams.add((Map) p);
                        }
                    }
                } else if (param instanceof Map) {
                    allParams.add((Map) param);
                }
            }

            process = true;

            // If several authRequired, cards or product params appear, the last one wins. Every
            // cardNumber param is collected.
            for (Map<String, Object> param : allParams) {
                String name = (String) param.get("name");

                // Params with other names are left untouched but are still sent inside params.
                switch (name) {
                    case "authRequired":
                        authRequiredParam = param;
                        break;

                    case "cardNumber":
                        cardNumberParams.add(param);
                        break;

                    case "cards":
                        cardsParam = param;
                        break;

                    case "product":
                        productParam = param;
                        break;
                }
            }

            // Authorization is asked for on every click. Once granted, the card number is stored
            // in the shared map so it is sent with the command.
            // The trustee must be a Number.
            if (process && authRequiredParam != null) {
                // The trustee is reduced to a long before being turned into a string, so a parsed
                // 42.0 is passed as "42". The card number is stored only when isAuthorized returns
                // true.
                String cardNumber = getCardNumber(authRequiredParam);

                if (cardNumber != null) {
                    process = SacoaCardNumber.isAuthorized(cardNumber, Long.toString(((Number) authRequiredParam.get("trustee")).longValue()));
                    if (process) {
                        authRequiredParam.put("value", cardNumber);
                    }
                } else {
                    process = false;
                }
            }

            if (process && cardsParam != null) {
                // A null list from the cards prompt is treated as a cancel and stops the click.
                ArrayList<String> cardNumbers = getCards(cardsParam);

                if (cardNumbers != null) {
                    cardsParam.put("value", cardNumbers);
                } else {
                    process = false;
                }
            }

            // With no cardNumber params, the command is issued once, with the product param if
            // there is one.
            if (process && cardNumberParams.isEmpty()) {
                processCommand(productParam);
            }

            if (process && !cardNumberParams.isEmpty()) {

                if (isSell2 && cardNumberParams.size() == 1) {
                    Map<String, Object> cardNumberParam = cardNumberParams.get(0);

                    // Each card number gets its own processCommand call, so three cards give three
                    // selections or three posts. The shared param's value is rewritten before each
                    // serialization, so each JSON carries its own card. Any quantity prompt also
                    // repeats per card.
                    ArrayList<String> cardNumbers = getCardNumbers(cardNumberParam);
                    if (cardNumbers != null) {
                        for (String cardNumber : cardNumbers) {
                            processCommand(productParam, cardNumberParam, cardNumber);
                        }
                    } else {
                        process = false;
                    }
                } else {
                    // Cards are prompted in order. The first cancel stops the click without
                    // sending anything, but values already written to earlier params remain in
                    // their maps.
                    for (int i = 0; i < cardNumberParams.size(); i++) {
                        Map<String, Object> cardNumberParam = cardNumberParams.get(i);
                        String cardNumber = getCardNumber(cardNumberParam);

                        if (cardNumber != null) {
                            cardNumberParam.put("value", cardNumber);
                        } else {
                            process = false;
                            break;
                        }
                    }

                    if (process) {
                        processCommand(productParam);
                    }
                }
            }
        }
    }

    /**
     * Plain issue with no per-card parameter.
     */
    private void processCommand(Map<String, Object> productParam) {
        processCommand(productParam, null, null);
    }

    /**
     * This builds one command map and either sends it right away or attaches it to a sale
     * Selection. When given, the card number is written into the card param here, before the JSON
     * is written.
     */
    private void processCommand(Map<String, Object> productParam, Map<String, Object> cardNumberParam, String cardNumber) {

        Map<String, Object> commandMap = new HashMap<>();
        // On a TYPE_REFUND order the command becomes @RETURN_ITEM, which also turns activation off
        // because activateIfNeeded needs @SELL2.
        String commandValue = FormManager.getCheckedOutOrder() != null && FormManager.getCheckedOutOrder().getType() == CustomerOrder.TYPE_REFUND ? "@RETURN_ITEM" : command;
        // A refund order also disables activation, since activation needs @SELL2.
        boolean activateIfNeeded = commandValue != null && commandValue.equals("@SELL2");
        boolean process = true;
        Selection activation = null;
        Selection selection = null;
        
        commandMap.put("command", commandValue);
        commandMap.put("params", this.params);

        // Handle Activation
        if (cardNumberParam != null && cardNumber != null) {
            Number type = (Number) cardNumberParam.get("type");
            cardNumberParam.put("value", cardNumber);

            if (type != null && type.intValue() == 2
                    && activateIfNeeded && SacoaRest.getActivationButtonMap() != null && FormManager.getCheckedOutOrder() != null
                    && !containsActivation(FormManager.getCheckedOutOrder(), cardNumber)) {
                Map<String, Object> body = SacoaCardNumber.getCardBalance(cardNumber);
                if (body != null) {
                    if (body.get("status") != null && ((String) body.get("status")).equalsIgnoreCase("I")) {
                        activation = cardActivation(cardNumber);
                    }
                }
            }
        }

        // Product handler
        if (productParam != null) {
            // A null product means the quantity prompt was cancelled. Then nothing is added, not
            // even a prepared activation.
            selection = product(productParam);
            if (selection != null) {
                if (cardNumber != null) {
                    selection.setComment(cardNumber);
                }
            } else {
                process = false;
            }
        }

        if (process) {
            // Without a product param, the command goes to the server at once. Otherwise it is
            // stored on the Selection as a JSON snapshot of the command and params as they are
            // now.
            if (selection == null) {
                commitCart(commandMap);
            } else {
                // Add the activation in FIFO sequence
                if (activation != null) {
                    Utilities.newSelection(activation);
                }
                selection.setType("com.selnoto.touchscreen.SacoaSelection");
                selection.setJsonData(ObjectMapperProvider.getDefaultMapper().writeValueAsString(commandMap));
                Utilities.newSelection(selection);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void commitCart(Map<String, Object> map) {
        ArrayList<Map<String, Object>> list = new ArrayList<>();
        list.add(map);
        AsyncModal.showProcessing();
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/sacoa/commitCart", new Mappable[]{new MappableList(list)});
            String rawMappables = response.getRawMappables();
            if (rawMappables != null) {
                Map<String, Object> data = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(rawMappables));
                // A map body is checked for errorCode 0 before its payLoad entries are handled in
                // order. Its msg is shown whatever the errorCode. A plain string body is shown
                // directly as a notification.
                if(data.get("body") instanceof Map) {
                    Map<String, Object> body = (Map) data.get("body");
                    String msg = (String) body.get("msg");
                    Number errorCode = (Number) body.get("errorCode");
                    if (errorCode.intValue() == 0){
                        ArrayList<Map<String, Object>> payload = (ArrayList) body.get("payLoad");
                        for (Map m : payload) {
                            String command = (String) m.get("command");
                            Object resultObj = m.get("result");
                            handleResult(command, resultObj);
                        }
                    }
                    if (msg != null && !msg.isEmpty()) {
                        new Notification(getText(), msg).show();
                    }
                }else if(data.get("body") instanceof String) {
                    new Notification(getText(), (String) data.get("body")).show();
                }
            }
        } catch (Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }

    private void handleResult(String command, Object resultObj) {
        SimpleDateFormat formatter = new SimpleDateFormat("yy-MM-dd HH-mm-ss");
        
        if (command.equals("@CARD_CONSOLIDATION") || command.equals("@CARD_TRANSFER") || command.equals("@CARD_BALANCE")) {

            Map<String, Object> result = (Map)resultObj;
            ArrayList<ArrayList<String>> report = new ArrayList<>();
            ArrayList<String> lines = new ArrayList<>();

            String title = getText();
            ArrayList<Map<String, Object>> hpList = (ArrayList)result.get("hpList");
            String lastBuyStr = (String)result.get("lastBuy");
            String lastPlayStr = (String)result.get("lastPlay");
            String ticketType = (String)result.get("ticketType");
            String status = (String)result.get("status");
            String card = (String)result.get("card");
            String totalCredPlayed = (String)result.get("totalCredPlayed");
            String totalCredBuy = (String)result.get("totalCredBuy");
            String childFlag = (String)result.get("childflag");
            String oldPassports = (String)result.get("oldPassports");
            String tickets = (String)result.get("tickets");
            String minutes = (String)result.get("minutes");
            String courtesy = (String)result.get("courtesy");
            String bonus = (String)result.get("bonus");
            String credits = (String)result.get("credits");
            
            // The title gets both widths through addTitle, while body lines and rules are padded
            // to the small width.
            int charsPerLine = Configuration.getReceiptPrinterCharsPerLine();
            int charsPerLineSmall = Configuration.getReceiptPrinterCharsPerLineSmall();
            
            com.selnoto.Reports.addTitle(lines, title, '-', title.length() + 2, charsPerLine, charsPerLineSmall);
            lines.add("");
            lines.add("DATE: " + formatter.format(new Date()));
            lines.add("");
            lines.add(Formatter.rpad("", '-', charsPerLineSmall));
            lines.add(Formatter.rpad("CARD:" + card, ' ', charsPerLineSmall));
            lines.add(Formatter.rpad("", '-', charsPerLineSmall));
            
            // Each field line appears only when the result has that key. Labels are padded so the
            // values line up after the colon.
            if (totalCredPlayed != null) {
                lines.add(Formatter.rpad("TOTAL CREDITS PLAYED: " + totalCredPlayed, ' ', charsPerLineSmall));
            }

            if (totalCredBuy != null) {
                lines.add(Formatter.rpad("TOTAL CREDITS BOUGHT: " + totalCredBuy, ' ', charsPerLineSmall));
            } 
            
            if (credits != null) {
                lines.add(Formatter.rpad("CREDITS             : " + credits, ' ', charsPerLineSmall));
            } 
            
            if (tickets != null) {
                lines.add(Formatter.rpad("TICKETS             : " + tickets, ' ', charsPerLineSmall));
            }
            
            if (ticketType != null) {
                lines.add(Formatter.rpad("TICKET TYPE         : " + ticketType, ' ', charsPerLineSmall));
            }
            
            if (minutes != null) {
                lines.add(Formatter.rpad("MINUTES             : " + minutes, ' ', charsPerLineSmall));
            } 
            
            if (courtesy != null) {
                lines.add(Formatter.rpad("COURTESY            : " + courtesy, ' ', charsPerLineSmall));
            } 
            
            if (bonus != null) {
                lines.add(Formatter.rpad("BONUS               : " + bonus, ' ', charsPerLineSmall));
            } 
            
            if (lastBuyStr != null) {
                lines.add(Formatter.rpad("LAST BUY            : " + lastBuyStr, ' ', charsPerLineSmall));
            } 
            if (lastPlayStr != null) {
                lines.add(Formatter.rpad("LAST PLAY           : " + lastPlayStr, ' ', charsPerLineSmall));
            }
            
            // Only the first HP entry carries the label, and later ones are indented to the same
            // column. A quantity is prefixed when present, so qty 2 and name "X" give "2 - X".
            if (hpList != null && !hpList.isEmpty()) {
                boolean firstLine = true;
                for (Map<String, Object> hp : hpList) {
                    Object qty = hp.get("qty");
                    String name = (String) hp.get("name");
                    if(firstLine) {
                        lines.add(Formatter.rpad("HP LIST             : " + (qty == null ? "" : qty + " - ") + name, ' ', charsPerLineSmall));
                        firstLine = false;
                    } else {
                        lines.add(Formatter.rpad("                      " + (qty == null ? "" : qty + " - ") + name, ' ', charsPerLineSmall));
                    }
                }
            } 
            
            if (childFlag != null) {
                lines.add(Formatter.rpad("CHILD FLAG          : " + childFlag, ' ', charsPerLineSmall));
            }
            if (oldPassports != null) {
                lines.add(Formatter.rpad("OLD PASSPORTS       : " + oldPassports, ' ', charsPerLineSmall));
            } 
            if (status != null) {
                lines.add(Formatter.rpad("STATUS              : " + status, ' ', charsPerLineSmall));
            }                
            lines.add(Formatter.rpad("", '-', charsPerLineSmall));
            lines.add("");
            lines.add("------ END OF REPORT ------");
            // The report holds this single block of lines.
            report.add(lines);
            Report.showReportAuto(getText(), report);
        }else if(command.equals("@CARD_CLEAR")) {
            Map<String, Object> result = (Map)resultObj;
            Object success = result.get("success");
            
            // Success may come as a Boolean or a string. A string counts as true only if it equals
            // "true" ignoring case.
            if (success instanceof Boolean ? (Boolean)success : Boolean.parseBoolean((String)success) ) {
                new Notification(getText(), "Card cleared successfully.").show();
            } else {
                new Notification(getText(), "Card clear failed.").show();
            }
        }else if(command.equals("@CARD_HISTORY")) {
            ArrayList<Map<String, Object>> result = (ArrayList)resultObj;
            ArrayList<ArrayList<String>> report = new ArrayList<>();
            ArrayList<String> lines = new ArrayList<>();

            String title = getText();
            int charsPerLine = Configuration.getReceiptPrinterCharsPerLine();
            int charsPerLineSmall = Configuration.getReceiptPrinterCharsPerLineSmall();

            com.selnoto.Reports.addTitle(lines, title, '-', title.length() + 2, charsPerLine, charsPerLineSmall);

            lines.add("");
            lines.add("DATE: " + formatter.format(new Date()));
            lines.add("");

            // Numeric fields are cast to Double, so an id prints as, for example, "12.0". The
            // quantity line is added only when quantity is above zero.
            for (Map transaction : result) {
                String transdate = (String)transaction.get("transdate");
                String opname = (String)transaction.get("opname");
                String storeid = (String)transaction.get("storeid");
                String countername = (String)transaction.get("countername");
                String concept = (String)transaction.get("concept");
                Double optype = (Double)transaction.get("optype");
                Double transid = (Double)transaction.get("transid");
                Double amount = (Double)transaction.get("amount");
                Double quantity = (Double)transaction.get("quantity");
                
                lines.add(Formatter.rpad("", '-', charsPerLineSmall));
                lines.add(Formatter.rpad("OPERATION       : " + opname, ' ', charsPerLineSmall));
                lines.add(Formatter.rpad("OPERATION TYPE  : " + optype, ' ', charsPerLineSmall));
                lines.add(Formatter.rpad("COUNTER         : " + countername, ' ', charsPerLineSmall));
                lines.add(Formatter.rpad("CONCEPT         : " + concept, ' ', charsPerLineSmall));
                lines.add(Formatter.rpad("AMOUNT          : " + amount, ' ', charsPerLineSmall));
                if(quantity > 0)
                    lines.add(Formatter.rpad("QUANTITY        : " + quantity, ' ', charsPerLineSmall));
                lines.add(Formatter.rpad("TRANSACTION DATE: " + transdate, ' ', charsPerLineSmall));
                lines.add(Formatter.rpad("TRANSACTION ID  : " + transid, ' ', charsPerLineSmall));
                lines.add(Formatter.rpad("STORE  ID       : " + storeid, ' ', charsPerLineSmall));
            }
            lines.add(Formatter.rpad("", '-', charsPerLineSmall));
            lines.add("");
            lines.add("------ END OF REPORT ------");
            report.add(lines);
            
            Report.showReportAuto(getText(), report);
        }
    }
    
    private String getCardNumber(Map<String, Object> param) {
        // Prompts with the param's label. A null return is treated by callers as a cancel.
        return SacoaCardNumber.show((String) param.get("label"));
    }

    private ArrayList<String> getCardNumbers(Map<String, Object> param) {
        // Returns a list of card numbers from a prompt that also offers bulk and range entry; null
        // means cancelled.
        return SacoaCardNumber.showIncludeBulkAndRangeOption((String) param.get("label"));
    }

    private ArrayList<String> getCards(Map<String, Object> param) {
        // Prompts for a list of cards; null means cancelled.
        return SacoaCards.show((String) param.get("label"));
    }

    @SuppressWarnings("unchecked")
    private Selection product(Map<String, Object> param) {
        Selection selection = new Selection();

        Map<String, Object> category = (Map) param.get("category");
        String id = (String) param.get("id");
        String multiplier = (String) param.get("multiplier");
        String label = (String) param.get("label");
        double price = ((Number) param.get("price")).doubleValue();
        double qty = ((Number) param.get("qty")).doubleValue();

        // These flags accept a Boolean or a string such as "true".
        boolean requestQuantity = param.get("requestQuantity") instanceof Boolean ? (Boolean) param.get("requestQuantity") : Boolean.parseBoolean((String) param.get("requestQuantity"));
        boolean payTax = param.get("payTax") instanceof Boolean ? (Boolean) param.get("payTax") : Boolean.parseBoolean((String) param.get("payTax"));

        // A qty of 0 is sent as 1.
        if (qty == 0) {
            qty = 1;
        }

        if (requestQuantity) {
            Long q = Numpad.getNumber(ResourceBundle.getInstance().getString("QUANTITY"), (long) qty, 1, 4);
            if (q != null) {
                qty = q;
            } else {
                selection = null;
            }
        }

        if (selection != null) {
            // The chosen quantity is written back into the param, so the serialized command
            // carries it.
            param.put("qty", qty);

            selection.setName(label);
            selection.setQuantity((int) Math.round(qty));
            // Price is stored in hundredths, so 2.5 becomes 250. Quantity is rounded, so 2.6
            // becomes 3.
            selection.setPrice(Math.round(price * 100));

            // Tax-exempt ids are taken from the last URL segment of the PUT buttons the server
            // returns, so ".../taxExempt/7" yields "7". Buttons are read only when the first
            // mappable is a Button. On error the list may be empty but is still set.
            if (!payTax && FormManager.getCheckedOutOrder() != null) {
                ArrayList<String> taxExempt = new ArrayList<>();
                try {
                    ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/taxExempt");
                    Mappable mappable = response.getMappable();
                    if (mappable instanceof Button) {
                        for (Mappable m : response.getMappables()) {
                            Button button = (Button) m;

                            if (button.getRequestEventMessage().getMethod().equals("PUT")) {
                                String url = button.getRequestEventMessage().getUrl();
                                int i = url.lastIndexOf('/');
                                String id2 = url.substring(i + 1);
                                taxExempt.add(id2);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(e);
                }
                selection.setTaxExempt(taxExempt);
            }
        }
        return selection;
    }

    @SuppressWarnings("unchecked")
    private Selection cardActivation(String cardNumber) {
        Map<String, Object> activationButtonMap = SacoaRest.getActivationButtonMap();
        Map<String, Object> commandMap = new HashMap<>();
        ArrayList params = (ArrayList) activationButtonMap.get("params");
        Selection selection = null;

        commandMap.put("command", (String) activationButtonMap.get("command"));

        if (params != null && !params.isEmpty()) {
            ArrayList<Map<String, Object>> allParams = new ArrayList<>();

            // The same one-level flattening is used as in processParams.
            for (Object param : params) {
                if (param instanceof ArrayList) {
                    for (Object p : ((ArrayList) param)) {
                        if (p instanceof Map) {
                            allParams.add((Map) p);
                        }
                    }
                } else if (param instanceof Map) {
                    allParams.add((Map) param);
                }
            }

            for (int i = 0; i < allParams.size(); i++) {
                Map<String, Object> param = allParams.get(i);
                String name = (String) param.get("name");
                Number type = (Number) param.get("type");

                // A cardNumber param seen before the product has no selection yet to comment. The
                // product branch then sets the comment itself.
                if (name.equals("cardNumber")) {
                    param.put("value", cardNumber);

                    if (selection != null) {
                        selection.setComment(cardNumber);
                    }
                } else if (name.equals("product")) {
                    selection = product(param);

                    if (selection != null) {
                        selection.setComment(cardNumber);
                    }
                }
            }

            commandMap.put("params", params);
            if (selection != null) {
                selection.setType("com.selnoto.touchscreen.SacoaSelection");
                selection.setJsonData(ObjectMapperProvider.getDefaultMapper().writeValueAsString(commandMap));
            }
        }

        return selection;
    }

    /**
     * These getters unbox the stored Integer coordinates.
     */
    public int getLocationX() {
        return locationX;
    }

    public int getLocationY() {
        return locationY;
    }

    public ArrayList getParams() {
        return params;
    }

    @Override
    public MappableMap getSource() {
        return (MappableMap) super.getSource();
    }

    @SuppressWarnings("unchecked")
    public boolean containsActivation(com.selnoto.touchscreen.ui.Order order, String cardNumber) {
        boolean containsActivation = false;

        for (Selection selection : order.getSelections()) {
            if (selection.getType().equals("com.selnoto.touchscreen.SacoaSelection")
                    && selection.getComment() != null
                    && selection.getComment().equals(cardNumber)) {
                containsActivation = true;
                break;
            }
        }

        return containsActivation;
    }

}
