package com.selnoto;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Message with a creator, validity period, recipients and read receipts.
 */
public class Message extends SerializableAdapter {
    public static final int TYPE_GENERAL = 0;

    public static final int TYPE_RECIPIENTS = -1;
    
    /**
     * Each setter and each collection change below sets the inherited updated flag only when
     * something really changes. Re-applying identical data therefore leaves the flag as it was.
     */
    protected User creator = null;
    protected Date validDate = null;
    protected Date expireDate = null;
    /**
     * Defaults to TYPE_GENERAL. setType compares plain ints, so setting the current type does
     * nothing.
     */
    protected int type = TYPE_GENERAL;

	protected Vector<User> recipients = new Vector<User>();
	protected Hashtable<User, Read> read = new Hashtable<User, Read>();

    /**
     * {@inheritDoc}
     */
    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        // When the map has no creator, the current creator is kept rather than cleared.
        if(map.get("creator") != null) {
        	setCreator(factory.get(User.class, factory.getLong(map, "creator").longValue(), factory.getString(map, "@url")));
        }
        setValidDate(factory.getDate(map, "validDate"));
        setExpireDate(factory.getDate(map, "expireDate"));
        setType(factory.getInteger(map, "type"));
        
        // Recipients arrive as id strings, the same form write produces. A missing list counts as
        // empty, so it removes every current recipient.
        List<String> recipientList = map.get("recipients") == null ? new ArrayList<String>() : (List<String>)map.get("recipients");
        // Removals are collected first because removing from the Vector during the for-each walk
        // would throw ConcurrentModificationException.
        ArrayList<User> removableRecipients = new ArrayList<User>();
        for(User recipient : recipients) {
        	if(!recipientList.contains(Long.toString(recipient.getId()))) {
        		removableRecipients.add(recipient);
        	}
        }
        for(User recipient : removableRecipients) {
        	removeRecipient(recipient);
        }
        // addRecipient ignores users it already contains, so only recipients that are really new
        // set the updated flag.
        for(String recipientId : recipientList) {
        	addRecipient(factory.get(User.class, recipientId, factory.getString(map, "@url")));
        }
        ArrayList<Long> readIds = new ArrayList<Long>();
        List<Map> readList = map.get("read") == null ? new ArrayList<Map>() : (List<Map>)map.get("read");
        
