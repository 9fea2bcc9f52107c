/*
 * Queues outgoing emails for one store, saves the pending queue, and sends it from a background
 * task. Each addEmail overload saves the queue and resumes the task. processEmails, run by doTask
 * or process, sends each pending email through StoreClient; for order receipts it instead requests
 * a receipt page from the server. Identical emails are folded together: a repeat of a pending
 * email, or of one sent in the last five minutes, only raises a count that is later appended to
 * the subject. Queue changes happen under the inherited lock, and the task suspends once nothing
 * is pending and no count remains.
 */
package com.selnoto.touchscreen;

import com.codename1.io.URL;
import com.codename1.io.Util;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.one.Log;
import com.selnoto.one.SelnotoOne;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.StringUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.TreeMap;

public class EmailManager extends TaskManager implements com.selnoto.util.EmailManager {
    /**
     * Storage name that the constructor loads from and that every add and every send pass saves
     * to.
     */
    public static final String FILENAME = "emailManager.dat";
    /**
     * Marks a bodyUrl as an order receipt, with the remote order id after the prefix. Such emails
     * skip duplicate counting and are delivered by requesting a receipt page instead of calling
     * sendMail.
     */
    public static final String ORDER_RECEIPT_URL_PREFIX = "/order/receipt/";

    protected Store store = null;

    /**
     * Pending emails. Email.equals and hashCode cover all seven fields, so adding an identical
     * email leaves a single entry.
     */
    protected final HashSet<Email> emails = new HashSet<>();
    /**
     * Emails sent by the first loop of processEmails, keyed by send time so that cleanupSentEmails
     * can drop anything older than five minutes with one tailMap.
     */
    protected final TreeMap<Date, Email> sentEmails = new TreeMap<>();
    /**
     * How many times an email was requested while it was pending or recently sent. A count above 1
     * is appended to the subject as " (Count: n)".
     */
    protected final HashMap<Email, Long> emailCount = new HashMap<>();

    public EmailManager(Store store) {
        this.store = store;
        loadManager(FILENAME);
    }

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        // Only the pending set is restored here; sentEmails and emailCount are not, so duplicate
        // counts start over after a reload.
        synchronized (emails) {
            for (Map m : (ArrayList<Map>)map.get("emails")) {
                Email email = new Email();
                email.read(factory, m);
                emails.add(email);
            }
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        synchronized (emails) {
            // Only the pending set goes into the map; the sent history and the counts are not
            // written.
            ArrayList<Map> list = new ArrayList<>();
            map.put("emails", list);
            for (Email email : emails) {
                list.add(email.write(factory, forStorage));
            }
        }
        return map;
    }

    @Override
    public String getName() {
        return store.getExtendedName() + " ("+store.getId()+")";
    }

    @Override
    public void addEmail(String to, String cc, String bcc, String subject, String body) {
        addEmail(to, cc, bcc, subject, body, ResourceBundle.getInstance().getString("TERMINAL_EMAIL"));
    }

    @Override
    public void addEmail(String to, String cc, String bcc, String subject, String body, String from) {
        addEmail(to, cc, bcc, subject, body, null, from);
    }

    @Override
    public void addEmail(String to, String cc, String bcc, String subject, String body, String bodyUrl, String from) {
        // Holding the lock keeps the duplicate check, the add and the save in step with a send
        // pass in processEmails.
        synchronized (lock) {
            Email email = new Email(to, cc, bcc, subject, body, bodyUrl, from);
            // Receipts go straight into the pending set with no duplicate check, so a repeat of a
            // pending receipt is absorbed by the set and never counted.
            if (bodyUrl != null && bodyUrl.startsWith(ORDER_RECEIPT_URL_PREFIX)) {
                emails.add(email);
            } else {
                // Sent entries are expired first, so only emails sent in the last five minutes
                // count as recent duplicates.
                cleanupSentEmails();
                // Example: an alert that was sent two minutes ago arrives again, so its count
                // becomes 1, and a further repeat raises it to 2. Once the sent entry expires, the
                // second loop of processEmails sends it with " (Count: 2)" in the subject.
                if (sentEmails.containsValue(email)) {
                    Long count = emailCount.get(email);
                    emailCount.put(email, (count == null ? 1 : count+1));
                } else if (!emails.add(email)) {
                    Long count = emailCount.get(email);
                    emailCount.put(email, (count == null ? 2 : count+1));
                }
            }
            // The queue is saved on every add, and resume restarts the task that processEmails
            // suspends once everything is sent.
            saveManager(EmailManager.FILENAME);
            resume();
        }
    }