        ArrayList<User> removableReads = new ArrayList<User>();
        for(Map m : readList) {
        	Read r = new Read();
        	// Each nested entry gets the outer @url before it is read, so its user and terminal
        	// lookups go to the same source as the message.
        	factory.put(m, "@url", factory.getString(map, "@url"));
        	r.read(factory, m);
        	// addRead keeps any entry it already holds for this user. An incoming Read for a known
        	// user therefore does not replace that user's terminal or date.
        	this.addRead(r);
        	readIds.add(r.getUser().getId());
        }
        // Read entries are matched by user id. As with recipients, removals wait until the walk
        // over the key set has finished.
        for(User user : this.read.keySet()) {
        	if(!readIds.contains(user.getId())) {
        		removableReads.add(user);
        	}
        }
        for(User r : removableReads) {
        	removeRead(r);
        }        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        // Creator is written only when set. read leaves the creator untouched when the key is
        // absent.
        if(getCreator() != null) { factory.put(map, "creator", getCreator().getId()); }
        factory.put(map, "validDate", getValidDate());
        factory.put(map, "expireDate", getExpireDate());
        factory.put(map, "type", getType());
        // Empty collections are left out of the map. read treats a missing key as an empty list,
        // so a round trip still clears them.
        if(!recipients.isEmpty()){
            ArrayList<String> list = new ArrayList<String>();
            map.put("recipients", list);
            for(User recipient : recipients) {
            	list.add(Long.toString(recipient.getId()));
            }
        }        
        if(!read.isEmpty()){
            ArrayList<Map> list = new ArrayList<Map>();
            map.put("read", list);
            for(Map.Entry<User, Read> entry : read.entrySet()) {
            	list.add(entry.getValue().write(factory, forStorage));
            }
        }
        return map;
    }

    public void setExpireDate(Date expireDate) {
        // The condition is true exactly when the old and new values differ, with null counted as a
        // value of its own, and only then is updated set. The next two setters follow the same
        // pattern.
        if((this.expireDate == null && expireDate != null) ||
            (this.expireDate != null && expireDate == null) ||
            (this.expireDate != null && expireDate != null && !this.expireDate.equals(expireDate))) {
            this.expireDate = expireDate;
            updated = true;
        }
    }

    public void setValidDate(Date validDate) {
        if((this.validDate == null && validDate != null) ||
            (this.validDate != null && validDate == null) ||
            (this.validDate != null && validDate != null && !this.validDate.equals(validDate))) {
            this.validDate = validDate;
            updated = true;
        }
    }

    public void setCreator(User creator) {
        if((this.creator == null && creator != null) ||
            (this.creator != null && creator == null) ||
            (this.creator != null && creator != null && !this.creator.equals(creator))) {
            this.creator = creator;
            updated = true;
        }
    }

    public User getCreator() {
        return creator;
    }

    public Date getValidDate(){
        return validDate;
    }    

    public Date getExpireDate(){
        return expireDate;
    }    

    /**
     * Requires validDate to be set. The comparison is strict, so at the exact instant of validDate
     * the message is not yet valid.
     */
    public boolean isValid() {
    	Date now = new Date();
        return (now.getTime() > validDate.getTime());
    }

    public boolean isExpired() {
    	Date now = new Date();
        // A null expireDate means the message never expires. A time equal to now also counts as
        // not expired.
        return (expireDate != null && now.getTime() > expireDate.getTime());
    }

    public void setType(int type) {
    	if(this.type != type) {
    		this.type = type;
            updated = true;
    	}
    }

    public int getType() {
    	return type;
    }

    /**
     * Add a recipient to this Message
     */
    public void addRecipient(User user) {
        synchronized(recipients) {
            if(!recipients.contains(user)) {
            	recipients.addElement(user);
                updated = true;
            }
        }
    }
            
    /**
     * Remove the given recipient
     */
    public boolean removeRecipient(User user) {
        synchronized(recipients) {
            boolean removed = recipients.remove(user);
            if(removed) {
                updated = true;
            }
            return removed;
        }
    }

    /**
     * This method returns true if the given recipient is in the list of this Message's
     * recipients, or if the message has no recipients.
     *
     * @param user User
     * @return boolean
     */
    public boolean isRecipient(User user) {
        synchronized(recipients) {
            return recipients.size() == 0 || recipients.contains(user);
        }
    }

    /**
     * This method returns true if the given recipient is in the list of this Message's
     * recipients, or if the message has no recipients.
     *
     * @param userId long
     * @return boolean
     */
    public boolean isRecipient(long userId) {
        synchronized(recipients) {
            // With no recipients, r starts true and the loop condition skips the scan.
            boolean r = recipients.size() == 0;
            for(Enumeration e = recipients.elements() ; e.hasMoreElements() && !r ;) {
            	User user = (User)e.nextElement();
                if(user.getId() == userId) {
                    r = true;
                    break;
                }
            }
            return r;
        }
    }
    
    /**
     * Return the number of recipients in this message
     */
    public int getRecipientCount(){
        return recipients.size();
    }

    /**
     * Returns a snapshot copy of the recipients, so the list cannot be
     * modified without setting the updated flag
     */
    public Enumeration getRecipients() {
        synchronized(recipients) {
            return new Vector<User>(recipients).elements();
        }
    }
    
    /**
     * Record that the given user has read this Message
     */
    public void addRead(User user, Terminal terminal, Date date) {
        // Only the first read per user is kept, so a later call for the same user changes nothing.
        synchronized(read) {
            if(!read.containsKey(user)) {
            	read.put(user, new Read(user, terminal, date));
                updated = true;
            }
        }
    }

    /**
     * Record the given read entry for this Message
     */
    public void addRead(Read r) {
        synchronized(read) {
            if(!read.containsKey(r.getUser())) {
            	read.put(r.getUser(), r);
                updated = true;
            }
        }
    }
            
    /**
     * Remove the read entry of the given user
     */
    public boolean removeRead(User user) {
        synchronized(read) {
            boolean removed = read.remove(user) != null;
            if(removed) {
                updated = true;
            }
            return removed;
        }
    }

    /**
     * This method returns true if the given user has read this Message.
     *
     * @param user User
     * @return boolean
     */
    public boolean isRead(User user) {
        synchronized(read) {
            return read.containsKey(user);
        }
    }

    /**
     * This method returns true if the user with the given id has read this Message.
     *
     * @param userId long
     * @return boolean
     */
    public boolean isRead(long userId) {
        synchronized(read) {
            boolean r = false;
            for(Enumeration e = read.keys() ; e.hasMoreElements() && !r ;) {
            	User user = (User)e.nextElement();
                if(user.getId() == userId) {
                    r = true;
                    break;
                }
            }
            return r;
        }
    }
    
    /**
     * Return the number of users who have read the message
     */
    public int getReadCount(){
        return read.size();
    }

    /**
     * Returns a snapshot copy of the users who have read the message, so the
     * read entries cannot be modified without setting the updated flag
     */
    public Enumeration getRead() {
        synchronized(read) {
            return new Hashtable<User, Read>(read).keys();
        }
    }

    /**
     * Return the terminal on which the user read the message
     */
    public Terminal getTerminalRead(User user) {
        synchronized(read) {
            Terminal terminal = null;
            Read r = read.get(user);
            if(r != null) {
                terminal = r.getTerminal();
            }
            return terminal;
        }
    }

    /**
     * Return the date on which the user read the message
     */
    public Date getDateRead(User user) {
        synchronized(read) {
            Date date = null;
            Read r = read.get(user);
            if(r != null) {
                date = r.getDate();
            }
            return date;
        }
    }

    /**
     * This is a non-static inner class, so creating one needs an enclosing Message instance, as
     * Message.read has when it calls new Read().
     */
    public class Read extends MappableAdapter {
        private User user;
        private Terminal terminal;
        private Date date;

        public Read(){
        }
        
        public Read(User user, Terminal terminal, Date date){
        	this.user = user;
        	this.terminal = terminal;
        	this.date = date;
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            // User and terminal are read as ids under the keys write uses. They are resolved
            // against the @url that Message.read copied into this map.
            this.user = factory.get(User.class, factory.getLong(map, "user").longValue(), factory.getString(map, "@url"));
            this.terminal = factory.get(Terminal.class, factory.getLong(map, "terminal").longValue(), factory.getString(map, "@url"));
            this.date = factory.getDate(map, "date");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Map write(MappingFactory factory, boolean forStorage) {
            Map map = super.write(factory, forStorage);
            // Needs both user and terminal set, because their ids are taken directly.
            factory.put(map, "user", getUser().getId());
            factory.put(map, "terminal", getTerminal().getId());
            factory.put(map, "date", getDate());
            return map;
        }

		public User getUser() {
			return user;
		}

		public Terminal getTerminal() {
			return terminal;
		}

		public Date getDate() {
			return date;
		}
    }
}