    @Override
    public void addEmail(String to, String cc, String bcc, String subject, String body, Exception e) {
        addEmail(to, cc, bcc, subject, body, ResourceBundle.getInstance().getString("SYSTEM_EMAIL"), e);
    }

    @Override
    public void addEmail(String to, String cc, String bcc, String subject, String body, String from, Exception e) {
        Log.e(e);
        // The body gets two newlines and then the last 100 log lines, which include the exception
        // just logged.
        addEmail(to, cc, bcc, subject, body + "\n\n" + Log.getLastLines(100), from);
    }

    public void addOrderReceipt(String to, String remoteId) {
        // The (String) cast picks the overload that takes a from address over the one that takes
        // an Exception, which a bare null would make ambiguous. Only the recipient and the receipt
        // URL are set.
        addEmail(to, null, null, null, null, ORDER_RECEIPT_URL_PREFIX + remoteId, (String)null);
    }

    private void cleanupSentEmails() {
        synchronized (lock) {
            // Keeps entries dated at or after now minus 300000 ms (5 * 60 * 1000). With now at
            // 1,000,000 ms the cutoff is 700,000, so an entry at 699,999 is dropped and one at
            // 700,000 is kept.
            NavigableMap tail = sentEmails.tailMap(new Date(System.currentTimeMillis() - (5 * 60 * 1000)), true);
            // tailMap returns a view backed by sentEmails, so it is copied before the clear;
            // clearing first would empty the view too.
            TreeMap<Date, Email> t = new TreeMap(tail);
            sentEmails.clear();
            sentEmails.putAll(t);
        }
    }

    @Override
    public void doTask() throws Exception {
        processEmails();
    }

    @Override
    public void notifyThreadFailed(String text) {
        // The subject joins the failure text and the store name with the terminal's name and id
        // when a terminal is known. The new Exception is what sendExceptionEmail logs.
        sendExceptionEmail(text + " - " + store.getExtendedName() + ": " + (Manager.getTerminal() != null ? Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")" : ""), "", "", new Exception());
    }

    public void process() throws Exception {
        // Does the same work as doTask, but it also records the outcome with setLastRunSuccessful
        // before rethrowing any exception.
        synchronized (lock) {
            try {
                processEmails();
                setLastRunSuccessful(true);
            } catch (Exception e) {
                setLastRunSuccessful(false);
                throw e;
            }
        }
    }

    private void processEmails() throws Exception {
        synchronized (lock) {
            int size = emails.size();
            // Runs when an email is pending or when a duplicate count still waits to be reported,
            // even if the pending set is empty.
            if (size > 0 || !emailCount.isEmpty()) {
                try {
                    cleanupSentEmails();
                    StoreClient.getServerUrl(store);
                    StoreClient storeClient = new StoreClient();
                    // A snapshot array lets the loop remove sent emails from the set while it
                    // iterates; the order follows the HashSet, not the order of adding.
                    Email[] array = emails.toArray(new Email[0]);
                    for (int i = size -1; i >= 0; i--) {
                        Email email = array[i];
                        Long count = emailCount.get(email);
                        boolean skip = false;
                        // For a receipt, the order id after the prefix is looked up locally. A
                        // missing order leaves skip false, so the email is removed from the queue
                        // as if it had been sent.
                        if (email.getBodyUrl() != null && email.getBodyUrl().startsWith(ORDER_RECEIPT_URL_PREFIX)) {
                            String remoteId = email.getBodyUrl().substring(ORDER_RECEIPT_URL_PREFIX.length());
                            CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder(remoteId);
                            if (order != null) {
                                // A new order leaves its receipt queued for a later pass.
                                if (!order.isNew()) {
                                    String url = RestClient.getServerUrl();
                                    // The host is picked by matching the REST server URL against
                                    // the two known hosts, with a local server as the fallback.
                                    // Store id, device id, order id and recipient go in the query,
                                    // with the device id and recipient URL-encoded.
                                    URL urlObj = new URL(
                                            (url.indexOf("secure.vendor.example") != -1 ? "https://secure.vendor.example/" :
                                                    (url.indexOf("development.vendor.example") != -1 ? "https://development.vendor.example/" : "http://localhost:8080/")
                                            ) + "ReceiptEmail.jsp?store_id=" + store.getId() + "&uid=" + Util.encodeUrl(SelnotoOne.getUdid()) + "&order_id=" + order.getId() + "&email=" + Util.encodeUrl(email.getTo())
                                    );
                                    // Only opening the input stream is needed; the response body
                                    // is never read, and the stream is closed whenever it was
                                    // opened.
                                    URL.URLConnection urlConn = urlObj.openConnection();
                                    InputStream in = null;
                                    try {
                                        in = urlConn.getInputStream();
                                    } finally {
                                        if (in != null) {
                                            in.close();
                                        }
                                    }
                                } else {
                                    skip = true;
                                }
                            }
                        } else {
                            try {
                                // A count of null or 1 adds nothing to the subject; a count of 3
                                // turns "Error" into "Error (Count: 3)".
                                storeClient.sendMail(
                                        store,
                                        email.getTo(),
                                        email.getCc(),
                                        email.getBcc(),
                                        email.getSubject() + (count == null || count == 1 ? "" : " (Count: " + count + ")"),
                                        email.getBody(),
                                        email.getBodyUrl(),
                                        email.getFrom()
                                );
                            } catch (Exception e) {
                                // Errors naming AddressException are swallowed so the email is
                                // dropped. Any other error aborts the run and leaves the email
                                // queued.
                                if (e.getMessage() == null || e.getMessage().indexOf("javax.mail.internet.AddressException") == -1) {
                                    throw e;
                                }
                            }
                        }
                        // Sent or dropped emails move to sentEmails with the current time, which
                        // starts their five-minute duplicate window. Their count is cleared
                        // because it went out in this subject.
                        if (!skip) {
                            emails.remove(email);
                            emailCount.remove(email);
                            sentEmails.put(new Date(), email);
                        }
                    }
                    // Second pass: counts for emails that were already sent and then repeated.
                    array = emailCount.keySet().toArray(new Email[0]);
                    size = emailCount.size();
                    for (int i = size -1; i >= 0; i--) {
                        Email email = array[i];
                        // Emails sent in the last five minutes wait here; once cleanupSentEmails
                        // drops their entry, they are sent with their count.
                        if (!sentEmails.containsValue(email)) {
                            Long count = emailCount.get(email);
                            try {
                                storeClient.sendMail(
                                        store,
                                        email.getTo(),
                                        email.getCc(),
                                        email.getBcc(),
                                        email.getSubject() + (count == null || count == 1 ? "" : " (Count: " + count + ")"),
                                        email.getBody(),
                                        email.getBodyUrl(),
                                        email.getFrom()
                                );
                            } catch (Exception e) {
                                // As in the first loop, only AddressException errors are ignored.
                                // Any other error ends the pass and keeps the count.
                                if (e.getMessage() == null || e.getMessage().indexOf("javax.mail.internet.AddressException") == -1) {
                                    throw e;
                                }
                            }
                            // No sentEmails entry is added here, so a later repeat finds neither a
                            // sent nor a pending copy and is queued as a new email.
                            emailCount.remove(email);
                        }
                    }
                } finally {
                    // The queue is saved after every pass, including one cut short by an
                    // exception, so removals made before the failure are kept.
                    saveManager(EmailManager.FILENAME);
                }
            }
            // Suspends only when nothing is pending and no count is left; while a count waits out
            // its five-minute window, the task is not suspended.
            if (emails.isEmpty() && emailCount.isEmpty()) {
                suspend();
            }
        }
    }

    /**
     * One queued message. Its seven string fields define equality and the hash, which the pending
     * set, the count map and the containsValue checks on sentEmails all depend on.
     */
    public class Email extends MappableAdapter {
        protected String to = null;
        protected String cc = null;
        protected String bcc = null;
        protected String subject = null;
        protected String body = null;
        protected String bodyUrl = null;
        protected String from = null;

        public Email() {

        }

        public Email(String to, String cc, String bcc, String subject, String body, String bodyUrl, String from) {
            this.to = to;
            this.cc = cc;
            this.bcc = bcc;
            this.subject = subject;
            this.body = body;
            this.bodyUrl = bodyUrl;
            this.from = from;
        }

        /**
         * {@inheritDoc }
         */
        @Override
        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            setTo(factory.getString(map, "to"));
            setCc(factory.getString(map, "cc"));
            setBcc(factory.getString(map, "bcc"));
            setSubject(factory.getString(map, "subject"));
            setBody(factory.getString(map, "body"));
            setBodyUrl(factory.getString(map, "bodyUrl"));
            setFrom(factory.getString(map, "from"));
        }

        /**
         * {@inheritDoc }
         */
        @Override
        public Map write(MappingFactory factory, boolean forStorage) {
            Map map = super.write(factory, forStorage);
            // Stores the runtime class name under "@class" next to the fields.
            factory.put(map, "@class", getClass().getName());
            factory.put(map, "to", getTo());
            factory.put(map, "cc", getCc());
            factory.put(map, "bcc", getBcc());
            factory.put(map, "subject", getSubject());
            factory.put(map, "body", getBody());
            factory.put(map, "bodyUrl", getBodyUrl());
            factory.put(map, "from", getFrom());
            return map;
        }

        public String getTo() {
            return to;
        }

        public void setTo(String to) {
            this.to = to;
        }

        public String getCc() {
            return cc;
        }

        public void setCc(String cc) {
            this.cc = cc;
        }

        public String getBcc() {
            return bcc;
        }

        public void setBcc(String bcc) {
            this.bcc = bcc;
        }

        public String getSubject() {
            return subject;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public String getBody() {
            return body;
        }

        public void setBody(String body) {
            this.body = body;
        }

        public String getBodyUrl() {
            return bodyUrl;
        }

        public void setBodyUrl(String bodyUrl) {
            this.bodyUrl = bodyUrl;
        }

        public String getFrom() {
            return from;
        }

        public void setFrom(String from) {
            this.from = from;
        }

        @Override
        public boolean equals(Object o) {
            Email e;
            if (this == o) {
                return true;
            }
            boolean equal = false;
            if (o != null && o instanceof Email) {
                e = (Email)o;
                // Each field is passed through StringUtils.getNonNullValue before comparing, so a
                // null field is compared on that value instead of throwing.
                if (
                    StringUtils.getNonNullValue(to).equals(StringUtils.getNonNullValue(e.getTo())) &&
                    StringUtils.getNonNullValue(cc).equals(StringUtils.getNonNullValue(e.getCc())) &&
                    StringUtils.getNonNullValue(bcc).equals(StringUtils.getNonNullValue(e.getBcc())) &&
                    StringUtils.getNonNullValue(subject).equals(StringUtils.getNonNullValue(e.getSubject())) &&
                    StringUtils.getNonNullValue(body).equals(StringUtils.getNonNullValue(e.getBody())) &&
                    StringUtils.getNonNullValue(bodyUrl).equals(StringUtils.getNonNullValue(e.getBodyUrl())) &&
                    StringUtils.getNonNullValue(from).equals(StringUtils.getNonNullValue(e.getFrom()))
                    ) {
                    equal = true;
                }
            }
            return equal;
        }

        @Override
        public int hashCode() {
            int hash = 5;
            hash = 71 * hash + Objects.hashCode(to);
            hash = 71 * hash + Objects.hashCode(cc);
            hash = 71 * hash + Objects.hashCode(bcc);
            hash = 71 * hash + Objects.hashCode(subject);
            hash = 71 * hash + Objects.hashCode(body);
            hash = 71 * hash + Objects.hashCode(bodyUrl);
            hash = 71 * hash + Objects.hashCode(from);
            return hash;
        }
    }

    private void sendExceptionEmail(String subject, String body, String bodyUrl, Exception e) {
        // Goes to the configured exception address with empty cc and bcc and the SYSTEM_EMAIL
        // sender. The body carries the last 100 log lines after the logged exception.
        Log.e(e);
        addEmail(Configuration.getExceptionEmail(), "", "", subject, body + "\n\n" + Log.getLastLines(100), bodyUrl, ResourceBundle.getInstance().getString("SYSTEM_EMAIL"));
    }
}
