/*
 * Keeps, for each customer order, a record of what each announcer has been sent, and works out
 * what to send next by comparing a fresh copy of the order with the copy stored at the previous
 * announcement. ManagedOrder holds that stored copy plus one AnnouncerOrder per announcer. Its
 * announce method diffs the order, builds trees of AnnouncerItem entries marked regular, added,
 * changed, removed or bumped through processSelection and processExistingAnnouncerItems, and
 * passes each AnnouncerOrder to an AnnouncerWorker, which splits the items by recipe group, course
 * or seat. AnnouncerManager owns the shared tables of managed, pending and renamed orders, guarded
 * by the inherited lock with pendingOrders locked inside it, and persists managed orders and the
 * batch id through read and write. Kitchen instructions are held apart and matched to announcers
 * by membership.
 */
package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.selnoto.Announcer;
import com.selnoto.AnnouncerStatus;
import com.selnoto.Selection;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.Serializable;
import com.selnoto.util.DateUtils;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * lock, taskExecutor, saveManager and sendExceptionEmail are inherited from TaskManager. Methods
 * that touch managedOrders hold lock, and those that also touch pendingOrders take lock first and
 * pendingOrders second.
 */
public class AnnouncerManager extends TaskManager {
    protected Store store = null;
    protected Terminal terminal = null;
    /**
     * Maps an order's remote id to its ManagedOrder. managedOrdersVector holds the same objects in
     * the order they were added, for write; read, remove and release change both together so they
     * stay in step.
     */
    protected final Hashtable<String,ManagedOrder> managedOrders = new Hashtable<String,ManagedOrder>();
    /**
     * Old and new names of renamed orders, keyed by remote id, written and removed by
     * ManagedOrder.announce.
     */
    protected final Hashtable<String,NameChange> nameChangeOrders = new Hashtable<String,NameChange>();
    protected final Vector<ManagedOrder> managedOrdersVector = new Vector<ManagedOrder>();
    /**
     * For each announcer, the remote ids of orders it lists as bumped; isBumped checks this
     * together with the absence of an AnnouncerOrder.
     */
    protected final Hashtable<Announcer,Vector<String>> bumpedOrders = new Hashtable<Announcer,Vector<String>>();
    /**
     * Clones of incoming orders keyed by remote id, guarded by synchronizing on the table itself.
     * add releases a clone before replacing it, and release and remove release each one they drop.
     */
    protected final Hashtable<String,CustomerOrder> pendingOrders = new Hashtable<String,CustomerOrder>();
    /**
     * Holds KitchenInstruction objects; getKitchenInstructions and kitchenInstructionsContains
     * filter them by announcer.
     */
    protected Vector kitchenInstructions = new Vector(); 
    protected boolean initialized = false;
    /**
     * Stays at -1 until a batch id is read or set; setBatchId compares against it to decide
     * whether to release everything.
     */
    protected long batchId = -1;
    /**
     * When true, processSelection first adjusts items already announced and can mark re-sent items
     * BUMPED, and AnnouncerOrder.announce skips merging or splitting items.
     */
    protected boolean bumpSupport = true;
    /**
     * Passed to Announcer.announce when deciding whether an announcer takes the current order.
     */
    protected boolean areaSupport = true;
    
    /**
     * The store supplies the parameters and recipe groups read during announcing; the terminal is
     * passed to each announcer's filter and named in failure reports.
     */
    public AnnouncerManager(Store store, Terminal terminal) {
        this.store = store;
        this.terminal = terminal;
    }

	@Override
	public void read(MappingFactory factory, Map map) throws Exception {
		super.read(factory, map);
		
		synchronized(lock) {
			if (map.get("managedOrders") != null) {
				for (Map m : (ArrayList<Map>)map.get("managedOrders")) {
					ManagedOrder managedOrder = new ManagedOrder();
					managedOrder.read(factory, m);
					managedOrders.put(managedOrder.getOrder().getRemoteId(), managedOrder);
					managedOrdersVector.addElement(managedOrder);
				}
			} else {
				managedOrders.clear();
				managedOrdersVector.clear();
			}
			// Read in the same locked block, so the batch id and the managed orders are restored
			// together.
			batchId = factory.getLong(map, "batchId");
		}
	}
    
	@Override
	public Map write(MappingFactory factory, boolean forStorage) {
		Map map = super.write(factory, forStorage);

		synchronized(lock) {
			if (!managedOrdersVector.isEmpty()) {
				ArrayList<Map> list = new ArrayList<Map>();
				map.put("managedOrders", list);
				for (ManagedOrder managedOrder : managedOrdersVector) {
					list.add(managedOrder.write(factory, forStorage));
				}
			}
			factory.put(map, "batchId", batchId);
		}

		return map;
	}

	/**
	 * Walks up the parent chain looking for a combo. A ComboSelection argument is returned itself;
	 * otherwise the parent is checked recursively until the parent is null or a CustomerOrder,
	 * which ends the search with null. Any other parent must be a Selection because of the cast.
	 * Example: a side whose parent is a main whose parent is a combo returns that combo.
	 */
	public static ComboSelection hasComboParent(Selection selection) {
        ComboSelection combo = null;
        Serializable parent = null;
        if (selection instanceof ComboSelection) {
            combo = (ComboSelection)selection;
        } else if (selection.getParent() != null && !(selection.getParent() instanceof com.selnoto.CustomerOrder)) {
            combo = AnnouncerManager.hasComboParent((Selection)selection.getParent());
        }
        return combo;
    }

    /**
     * Orders top-level items by putting them in a TreeMap keyed by their Selection, so the order
     * follows Selection's compareTo. When two items have selections that compare as equal, only
     * the later one is kept. Child items are not reordered.
     */
    public static Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem> alphabetizeItems(Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem> announcerItems) {
        Vector result = new Vector();
        TreeMap alphabetizedItems = new TreeMap();
        Enumeration e = announcerItems.elements();
        while (e.hasMoreElements()) {
            ManagedOrder.AnnouncerOrder.AnnouncerItem announcerItem = (ManagedOrder.AnnouncerOrder.AnnouncerItem)e.nextElement();
            alphabetizedItems.put(announcerItem.getSelection(), announcerItem);
        }
        result.addAll(alphabetizedItems.values());
        return result;
    }

    /**
     * Sets the status on the given items only; their child items keep their own status.
     */
    public static void setStatus(Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem> announcerItems, int status) {
        Enumeration e = announcerItems.elements();
        while (e.hasMoreElements()) {
            ManagedOrder.AnnouncerOrder.AnnouncerItem announcerItem = (ManagedOrder.AnnouncerOrder.AnnouncerItem)e.nextElement();
            announcerItem.setStatus(status);
        }
    }

    /**
     * Queues a clone of the order, so the caller keeps its own instance. A second add for the same
     * remote id releases the earlier clone before storing the new one.
     */
    public void add(CustomerOrder order, String pendingOrdersFilename) {
        // Refund orders are never queued.
        if (order.getType() != CustomerOrder.TYPE_REFUND) {
            synchronized(pendingOrders) {
            	CustomerOrder o = pendingOrders.get(order.getRemoteId());
            	if (o != null) {
            		o.release();
            	}
    			pendingOrders.put(order.getRemoteId(), Manager.getOrderManager().cloneOrder(order));
            }
        }
    }

	/**
	 * Runs on the task executor, so the caller returns before the change is made. A different id
	 * releases all managed and pending orders, records the id and saves the manager under
	 * filename; the same id does nothing. Exceptions from any of these steps are logged, not
	 * thrown.
	 */
	public void setBatchId(final long batchId, final String filename) {
		taskExecutor.execute(new Runnable() {
			@Override
			public void run() {
		        try {
		        	synchronized(lock) {
			        	if (AnnouncerManager.this.batchId != batchId) {
			        		release();
			        		AnnouncerManager.this.batchId = batchId;
			        		saveManager(filename);
			        	}
		        	}
		        } catch(Exception e) {
		            Log.e(e);
		        }
			}
		});
	}

    /**
     * Runs one order through a ManagedOrder built from the backup order, which is never put in
     * managedOrders. process diffs the order with no worker, so items are only built and processed
     * courses gathered. The second call then sends the stored AnnouncerOrders of the announcers
     * that took part. Releasing afterwards frees the managed copy and its temporaries, and the
     * returned map holds failures from the sending pass only.
     */
    protected Hashtable<Announcer, Integer> processOrder(CustomerOrder order, OrderBackupManager orderBackupManager, Iterable<? extends Announcer> announcerIter, AnnouncerWorker worker, boolean force) {
        ManagedOrder managedOrder = new ManagedOrder(orderBackupManager.getBackupOrder());
        TreeMap<Announcer,TreeSet<Integer>> processedCoursesByAnnouncer = new TreeMap<Announcer,TreeSet<Integer>>();
        managedOrder.process(announcerIter, processedCoursesByAnnouncer, order, force);
        Hashtable<Announcer,Integer> failedAnnouncers = managedOrder.announce(worker, processedCoursesByAnnouncer, force);
        managedOrder.release();
    	return failedAnnouncers;
    }
    
    /**
     * Returns null when there are no kitchen instructions at all, otherwise a possibly empty map
     * of failures. Only announcers with at least one matching instruction are called. An
     * AnnouncerException records its reason and any other exception records -1, so one failing
     * announcer does not stop the rest.
     */
    protected Hashtable<Announcer, Integer> processKitchenInstructions(CustomerOrder order, Iterable<? extends Announcer> announcerIter, AnnouncerWorker worker) {
    	Hashtable<Announcer,Integer> failedAnnouncers = null;
        if (kitchenInstructions.size() > 0) {
            failedAnnouncers = new Hashtable<Announcer,Integer>();
	        Iterator<? extends Announcer> iter = announcerIter.iterator();
	        while (iter.hasNext()) {
	            Announcer announcer = iter.next();
	            Vector instructions = AnnouncerManager.this.getKitchenInstructions(announcer);
	            if (instructions.size() > 0) {
	            	try {
	            		worker.announce(announcer, instructions, order);
	            	} catch(AnnouncerException ae) {
	            		failedAnnouncers.put(announcer, ae.getReason());
	            	} catch(Exception e) {
	            		failedAnnouncers.put(announcer, -1);
	            	}
	            }
	        }
        }
        return failedAnnouncers;
    }
    
    /**
     * Releases each managed order's stored order and temporaries, then releases and drops every
     * pending clone, then empties both managed collections. Taking lock before pendingOrders
     * matches contains and remove, so both locks are always taken in the same order.
     */
    public void release() {
    	synchronized(lock) {
	        Iterator<ManagedOrder> iter = managedOrders.values().iterator();
	        while (iter.hasNext()) {
	            iter.next().release();
	        }
            
	        synchronized(pendingOrders) {
	            Iterator<CustomerOrder> iter2 = pendingOrders.values().iterator();
	            while (iter2.hasNext()) {
	            	iter2.next().release();
	            }
	            pendingOrders.clear();
            }
	        
	        managedOrders.clear();
	        managedOrdersVector.clear();
    	}
    }

    /**
     * True when the id is either managed or still pending.
     */
    public boolean contains(String remoteId) {
    	synchronized(lock) {
            synchronized(pendingOrders) {
                return managedOrders.containsKey(remoteId) || pendingOrders.containsKey(remoteId);
            }
        }
    }

    /**
     * Removes the id from both the managed and the pending tables and releases whatever was found.
     * Both lookups always run, so an id held in both is dropped from both. Returns true if either
     * table held it.
     */
    public boolean remove(String remoteId) {
    	synchronized(lock) {
            boolean removed = false;
            ManagedOrder managedOrder = managedOrders.remove(remoteId);
            if (managedOrder != null) {
            	managedOrdersVector.remove(managedOrder);
                managedOrder.release();
                removed = true;
            }
            
            synchronized(pendingOrders) {
            	CustomerOrder removedOrder = pendingOrders.remove(remoteId);
                if (removedOrder != null) {
                	removedOrder.release();
                    removed = true;
                }
            }
            
            return removed;
    	}
    }
    
    /**
     * Sets the flag under lock and returns true on every call.
     */
    protected boolean initialize(String filename, String pendingOrdersFilename) {
    	synchronized(lock) {
	    	if (!this.initialized) {
	            this.initialized = true;
	        }
	         
	        return this.initialized;
    	}
    }

    /**
     * Only clears the flag, and takes no lock to do it.
     */
    protected void uninitialize() {
        if (this.initialized) {
            try {
                this.initialized = false;
            } catch(Exception e) {
                Log.e(e);
            }
        }
    }

    /**
     * The flag is cleared before the superclass shuts down.
     */
    public void shutdown() {
        uninitialize();
        super.shutdown();
    }

	public void doTask() throws Exception {
    }
    
	@Override
	public void notifyThreadFailed(String text) {
        sendExceptionEmail(
        		text + " - " + 
        		store.getExtendedName() + ": " + 
        		terminal.getName() + " (ID: " + terminal.getId()	+ ")",
        		"",
        		new Exception());
	}
	
    protected void bump(short address) throws Exception {
    }
    
    protected void recall(short address) throws Exception {
    }
	
	/**
	 * Builds the announcer text for an ingredient in the store's announcer locale. When the
	 * selection's recipe contains the ingredient, the change type decides the wording. When it
	 * does not and a recipe is given, the recipe's announcer name is used instead; otherwise the
	 * ingredient's announcer name is returned as is. Example: CHANGE_LIGHT gives the localized
	 * CHANGE_LIGHT text, a space, then the ingredient name.
	 */
	public static String toString(Store store, Selection selection, Ingredient ingredient, Recipe recipe) {
		ResourceBundle resource = ResourceBundle.getInstance(store.getAnnouncerLocale());
        String change = ingredient.getAnnouncerName();
        if (selection.getRecipe() != null && selection.getRecipe().contains(ingredient)) {
            // CHANGE_NONE, CHANGE_LIGHT and CHANGE_EXTRA put a localized prefix before the name and
            // CHANGE_ON_THE_SIDE puts a suffix after it. Any other type leaves the plain name.
            switch(selection.getChangeType(ingredient)) {
                case Selection.CHANGE_NONE:
                    change = resource.getString("CHANGE_NONE") + " " + ingredient.getAnnouncerName();
                    break;
                case Selection.CHANGE_LIGHT:
                    change = resource.getString("CHANGE_LIGHT") + " " + ingredient.getAnnouncerName();
                    break;
                case Selection.CHANGE_EXTRA:
                    change = resource.getString("CHANGE_EXTRA") + " " + ingredient.getAnnouncerName();
                    break;
                case Selection.CHANGE_ON_THE_SIDE:
                    change = ingredient.getAnnouncerName() + " " + resource.getString("CHANGE_ON_THE_SIDE");
                    break;
            }
        } else if (recipe != null) {
            change = recipe.getAnnouncerName();
        }
        return change;
	}

    /**
     * The printers vector becomes the instruction's announcer list, so membership in that list
     * decides which announcers receive it. Instructions are appended in call order and are not
     * deduplicated.
     */
    public void addKitchenInstruction(String instruction, Vector printers, boolean bold) {
    	kitchenInstructions.addElement(new KitchenInstruction(instruction, printers, bold));
    }
    
    public boolean hasKitchenInstructions() {
    	return kitchenInstructions.size() > 0;
    }
    
    /**
     * Stops at the first instruction that lists the announcer.
     */
    protected boolean kitchenInstructionsContains(Announcer announcer) {
    	boolean found = false;
    	
		Enumeration e = kitchenInstructions.elements();
		while(e.hasMoreElements() && !found) {
			KitchenInstruction k = (KitchenInstruction)e.nextElement();
			if (k.contains(announcer)) {
				found = true;
			}
		}
		
		return found;
    }

    /**
     * Returns a new vector of the matching instructions in the order they were added. When none
     * match it is empty, not null.
     */
    protected Vector getKitchenInstructions(Announcer announcer) {
    	Vector instructions = new Vector();
    	
		Enumeration e = kitchenInstructions.elements();
		while(e.hasMoreElements()) {
			KitchenInstruction k = (KitchenInstruction)e.nextElement();
			if (k.contains(announcer)) {
				instructions.addElement(k);
			}
		}
    	
		return instructions;
    }

	/**
	 * An inner class, so it reads store from the enclosing manager. The first announce picks how
	 * an AnnouncerOrder is split, and the grouping methods pass each group to the list-taking
	 * announce overloads, adding up the counts they return to advance the sequence number. In this
	 * class those overloads return zero, and the kitchen and course overloads do nothing.
	 */
	public class AnnouncerWorker {
		/**
		 * Recipe-group grouping takes precedence over the seat and course settings. Otherwise it
		 * chooses course and seat together, course alone, seat alone, or one call for all items.
		 * The sequence number starts at zero on every call, and the count the chosen method
		 * returns is discarded.
		 */
		public void announce(ManagedOrder managedOrder, ManagedOrder.AnnouncerOrder announcerOrder, boolean seatView, boolean courseView, boolean hideDeleted, boolean showComboName, boolean showComboAbsoluteQuantities, boolean showComboAllItems, boolean force) throws Exception {
			short seqNo = 0;
	        if (announcerOrder.getAnnouncer().getGroupBy() == Announcer.GROUP_BY_RECIPE_GROUP || announcerOrder.getAnnouncer().getGroupBy() == Announcer.GROUP_BY_RECIPE_GROUP_GROUP) {
	        	processAnnouncerItemsByRecipeGroup(managedOrder, announcerOrder, announcerOrder.getAnnouncerItems(), seqNo, seatView, courseView, hideDeleted, showComboName, showComboAbsoluteQuantities, showComboAllItems, force);
	        } else {
				if (seatView && courseView) {
					processAnnouncerItemsByCourseAndSeat(managedOrder, announcerOrder, announcerOrder.getAnnouncerItems(), seqNo, seatView, courseView, hideDeleted, showComboName, showComboAbsoluteQuantities, showComboAllItems, force);
				} else if (courseView) {
					processAnnouncerItemsByCourse(managedOrder, announcerOrder, announcerOrder.getAnnouncerItems(), seqNo, seatView, courseView, hideDeleted, showComboName, showComboAbsoluteQuantities, showComboAllItems, force);
				} else if (seatView) {
					processAnnouncerItemsBySeat(managedOrder, announcerOrder, announcerOrder.getAnnouncerItems(), seqNo, seatView, courseView, hideDeleted, showComboName, showComboAbsoluteQuantities, showComboAllItems, force);
				} else {
					announce(managedOrder, announcerOrder, announcerOrder.getAnnouncerItems(), seqNo, seatView, courseView, hideDeleted, showComboName, showComboAbsoluteQuantities, showComboAllItems, force);
				}
	        }
		}
		
		/**
		 * Receives one group of items and returns how many sequence numbers it used; here it
		 * returns zero.
		 */
		public short announce(ManagedOrder managedOrder, ManagedOrder.AnnouncerOrder announcerOrder, Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem> announcerItems, short seqNo, boolean seatView, boolean courseView, boolean hideDeleted, boolean showComboName, boolean showComboAbsoluteQuantities, boolean showComboAllItems, boolean force) throws Exception {
			return 0;
		}
		
		/**
		 * Same as the overload above with the recipe group name added; here it returns zero.
		 */
		public short announce(ManagedOrder managedOrder, ManagedOrder.AnnouncerOrder announcerOrder, String group, Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem> announcerItems, short seqNo, boolean seatView, boolean courseView, boolean hideDeleted, boolean showComboName, boolean showComboAbsoluteQuantities, boolean showComboAllItems, boolean force) throws Exception {
			return 0;
		}
		
		/**
		 * Announces each seat's items as a separate group, in ascending seat order. Each call
		 * starts at seqNo plus what earlier groups used: with seqNo 0 and a first seat that uses
		 * 3, the second seat starts at 3. The sum is cast to short, so it wraps past 32767.
		 */
		protected short processAnnouncerItemsBySeat(ManagedOrder managedOrder, ManagedOrder.AnnouncerOrder announcerOrder, Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem> announcerItems, short seqNo, boolean seatView, boolean courseView, boolean hideDeleted, boolean showComboName, boolean showComboAbsoluteQuantities, boolean showComboAllItems, boolean force) throws Exception {
			short announced = 0;
			
			for(Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem> s : getAnnouncerItemsBySeat(announcerItems).values()) {
	    		announced += announce(managedOrder, announcerOrder, s, (short)(seqNo + announced), seatView, courseView, hideDeleted, showComboName, showComboAbsoluteQuantities, showComboAllItems, force);
			}
			
			return announced;
		}
		
		/**
		 * Same as the seat method, but grouped by course in ascending course order.
		 */
		protected short processAnnouncerItemsByCourse(ManagedOrder managedOrder, ManagedOrder.AnnouncerOrder announcerOrder, Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem> announcerItems, short seqNo, boolean seatView, boolean courseView, boolean hideDeleted, boolean showComboName, boolean showComboAbsoluteQuantities, boolean showComboAllItems, boolean force) throws Exception {
			short announced = 0;
			
			for(Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem> c : getAnnouncerItemsByCourse(announcerItems).values()) {
				announced += announce(managedOrder, announcerOrder, c, (short)(seqNo + announced), seatView, courseView, hideDeleted, showComboName, showComboAbsoluteQuantities, showComboAllItems, force);
			}
			
			return announced;
		}

		/**
		 * Announces one group per course in ascending order, with the course's items reordered by
		 * ascending seat and each seat keeping its items' order. Example: a course with items at
		 * seats 2, 1, 2 is sent as the seat 1 item followed by both seat 2 items.
		 */
		protected short processAnnouncerItemsByCourseAndSeat(ManagedOrder managedOrder, ManagedOrder.AnnouncerOrder announcerOrder, Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem> announcerItems, short seqNo, boolean seatView, boolean courseView, boolean hideDeleted, boolean showComboName, boolean showComboAbsoluteQuantities, boolean showComboAllItems, boolean force) throws Exception {
			short announced = 0;
			
	    	for(Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem> c : getAnnouncerItemsByCourse(announcerItems).values()) {
	    		Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem> course = new Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem>();
	    		for(Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem> s : getAnnouncerItemsBySeat(c).values()) {
	    			course.addAll(s);
	    		}
				announced += announce(managedOrder, announcerOrder, course, (short)(seqNo + announced), seatView, courseView, hideDeleted, showComboName, showComboAbsoluteQuantities, showComboAllItems, force);
	    	}
	    	
			return announced;
		}
		
		/**
		 * Announces one group per recipe group key in string order. Items with no recipe or no
		 * group fall under the empty key, which sorts first.
		 */
		protected short processAnnouncerItemsByRecipeGroup(ManagedOrder managedOrder, ManagedOrder.AnnouncerOrder announcerOrder, Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem> announcerItems, short seqNo, boolean seatView, boolean courseView, boolean hideDeleted, boolean showComboName, boolean showComboAbsoluteQuantities, boolean showComboAllItems, boolean force) throws Exception {
		    TreeMap<String,Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem>> recipeGroups = getAnnouncerItemsByRecipeGroup(announcerOrder.getAnnouncer(), announcerItems);
		    short announced = 0;
		    for(String group : recipeGroups.keySet()) {
		    	Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem> rg = recipeGroups.get(group);
		    	announced += announce(managedOrder, announcerOrder, group, rg, (short)(seqNo + announced), seatView, courseView, hideDeleted, showComboName, showComboAbsoluteQuantities, showComboAllItems, force);
		    }
		    
		    return announced;
		}
		
		/**
		 * Buckets items by seat in a TreeMap, so iteration runs in ascending seat order; items
		 * keep their relative order within a seat.
		 */
		protected TreeMap<Integer, Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem>> getAnnouncerItemsBySeat(Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem> announcerItems) {
			TreeMap<Integer, Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem>> treeMap = new TreeMap<Integer, Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem>>();

			Enumeration e = announcerItems.elements();
			while(e.hasMoreElements()) {
				ManagedOrder.AnnouncerOrder.AnnouncerItem announcerItem = (ManagedOrder.AnnouncerOrder.AnnouncerItem)e.nextElement();
				Integer seat = (Integer)announcerItem.getSelection().getSeat();
				Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem> s = treeMap.get(seat);
				if (s == null) {
					s = new Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem>();
					treeMap.put(seat, s);
				}
				s.addElement(announcerItem);
			}
			
			return treeMap;
		}

		/**
		 * Same bucketing as the seat method, by course.
		 */
		protected TreeMap<Integer, Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem>> getAnnouncerItemsByCourse(Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem> announcerItems) {
			TreeMap<Integer, Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem>> treeMap = new TreeMap<Integer, Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem>>();

			Enumeration e = announcerItems.elements();
			while(e.hasMoreElements()) {
				ManagedOrder.AnnouncerOrder.AnnouncerItem announcerItem = (ManagedOrder.AnnouncerOrder.AnnouncerItem)e.nextElement();
				Integer course = (Integer)announcerItem.getSelection().getCourse();
				Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem> c = treeMap.get(course);
				if (c == null) {
					c = new Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem>();
					treeMap.put(course, c);
				}
				c.addElement(announcerItem);
			}
			
			return treeMap;
		}
		
		/**
		 * Combo items are flattened rather than grouped themselves: each child's quantity is
		 * multiplied by the combo's quantity and its parent link cleared, then the children are
		 * grouped recursively and merged into this map. These changes are made on the items
		 * themselves and remain after the call. Example: a combo of quantity 2 with a child of
		 * quantity 3 leaves the child at 6 in its own recipe group. Other items are keyed by their
		 * recipe group's name or its group, depending on the announcer's GROUP_BY setting.
		 */
		protected TreeMap<String, Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem>> getAnnouncerItemsByRecipeGroup(Announcer announcer, Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem> announcerItems) {
			TreeMap<String, Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem>> treeMap = new TreeMap<String, Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem>>();

			Enumeration e = announcerItems.elements();
			while(e.hasMoreElements()) {
				ManagedOrder.AnnouncerOrder.AnnouncerItem announcerItem = (ManagedOrder.AnnouncerOrder.AnnouncerItem)e.nextElement();
	        	if (announcerItem.getSelection() instanceof ComboSelection) {
				    for(ManagedOrder.AnnouncerOrder.AnnouncerItem item : announcerItem.getAnnouncerItems()) {
				    	item.setQuantity(announcerItem.getQuantity() * item.getQuantity());
				    	item.setParent(null);
				    }
				    TreeMap<String, Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem>> result = getAnnouncerItemsByRecipeGroup(announcer, announcerItem.getAnnouncerItems());
				    for(String group : result.keySet()) {
				    	Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem> items = treeMap.get(group);
				    	if (items == null) {
				    		items = new Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem>();
				    		treeMap.put(group, items);
				    	}
				    	items.addAll(result.get(group));
				    }
	        	} else {
	        	    // A selection with no recipe, or whose recipe has no recipe group, gets the
	        	    // empty key.
	        	    RecipeGroup recipeGroup = announcerItem.getSelection().getRecipe() == null ? null : (RecipeGroup)store.getRecipeGroup(announcerItem.getSelection().getRecipe()); 
					String group = recipeGroup == null ? "" : 
		    			(announcer.getGroupBy() == Announcer.GROUP_BY_RECIPE_GROUP ? recipeGroup.getName() : recipeGroup.getGroup());
					Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem> items = treeMap.get(group);
					if (items == null) {
						items = new Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem>();
						treeMap.put(group, items);
					}
					items.addElement(announcerItem);
	        	}
			}
			
			return treeMap;
		}
		
		public void announce(Announcer announcer, Vector<KitchenInstruction> kitchenInstructions, CustomerOrder order) throws Exception {
		}
		
		public void announce(Announcer announcer, TreeSet<Integer> processedCourses, ArrayList<Integer> announcedCourses, CustomerOrder order) throws Exception {
		}
	}
	
	/**
	 * Holds an order's previous and new name while one announcement pass runs.
	 */
	public class NameChange {
		String oldName;
		String newName;
		
		NameChange(String oldName, String newName) {
			this.oldName = oldName;
			this.newName = newName;
		}
	}
	
	/**
	 * Announcement state for one order. order is this object's own copy of the order as last
	 * announced, and announcers maps each announcer to the items sent to it. processedAnnouncers
	 * records announcers in the order items were built for them, which isFirstAnnouncer and
	 * isLastAnnouncer read. temporary holds selection clones made for removed amounts, which
	 * release frees. Instances are ordered by comparing their orders.
	 */
	public class ManagedOrder extends MappableAdapter implements Comparable {

		protected final ArrayList<Announcer> processedAnnouncers = new ArrayList<Announcer>();
		protected final Hashtable<Announcer, AnnouncerOrder> announcers = new Hashtable<Announcer, AnnouncerOrder>();
		/**
		 * Clones made by addTemporary, so REMOVED items can point at selections the current order
		 * no longer has. They belong to this object and are released with it.
		 */
		protected final Vector<Selection> temporary = new Vector<Selection>();
		protected CustomerOrder order = null;
		
		public ManagedOrder() {
		}
		
		/**
		 * Clones the order so the caller can release its own instance independently.
		 */
		public ManagedOrder(CustomerOrder order) {
			this.order = Manager.getOrderManager().cloneOrder(order);
		}

		@Override
		public void read(MappingFactory factory, Map map) throws Exception {
			super.read(factory, map);
			
			synchronized (this) {
				if (map.get("order") != null) {
					order = new CustomerOrder(store, -1);
					order.read(factory, (Map)map.get("order"));
				}
				
				if (map.get("temporary") != null) {
					for (Map m : (ArrayList<Map>)map.get("temporary")) {
						temporary.add(factory.create(Selection.class, m));
					}
				}
			}
		}
		
		@Override
		public Map write(MappingFactory factory, boolean forStorage) {
			Map map = super.write(factory, forStorage);
			
			if (order != null) {
				map.put("order", order.write(factory, forStorage));
			}
			
			if (!temporary.isEmpty()) {
				ArrayList<Map> list = new ArrayList<Map>();
				map.put("temporary", list);
				for (Selection selection : temporary) {
					list.add(selection.write(factory, forStorage));
				}
			}
			
			return map;
		}
		
		/**
		 * Releases each temporary selection; the vector keeps its entries.
		 */
		public void releaseTemporary() {
	        Enumeration e = temporary.elements();  
	        while(e.hasMoreElements()) {
	        	((Selection)e.nextElement()).release();
	        }
		}
		
		/**
		 * After this, getOrder returns null, so isBumped, compareTo and the announce methods must
		 * not be called on this object again.
		 */
		public void release() {
			releaseTemporary();
			
			if (order != null) {
				order.release();
			}
			order = null;
			// Do not release or empty processedAnnouncers or announcers.
		}
		
		/**
		 * False for an announcer not in the list, since indexOf then gives -1.
		 */
		public boolean isFirstAnnouncer(Announcer announcer) {
			return processedAnnouncers.indexOf(announcer) == 0;
		}
		
		/**
		 * With an empty list, indexOf gives -1 and size minus one is also -1, so any announcer
		 * counts as last until one is recorded.
		 */
		public boolean isLastAnnouncer(Announcer announcer) {
			return processedAnnouncers.indexOf(announcer) == processedAnnouncers.size() - 1;
		}
		
		public CustomerOrder getOrder() {
			return order;
		}
		
        /**
         * True only when the announcer's bumped list holds this order's remote id and no
         * AnnouncerOrder is stored for that announcer.
         */
        public boolean isBumped(Announcer announcer) {
        	Vector bumped = bumpedOrders.get(announcer);
            return bumped != null && bumped.contains(order.getRemoteId()) && announcers.get(announcer) == null;
        }

        public void bump(Announcer announcer) {
        }
        
        public boolean isAnnounced(Announcer announcer) {
        	return announcers.get(announcer) != null;
        }
        
        public AnnouncerOrder get(Announcer announcer) {
        	return announcers.get(announcer);
        }
		
		/**
		 * Delegates to the orders' own comparison; both objects must still hold an order.
		 */
		public int compareTo(Object o) {
			return getOrder().compareTo(((ManagedOrder)o).getOrder());
		}

		/**
		 * Resends stored AnnouncerOrders without diffing, reading the view flags from store
		 * parameters on every call. Announcers that are disabled, that do not support the order
		 * type, or that have no stored AnnouncerOrder are skipped. The failure map is created on
		 * the first failure, so null means none failed. An AnnouncerOrder that still has items is
		 * stored again and its announcer appended to processedAnnouncers if absent, even when the
		 * worker failed.
		 */
		public Hashtable<Announcer, Integer> announce(AnnouncerWorker worker, Iterator announcerIter, TreeMap<Announcer,TreeSet<Integer>> processedCoursesByAnnouncer, boolean force) {
			Hashtable<Announcer, Integer> failedAnnouncers = null;
	        boolean seatView = Boolean.parseBoolean(store.getParam("SEAT_VIEW"));
			boolean courseView = Boolean.parseBoolean(store.getParam("COURSE_VIEW"));
			boolean hideDeleted = Boolean.parseBoolean(store.getParam("ANNOUNCER_HIDE_DELETED"));
			boolean showComboName = Boolean.parseBoolean(store.getParam("ANNOUNCER_SHOW_COMBO_NAME"));
			// Turning off the combo name forces absolute quantities on: with
			// ANNOUNCER_SHOW_COMBO_NAME false this is true whatever the other parameter says.
			boolean showComboAbsoluteQuantities = !showComboName || Boolean.parseBoolean(store.getParam("ANNOUNCER_SHOW_COMBO_ABSOLUTE_QUANTITIES"));
			boolean showComboAllItems = Boolean.parseBoolean(store.getParam("ANNOUNCER_SHOW_COMBO_ALL_ITEMS"));

	        // Announced courses are captured before the worker runs for each announcer taken in
	        // the loop. Announcers not seen there are looked up fresh in the course pass below.
	        Map<Announcer, ArrayList<Integer>> isAnnouncedCourseView = new HashMap<Announcer, ArrayList<Integer>>();
	        while (announcerIter.hasNext()) {
	            Announcer announcer = (Announcer)announcerIter.next();
	            if (!announcer.isDisabled() && announcer.isOrderTypeSupported(order.getType())) {
		            AnnouncerOrder announcerOrder = announcers.get(announcer);
		            if (announcerOrder != null) {
		            	if (courseView) {
		            		isAnnouncedCourseView.put(announcer, announcer.getAnnouncedCourses(store, announcerOrder.getOrder()));
		            	}
		            
		            	try {
		            		worker.announce(this, announcerOrder, seatView, courseView, hideDeleted, showComboName, showComboAbsoluteQuantities, showComboAllItems, force);
		            	} catch(AnnouncerException ae) {
		            		if (failedAnnouncers == null) {
		            			failedAnnouncers = new Hashtable<Announcer,Integer>();
		            		}
		            		failedAnnouncers.put(announcer, ae.getReason());
		            	} catch(Exception e) {
		            		if (failedAnnouncers == null) {
		            			failedAnnouncers = new Hashtable<Announcer,Integer>();
		            		}
		            		failedAnnouncers.put(announcer, -1);
		            	}
		            
			            if (announcerOrder.getAnnouncerItems().size() > 0) {
			                announcers.put(announcerOrder.getAnnouncer(), announcerOrder);
			                if (!processedAnnouncers.contains(announcerOrder.getAnnouncer())) {
			                	processedAnnouncers.add(announcerOrder.getAnnouncer());
			                }
			            }
		            }
	            }
	        }
	        
		    // With course view, every announcer that gathered processed courses gets a course
		    // announcement unless it failed above. Failures here are only logged and do not enter
		    // the returned map.
		    if (courseView) {
		    	for(Announcer announcer : processedCoursesByAnnouncer.keySet()) {
		    		
		    		if (failedAnnouncers != null && failedAnnouncers.containsKey(announcer)) {
	            		continue;
	            	}
		    		
					try {
			    		ArrayList<Integer> announcedCourses = isAnnouncedCourseView.get(announcer);
						worker.announce(announcer, processedCoursesByAnnouncer.get(announcer), announcedCourses == null ? announcer.getAnnouncedCourses(store, order) : announcedCourses, order);
					} catch (Exception e) {
						Log.e(e);
					}
				}
		    }

		    return failedAnnouncers;
		}
		
		/**
		 * Diffs the order with no worker, so items are built and stored and processed courses
		 * gathered, but nothing is sent. Failures from this pass are discarded.
		 */
		public void process(Iterable<? extends Announcer> announcerIter, TreeMap<Announcer,TreeSet<Integer>> processedCoursesByAnnouncer, CustomerOrder order, boolean force) {
			announce(null, announcerIter, processedCoursesByAnnouncer, order, null, force);
		}
		
		/**
		 * Resends to the announcers in processedAnnouncers, in their recorded order.
		 */
		public Hashtable<Announcer,Integer> announce(AnnouncerWorker worker, TreeMap<Announcer,TreeSet<Integer>> processedCoursesByAnnouncer,  boolean force) {
			return announce(worker, processedAnnouncers.iterator(), processedCoursesByAnnouncer, force);
		}
		
		/**
		 * The diff-and-build pass. With order null it builds against the stored order with no
		 * backup; with force it always proceeds; otherwise it proceeds only when the backup made
		 * from the stored order reports an update or deleted selections. When it proceeds, each
		 * announcer that accepts the order, or only selectedAnnouncer when one is given, gets its
		 * AnnouncerOrder rebuilt. The returned map is null when nothing was announced and
		 * otherwise lists failures, with -1 for anything but an AnnouncerException. The backup is
		 * released even if a step throws.
		 */
		public Hashtable<Announcer, Integer> announce(AnnouncerWorker worker, Iterable<? extends Announcer> announcerIter, TreeMap<Announcer,TreeSet<Integer>> processedCoursesByAnnouncer, CustomerOrder order, Announcer selectedAnnouncer, boolean force) {
			boolean announce = order == null || force;
			Hashtable<Announcer, Integer> failedAnnouncers = null;
			OrderBackupManager announcedOrderBackup = null;
			try {
				if (order != null) {  
					announcedOrderBackup = new OrderBackupManager();
		        	announcedOrderBackup.setOrder(this.order);
		        	// Uses the same flag list as AnnouncerOrder.announce, so both agree on what
		        	// counts as an update.
		        	if (announcedOrderBackup.isUpdated(order, true, false, false, false, true, false, false, false, false, false, true, true, true, false, false, false, true, true) ||
		        			announcedOrderBackup.getDeletedSelectionsVector(order).size() > 0) {
		        		announce = true;
		        	}
				}
				
				if (announce) {
					boolean seatView = Boolean.parseBoolean(store.getParam("SEAT_VIEW"));
					boolean courseView = Boolean.parseBoolean(store.getParam("COURSE_VIEW"));
					boolean hideDeleted = Boolean.parseBoolean(store.getParam("ANNOUNCER_HIDE_DELETED"));
					boolean showComboName = Boolean.parseBoolean(store.getParam("ANNOUNCER_SHOW_COMBO_NAME"));
					boolean showComboAbsoluteQuantities = !showComboName || Boolean.parseBoolean(store.getParam("ANNOUNCER_SHOW_COMBO_ABSOLUTE_QUANTITIES"));
					boolean showComboAllItems = Boolean.parseBoolean(store.getParam("ANNOUNCER_SHOW_COMBO_ALL_ITEMS"));
					boolean ignoreSeatChange = Boolean.parseBoolean(store.getParam("ANNOUNCER_IGNORE_SEAT_CHANGE"));
					boolean ignoreCourseChange = Boolean.parseBoolean(store.getParam("ANNOUNCER_IGNORE_COURSE_CHANGE"));
	
				    failedAnnouncers = new Hashtable<Announcer,Integer>();
					 
					if (order != null) {
		                // The stored order is swapped for the order manager's clone of the new
		                // order and the previous one is released. Temporaries made below through
		                // addTemporary attach to this new object.
		                CustomerOrder newOrder = Manager.getOrderManager().cloneOrder(order);
		                this.order.release();
		                this.order = newOrder;
		                // A rename is recorded only while the order manager still holds the order.
		                // It stays visible to announcers during the loop below and is dropped right
		                // after it.
		                if (announcedOrderBackup != null && announcedOrderBackup.getBackupOrder() != null &&
		                		!order.getName().equals(announcedOrderBackup.getBackupOrder().getName()) && 
		                		Manager.getOrderManager().contains(order.getRemoteId())) {
		                	nameChangeOrders.put(order.getRemoteId(), 
		                			new NameChange(announcedOrderBackup.getBackupOrder().getName(), order.getName()));
		                }
					}
	
					Iterator<? extends Announcer> iter = announcerIter.iterator();
					while (iter.hasNext()) {
					    Announcer announcer = iter.next();
	                                            
					    // Announcer.announce decides from the terminal, the order and areaSupport
					    // whether this announcer takes the order; selectedAnnouncer is checked
					    // only after that.
					    if (announcer.announce(terminal, this.order, areaSupport)) {
					        if (selectedAnnouncer == null || selectedAnnouncer.equals(announcer)) {
						        AnnouncerOrder announcerOrder = announcers.get(announcer);
						        TreeSet<Integer> processedCourses = processedCoursesByAnnouncer.get(announcer);
						        if (announcerOrder == null) {
						            // An announcer seen for the first time gets a fresh
						            // AnnouncerOrder, which is stored in announcers only if it
						            // ends up with items.
						            announcerOrder = new AnnouncerOrder(announcer);
						        }
	                            // The course set is created once per announcer and kept in the
	                            // caller's map, so courses gathered across calls accumulate.
	                            if (processedCourses == null) {
	                            	processedCourses = new TreeSet<Integer>();
	                            	processedCoursesByAnnouncer.put(announcer, processedCourses);
	                            }
	                            try {
	                            	if (announcerOrder.announce(worker, announcedOrderBackup, processedCourses, this.order, seatView, courseView, hideDeleted, showComboName, showComboAbsoluteQuantities, showComboAllItems, ignoreSeatChange, ignoreCourseChange)) {
	                                    // An announcer is recorded only when its build left at
	                                    // least one item.
	                                    processedAnnouncers.add(announcer);
	                                }
	                            } catch(AnnouncerException ae) {
	                            	failedAnnouncers.put(announcer, ae.getReason());
	                            } catch(Exception e) {
	                            	failedAnnouncers.put(announcer, -1);
	                            }
					        }
					    }
					}
					
					nameChangeOrders.remove(this.order.getRemoteId());
				}
			} finally {
				if (announcedOrderBackup != null)
					announcedOrderBackup.release();
			}
			
			return failedAnnouncers;
		}

		/**
		 * The items one announcer receives for this order, as a tree. Top-level items have no
		 * parent link, while children added through an item point back to it. getOrder reads the
		 * enclosing ManagedOrder's current order rather than a copy.
		 */
		public class AnnouncerOrder {
		    private Announcer announcer = null;
		    private Vector<AnnouncerItem> announcerItems = new Vector<AnnouncerItem>();
		    private transient Vector<Announcer> dependentAnnouncers;
	
		    public AnnouncerOrder(Announcer announcer) {
		        this.announcer = announcer;
		    }
	
		    public Announcer getAnnouncer() {
		        return announcer;
		    }
		    
		    public CustomerOrder getOrder() {
		    	return ManagedOrder.this.order;
		    }
	
		    /**
		     * Sums getAnnouncedQuantity over the whole tree, so REMOVED items do not count.
		     * Example: an ADDED item of 2 and a REMOVED item of -1 for the same remote id give 2.
		     */
		    public int getAnnouncerQuantity(Selection selection) {
		    	int quantity = 0;
	            Enumeration e = announcerItems.elements();
	            while(e.hasMoreElements()) {
	                quantity += ((AnnouncerItem)e.nextElement()).getAnnouncedQuantity(selection);
	            }
	            return quantity;
		    }
		    
		    /**
		     * Builds this announcer's items for the order and returns true when any remain. It
		     * runs when the announcer already announced the order, the order belongs to the
		     * announcer, or selections were deleted, and it rebuilds items only on first
		     * announcement, a reported update, or deletions. Current selections are processed
		     * first and deleted ones second. Leftovers are then cleaned, items are merged or split
		     * when bump support is off, and the worker, if there is one, is called without force.
		     */
		    public boolean announce(AnnouncerWorker worker, OrderBackupManager announcedOrderBackup, TreeSet<Integer> processedCourses, CustomerOrder order, boolean seatView, boolean courseView, boolean hideDeleted, boolean showComboName, boolean showComboAbsoluteQuantities, boolean showComboAllItems, boolean ignoreSeatChange, boolean ignoreCourseChange) throws Exception {
		        boolean announced = false;
	        	boolean isAnnounced = ManagedOrder.this.isAnnounced(announcer);
	        	// Null when there is no backup; otherwise the backup's list of deleted selections
	        	// for this order.
	        	Vector currentDeleted = announcedOrderBackup == null ? null : announcedOrderBackup.getDeletedSelectionsVector(order);
		        if (isAnnounced || announcer.belongsToAnnouncer(store, order) || (currentDeleted != null && currentDeleted.size() > 0)) {
		            if (!isAnnounced || (announcedOrderBackup != null && 
		            	announcedOrderBackup.isUpdated(order, true, false, false, false, true, false, false, false, false, false, true, true, true, false, false, false, true, true)) ||
		            	(currentDeleted != null && currentDeleted.size() > 0)) {
		            	Vector newCurrentDeleted = new Vector();
		            	if (currentDeleted != null) {
		            		Enumeration e = currentDeleted.elements();
		            		while (e.hasMoreElements()) {
		            			Selection selection = (Selection)e.nextElement();
		            			Selection sel = announcedOrderBackup == null ? null : announcedOrderBackup.getBackupOrderSelection(selection);
		            			if (sel != null) {
		            				// A deleted selection whose parent Selection is also deleted
		            				// is skipped, so each deleted subtree is entered once from its
		            				// top; processSelection reaches combo mains and sides from
		            				// there.
		            				if (!(selection.getParent() instanceof Selection) || !currentDeleted.contains(selection.getParent())) {
		            					// The backup's version is cloned into the current order,
		            					// since the deleted selection has no live counterpart
		            					// there.
		            					newCurrentDeleted.addElement(addTemporary(sel));
		            				}
		            			}
		            		}
		            	}
		            	
		            	// Courses from both passes go into the caller's set; the deleted pass uses
		            	// quantity zero for every selection.
		            	processedCourses.addAll(processSelection(order.getSelections(), seatView, courseView, showComboAbsoluteQuantities, showComboAllItems, ignoreSeatChange, ignoreCourseChange, announcedOrderBackup, false));
		            	processedCourses.addAll(processSelection(newCurrentDeleted, seatView, courseView, showComboAbsoluteQuantities, showComboAllItems, ignoreSeatChange, ignoreCourseChange, announcedOrderBackup, true));

	                    // Runs before merging or splitting, so stale and zero-quantity items are
	                    // not merged into live ones.
	                    cleanupAnnouncerItems(announcerItems);
		                
		            	// Aggregation takes precedence over separation when an announcer asks for
		            	// both.
		            	if (!bumpSupport && announcer.needsAggregateItems(store)) {
		            		aggregateItems();
		            	} else if (!bumpSupport && announcer.needsSeparateItems(store)) {
		            		separateItems(showComboAbsoluteQuantities);
		            	}
		
		                if (worker != null) {
		                	worker.announce(ManagedOrder.this, this, seatView, courseView, hideDeleted, showComboName, showComboAbsoluteQuantities, showComboAllItems, false);
		                }
		                
		                // An announcer whose items were all cleaned away is neither stored nor
		                // reported as announced.
		                if (announcerItems.size() > 0) {
		                	announcers.put(announcer, this);
		                	announced = true;
		                }
		            }
		        }
		
		        return announced;
		    }
	
		    /**
		     * Clones a backup selection into the current order and keeps it in temporary, so it is
		     * released with the ManagedOrder. The argument must be a MainSelection or a
		     * SideSelection. The clone's quantity is set to the argument's absolute quantity.
		     */
		    protected Selection addTemporary(Selection sel) {
		    	Selection newSelection = null;
		    	if (sel instanceof com.selnoto.MainSelection) {
		    		newSelection = Manager.getOrderManager().cloneSelection(ManagedOrder.this.order, (com.selnoto.MainSelection)sel, true);
		    	} else if (sel instanceof SideSelection) {
		    		newSelection = new SideSelection(ManagedOrder.this.order);
		    		newSelection.copySelectionProperties(sel);
		    	}
		    	newSelection.setQuantity(sel.getAbsoluteQuantity());
		    	ManagedOrder.this.temporary.addElement(newSelection);
		    	
		    	return newSelection;
		    }
		    
		    /**
		     * Prunes the tree in place. An item whose selection is on a different order object
		     * than the current one, which holds for items from an earlier pass that were not
		     * rebound to a current selection, is dropped unless it is REMOVED; an item on the
		     * current order is dropped at quantity zero. Children are pruned recursively, and a
		     * combo item that survives with no children left is dropped too.
		     */
		    public void cleanupAnnouncerItems(Vector<AnnouncerItem> announcerItems) {
				Iterator iter = announcerItems.iterator();
				while(iter.hasNext()) {
					AnnouncerItem announcerItem = (AnnouncerItem)iter.next();
					boolean removed = false;
					if (announcerItem.getSelection().getOrder() != ManagedOrder.this.order) {
						if (announcerItem.getStatus() != AnnouncerItem.REMOVED) {
							iter.remove();
							removed = true;
						}
					} else 	if (announcerItem.getQuantity() == 0) {
						iter.remove();
						removed = true;
					}
					cleanupAnnouncerItems(announcerItem.getAnnouncerItems());
					if (!removed && announcerItem.getAnnouncerItems().isEmpty() && announcerItem.getSelection() instanceof ComboSelection) {
						iter.remove();
					}
				}
		    }
		    
		    public Vector<AnnouncerItem> getAnnouncerItems() {
		        return announcerItems;
		    }
		    
		    /**
		     * Depth-first search by Selection equality, stopping at the first match.
		     */
		    public boolean contains(Selection selection) {
		    	boolean found = false;
		    	
		    	Enumeration e = announcerItems.elements();
		    	while(e.hasMoreElements() && !found) {
		    		found = ((AnnouncerItem)e.nextElement()).contains(selection);
		    	}
		    	
		    	return found;
		    }
	
		    /**
		     * Same search, by remote id.
		     */
		    public boolean contains(String remoteId) {
		    	boolean found = false;
		    	
		    	Enumeration e = announcerItems.elements();
		    	while(e.hasMoreElements() && !found) {
		    		found = ((AnnouncerItem)e.nextElement()).contains(remoteId);
		    	}
		    	
		    	return found;
		    }
		    
		    public void add(AnnouncerItem announcerItem) {
		        announcerItems.addElement(announcerItem);
		    }
	
		    /**
		     * Appends a top-level item. Unlike AnnouncerItem.add it sets no parent, so top-level
		     * items keep a null parent.
		     */
		    public AnnouncerItem add(Selection selection, int quantity, int status, boolean updated, boolean quantityChangeOnly) {
		    	AnnouncerItem item = new AnnouncerItem(selection, quantity, status, updated, quantityChangeOnly);
		        announcerItems.addElement(item);
		        return item;
		    }
	
		    /**
		     * A null announcerItem adds the new item at top level; otherwise the new item becomes
		     * a child of it with its parent set.
		     */
		    public AnnouncerItem add(AnnouncerItem announcerItem, Selection selection, int quantity, int status, boolean updated, boolean quantityChangeOnly) {
		    	AnnouncerItem item;
		    	if (announcerItem == null) {
		    		item = add(selection, quantity, status, updated, quantityChangeOnly);
		    	} else {
		    		item = announcerItem.add(selection, quantity, status, updated, quantityChangeOnly);
		    	}
		    	
		        return item;
		    }
	
		    /**
		     * index must lie between zero and the list size, as Vector.insertElementAt requires.
		     */
		    public AnnouncerItem insert(Selection selection, int quantity, int status, boolean updated, boolean quantityChangeOnly, int index) {
		    	AnnouncerItem item = new AnnouncerItem(selection, quantity, status, updated, quantityChangeOnly);
		        announcerItems.insertElementAt(item, index);
		        return item;
		    }
	
		    public AnnouncerItem insert(AnnouncerItem announcerItem, Selection selection, int quantity, int status, boolean updated, boolean quantityChangeOnly, int index) {
		    	AnnouncerItem item;
		    	if (announcerItem == null) {
		    		item = insert(selection, quantity, status, updated, quantityChangeOnly, index);
		    	} else {
		    		item = announcerItem.insert(selection, quantity, status, updated, quantityChangeOnly, index);
		    	}
		    	
		        return item;
		    }
	
		    /**
		     * Removes from the top level only, by equality.
		     */
		    public boolean remove(AnnouncerItem announcerItem) {
		        return announcerItems.remove(announcerItem);
		    }
	
			public Vector getDependentAnnouncers() {
				return dependentAnnouncers;
			}
	    	
		    /**
		     * Processes each selection with no parent item and returns the union of their
		     * processed courses.
		     */
		    protected TreeSet<Integer> processSelection(Iterable<? extends Selection> selections, boolean seatView, boolean courseView, boolean showComboAbsoluteQuantities, boolean showComboAllItems, boolean ignoreSeatChange, boolean ignoreCourseChange, OrderBackupManager announcedOrderBackup, boolean deleted) throws Exception {
		    	TreeSet<Integer> processedCourses = new TreeSet<Integer>();
		    	
		    	for (Selection s : selections) {
			        processedCourses.addAll(processSelection(s, seatView, courseView, showComboAbsoluteQuantities, showComboAllItems, ignoreSeatChange, ignoreCourseChange, announcedOrderBackup, deleted));
		    	}
		    	
		        return processedCourses;		    	
		    }
	
		    protected TreeSet<Integer> processSelection(Selection selection, boolean seatView, boolean courseView, boolean showComboAbsoluteQuantities, boolean showComboAllItems, boolean ignoreSeatChange, boolean ignoreCourseChange, OrderBackupManager announcedOrderBackup, boolean deleted) throws Exception {
		    	return processSelection(null, selection, seatView, courseView, showComboAbsoluteQuantities, showComboAllItems, ignoreSeatChange, ignoreCourseChange, announcedOrderBackup, deleted);
		    }
	
		    /**
		     * Adds items for one selection and for its combo mains or sides, returning the courses
		     * that course view should announce. Only selections the announcer handles, or, with
		     * showComboAllItems, any child of a combo, are considered. updated and
		     * quantityChangeOnly compare the selection with its backup version; a selection with
		     * no backup counts as quantity-only. Deleted selections enter with quantity zero and
		     * produce a REMOVED item.
		     */
		    protected TreeSet<Integer> processSelection(AnnouncerItem item, Selection selection, boolean seatView, boolean courseView, boolean showComboAbsoluteQuantities, boolean showComboAllItems, boolean ignoreSeatChange, boolean ignoreCourseChange, OrderBackupManager announcedOrderBackup, boolean deleted) throws Exception {
            	TreeSet<Integer> processedCourses = new TreeSet<Integer>();
            	
                if (announcer.belongsToAnnouncer(store, selection) || 
                		(showComboAllItems && selection.getParent() instanceof ComboSelection)) {
                	Selection origSelection = announcedOrderBackup == null ? null : announcedOrderBackup.getBackupOrderSelection(selection);
                	boolean updated = announcedOrderBackup == null ? false : announcedOrderBackup.isUpdated(selection, false, false, false, true, false, false, !ignoreSeatChange, !ignoreCourseChange, false);
                	// Quantity-only means something changed, even if only the absolute quantity,
                	// while the selection stays equivalent to its backup under the given checks.
                	boolean quantityChangeOnly = origSelection == null ? true :
                		(updated || selection.getAbsoluteQuantity() != origSelection.getAbsoluteQuantity()) &&
                		selection.isEquivalent(origSelection, false, false, false, false, false, false, !ignoreSeatChange, !ignoreCourseChange, false);
	                int absoluteQuantity = deleted ? 0 : selection.getAbsoluteQuantity();

		            // The quantity-only verdict is rechecked for mains: a clone with the backup's
		            // quantity put back must still be equivalent under a stricter check, otherwise
		            // other changes are present. The clone is released at once.
		            if (quantityChangeOnly && origSelection != null &&
			                selection instanceof com.selnoto.MainSelection) {
		            	com.selnoto.MainSelection clone = Manager.getOrderManager().cloneSelection(ManagedOrder.this.order, (com.selnoto.MainSelection)selection, true);
		            	clone.setQuantity(origSelection.getQuantity());
		            	if (!clone.isEquivalent(origSelection, false, false, false, true, false, false, !ignoreSeatChange, !ignoreCourseChange, false)) {
		            		quantityChangeOnly = false;
		            	}
		            	clone.release();
		            }

		            
                    // The combo itself, a selection the announcer takes directly, or a combo child
                    // when all combo items are shown gets its own item. Otherwise a main's sides
                    // are visited with the same parent item, so sides can be announced without
                    // their main.
                    if (selection instanceof ComboSelection || 
                    		announcer.belongsToAnnouncer(store, selection, false) || 
                    		(showComboAllItems && selection.getParent() instanceof ComboSelection)) {
                            AnnouncerItem newItem = null;

                            // Bumped means the selection existed before and nothing for it is
                            // currently announced to this announcer; the backup's absolute
                            // quantity is then re-sent as BUMPED.
                            boolean bumped = !deleted && origSelection != null && getAnnouncerQuantity(origSelection) == 0;
                            int bumpedQuantity = bumped ? origSelection.getAbsoluteQuantity() : 0;
                            boolean added = false;
                            // With bump support, existing items are adjusted first. A true result
                            // means the selection was added as a new child of an updated combo, so
                            // no separate item is made below.
                            if (bumpSupport && !deleted) {
                            	added = processExistingAnnouncerItems(selection, item, announcerItems, absoluteQuantity, updated, quantityChangeOnly, ignoreSeatChange, ignoreCourseChange, bumped, announcedOrderBackup);
                            }
                            
                            if (!added) {
    	                        if (bumpSupport && bumped) {
    	                        	newItem = add(item, selection, bumpedQuantity, AnnouncerItem.BUMPED, updated, quantityChangeOnly);
    	                        } else if (deleted) {
    	                        	add(null, selection, -selection.getAbsoluteQuantity(), AnnouncerItem.REMOVED, updated, quantityChangeOnly);
    	                        } else if (origSelection == null && (!selection.isHold() || announcer.isIgnoreHold())) {
                                    if ((!selection.isSplitItem(store) || announcer.getAnnouncerStatus(selection, 0) == null)) {
                                        if (courseView && announcer.isIgnoreHold()) {
		                     	            processedCourses.add(selection.getCourse());  
                                        }

    	                        		// This parses as (bumpSupport and not yet announced) ?
    	                        		// REGULAR : ADDED. Without bump support a new selection is
    	                        		// always ADDED; with it, only additions after the first
    	                        		// announcement are ADDED.
    	                        		newItem = add(item, selection, absoluteQuantity,  
    	                        				bumpSupport && !isAnnounced(announcer) ? AnnouncerItem.REGULAR : AnnouncerItem.ADDED, updated, quantityChangeOnly);
                                    }
    	                        } else {
    	                        	// Reached when the selection existed before, or is new but
    	                        	// still held. Announcers that are not changes-only, and
    	                        	// selections that were not held before, are always processed.
    	                        	// A selection fired from hold is processed according to
    	                        	// ANNOUNCER_DISABLE_TIMED_HOLD, its announce status on this
    	                        	// announcer, and whether its quantity grew or it was updated.
    	                        	boolean process = false;
    	                        	if (!announcer.isChangesOnly()) {
    	                        		process = true;
    	                        	} else if (origSelection != null && origSelection.getHold() == null) {
    	                        		process = true;
    	                        	} else if (origSelection != null && origSelection.getHold() != null && (!selection.isHold() || announcer.isIgnoreHold())) {
    	                        		if (Boolean.parseBoolean(store.getParam("ANNOUNCER_DISABLE_TIMED_HOLD"))) {
    	                        			process = true;
    	                        		} else if (announcer.getAnnouncerStatus(selection, 0) == null) {
                        					if (selection.getOrder().isMaster()) {
                        						process = true;
                        						quantityChangeOnly = true;
                        					}
                        				} else if (!updated && selection.getAnnouncerQuantity(announcer) < absoluteQuantity) {
                        					process = true;
                        					quantityChangeOnly = true;
                        				} else if (updated) {
                                			process = true;
                        				}
                        				
                                        // With course view and holds ignored, a selection no
                                        // longer held marks its course in three cases: it has no
                                        // hold time and at most one status, it has a hold time and
                                        // no status, or its last status was created before the
                                        // hold time with milliseconds stripped.
                                        if (courseView && announcer.isIgnoreHold() && !selection.isHold()) {
                                        	TreeSet<AnnouncerStatus> announced = announcer.getAllAnnouncerStatus(selection);
                                        	if (selection.getHold() == null && announced.size() <= 1 ||
                                        			selection.getHold() != null && announced.isEmpty() ||
                                        			selection.getHold() != null && !announced.isEmpty() && 
                                        			announced.last().getLocalCreated() < DateUtils.stripMillis(selection.getHold().getTime())) {
                                        		processedCourses.add(selection.getCourse());  
                                        	}
                                        }
    	                        	}
    	                        	
    	                        	if (process) {
    	                        		// With bump support, the difference between the new
    	                        		// quantity and what is announced for the backup selection
    	                        		// is added or removed. Example: 3 announced and 1 ordered
    	                        		// gives -2, recorded as REMOVED on a temporary clone at
    	                        		// top level; 1 announced and 3 ordered gives an ADDED item
    	                        		// of 2.
    	                        		if (bumpSupport) {
        	                                if (getAnnouncerQuantity(selection) != absoluteQuantity) {
        	                                	int quantity = absoluteQuantity - (origSelection == null ? 0 : getAnnouncerQuantity(origSelection));
        	                                    if (quantity < 0) {
        	                                    	add(null, addTemporary(selection), quantity, AnnouncerItem.REMOVED, updated, quantityChangeOnly);
        	                                    } else {
        	                                    	newItem = add(item, selection, quantity, AnnouncerItem.ADDED, updated, quantityChangeOnly);
        	                                    }
        	                                }
    	                        		} else if (announcer.isChangesOnly()) {
    	                        			// Changes-only without bump support: firing from hold
    	                        			// sends the whole quantity, otherwise only the
    	                        			// difference from the backup is sent.
    	                        			boolean changeFromHoldToFireOnly = selection.getHold() == null && origSelection.getHold() != null;
    	                            		int quantity = changeFromHoldToFireOnly ? absoluteQuantity : absoluteQuantity - origSelection.getAbsoluteQuantity();
    	                            		
    	                            		// For a change beyond quantity, something is sent only
    	                            		// when the selection was updated. New-items-only
    	                            		// announcers get only a positive difference. Other
    	                            		// announcers get the whole backup quantity removed and
    	                            		// the full new quantity added, or, on a decrease, just
    	                            		// the negative difference removed. Example: backup 2,
    	                            		// now 3 gives REMOVED -2 and ADDED 3.
    	                            		if (!quantityChangeOnly && !changeFromHoldToFireOnly) {
    	                            			if (updated) {
        	                            			if (announcer.isNewItemsOnly()) {
	                                                    if (quantity > 0) {
	                                                    	newItem = add(item, selection, quantity, AnnouncerItem.ADDED, updated, quantityChangeOnly);
	                                                    }
	                                                } else {
	                                                    if (quantity >= 0) {
	                                                    	add(null, addTemporary(origSelection), -origSelection.getAbsoluteQuantity(), AnnouncerItem.REMOVED, updated, quantityChangeOnly);
	                                                    	newItem = add(item, selection, absoluteQuantity, AnnouncerItem.ADDED, updated, quantityChangeOnly);
	                                                    } else {
	                                                    	add(null, addTemporary(origSelection), quantity, AnnouncerItem.REMOVED, updated, quantityChangeOnly);
	                                                    }
	                                                }
        	                                    }
    	                            		} else {
    	                            			// A zero here resends the full quantity as ADDED,
    	                            			// and a positive value is ADDED. A negative value is
    	                            			// REMOVED unless the announcer takes new items only.
    	                            			// Example: backup 5, now 2 gives REMOVED -3.
    	                            			if (quantity == 0) {
    	                                    		newItem = add(item, selection, absoluteQuantity, AnnouncerItem.ADDED, updated, quantityChangeOnly);
    	                            			} else if (quantity > 0) {
	                                                newItem = add(item, selection, quantity, AnnouncerItem.ADDED, updated, quantityChangeOnly);
	                                            } else if (!announcer.isNewItemsOnly()) {
	                                                add(null, addTemporary(origSelection), quantity, AnnouncerItem.REMOVED, updated, quantityChangeOnly);
	                                            }
    	                            		}
    	                            	} else {
    	                                    // With neither bump support nor changes-only, a
    	                                    // decrease is recorded as a REMOVED entry on a
    	                                    // temporary clone, and the full current quantity is
    	                                    // always sent. Example: backup 3, now 2 gives REMOVED
    	                                    // -1 plus an item of 2.
    	                                    int quantityChange = absoluteQuantity - (origSelection == null ? 0 : origSelection.getAbsoluteQuantity());
        	                                if (quantityChange < 0) {
        	                                	add(null, addTemporary(selection), quantityChange, AnnouncerItem.REMOVED, updated, quantityChangeOnly);
        	                                }
        	                                
        	                                int status;
        	                                
        	                                // A combo is CHANGED only when its quantity changed;
        	                                // other selections are CHANGED whenever the backup
        	                                // reports an update.
        	                                if (selection instanceof ComboSelection) {
        	                                    status = quantityChange == 0 ? AnnouncerItem.REGULAR : AnnouncerItem.CHANGED;
        	                                } else {
        	                                	status = updated ? AnnouncerItem.CHANGED : AnnouncerItem.REGULAR;
        	                                }
        	                                
        	                                newItem = add(item, selection, absoluteQuantity, status, updated, quantityChangeOnly);
    	                            	}
    	                        	}
    	                        }
                            }
                        // Combo mains are processed as children of the new combo item, or of the
                        // given item when none was made, and their courses are merged in.
                        if (selection instanceof ComboSelection) {
                            for (com.selnoto.MainSelection main : ((ComboSelection)selection).getSelections()) {
                                processedCourses.addAll(processSelection(newItem == null ? item : newItem, main, seatView, courseView, showComboAbsoluteQuantities, showComboAllItems, ignoreSeatChange, ignoreCourseChange, announcedOrderBackup, deleted));
                            }
                        }
                    } else {
                        if (selection instanceof com.selnoto.MainSelection) {
                            for (com.selnoto.MainSelection.Side side : ((com.selnoto.MainSelection)selection).getSides()) {
                                SideSelection sel = (SideSelection)side.getSelection();
                                processedCourses.addAll(processSelection(item, sel, seatView, courseView, showComboAbsoluteQuantities, showComboAllItems, ignoreSeatChange, ignoreCourseChange, announcedOrderBackup, deleted));
                            }
                        }
                    }
                }
                
                return processedCourses;
		    }
		    
            /**
             * Adjusts items already sent for this selection, walking each list from the end and
             * recursing into children. size is taken up front, so items appended during the walk
             * are not visited. Returns true only when the selection was added as a new child of an
             * updated combo.
             */
            public boolean processExistingAnnouncerItems(Selection selection, AnnouncerItem item, Vector<AnnouncerItem> announcerItems, int absoluteQuantity, boolean updated, boolean quantityChangeOnly, boolean ignoreSeatChange, boolean ignoreCourseChange, boolean bumped, OrderBackupManager announcedOrderBackup) {
            	boolean added = false;
                int size = announcerItems.size();
                int announcedQuantity = getAnnouncerQuantity(selection);
                // The units announced beyond what is now ordered, taken off the latest items
                // first. Example: items of 2 then 3 with 1 ordered gives 4 to remove; the 3 drops
                // to 0 leaving 1 to remove, then the 2 becomes 1 and is marked CHANGED.
                int remove = announcedQuantity > absoluteQuantity ? announcedQuantity - absoluteQuantity : 0;
                while (size > 0) {
                    AnnouncerItem announcerItem = announcerItems.elementAt(size - 1);
                    // An item with a parent is taken to sit under a combo, so its parent's
                    // selection is cast to ComboSelection.
                    ComboSelection comboParent = announcerItem.getParent() == null ? null : (ComboSelection)announcerItem.getParent().getSelection();
                    boolean comboParentUpdated = announcedOrderBackup == null || comboParent == null ? false :
                    	announcedOrderBackup.isUpdated(comboParent, false, false, false, true, false, false, !ignoreSeatChange, !ignoreCourseChange, true);
                    // Checked on every step, so once an add below makes the selection count as
                    // announced, later siblings take this branch instead of adding it again.
                    if (getAnnouncerQuantity(selection) != 0) {
	                    if (announcerItem.getSelection().getRemoteId().equals(selection.getRemoteId())) {
	                        if (announcerItem.getStatus() != AnnouncerItem.REMOVED) {
	                            if (!bumped) {
		                            if (comboParent != null) {
		                                if (updated)
		                                {
		                                    announcerItem.setStatus(AnnouncerItem.CHANGED);
		                                    // A combo child scales with the new selection
		                                    // quantity, using the item's old selection before it
		                                    // is rebound below. Example: a child of 4 for a
		                                    // selection of 2, now 3, becomes 3 * 4 / 2 = 6, with
		                                    // integer division.
		                                    announcerItem.setQuantity(selection.getQuantity() * announcerItem.getQuantity() / announcerItem.getSelection().getQuantity());
		                                }
		                            } else {
		                                if (updated && !quantityChangeOnly) {
		                                    announcerItem.setStatus(AnnouncerItem.CHANGED);
		                                }
		                                if (remove > 0) {
		                                    if (remove > announcerItem.getQuantity()) {
		                                        remove -= announcerItem.getQuantity();
		                                        announcerItem.setQuantity(0);
		                                    } else {
		                                        int newQuantity = announcerItem.getQuantity() - remove;
		                                        if (announcerItem.getSelection() instanceof ComboSelection) { //----- Record additional removed amounts
		                                            Enumeration e2 = announcerItem.getAnnouncerItems().elements();
		                                            while(e2.hasMoreElements()) {
		                                                AnnouncerItem i = (AnnouncerItem)e2.nextElement();
		                                                Selection sel = ((ComboSelection)selection).getSelection(i.getSelection().getRemoteId());
		                                                // Both amounts divide by the combo's quantity before
		                                                // the setQuantity below changes it, so the parent must be
		                                                // updated after this loop. Example: remove 1, child
		                                                // 4, parent 2 gives -1*4/2 = -2 recorded as removed,
		                                                // and the child becomes 1*4/2 = 2.
		                                                add(null, addTemporary(sel), -remove * i.getQuantity() / announcerItem.getQuantity(), AnnouncerItem.REMOVED, updated, quantityChangeOnly);
		                                                i.setQuantity(newQuantity * i.getQuantity() / announcerItem.getQuantity());
		                                            }
		                                        }
		                                        announcerItem.setQuantity(newQuantity);
		                                        announcerItem.setStatus(AnnouncerItem.CHANGED);
		                                        remove = 0;
		                                    }
		                                }
		                            }
	                            }
	                            // Rebinding to the current selection keeps the item from being
	                            // dropped as stale by cleanupAnnouncerItems.
	                            announcerItem.setSelection(selection);
	                        }
	                    }
                    } else if (comboParent != null &&
                    		comboParentUpdated &&
                    		absoluteQuantity != 0 && 
                    		announcerItem.getParent().getSelection().getRemoteId().equals(comboParent.getRemoteId()) &&
                    		announcerItem.getParent().getStatus() != AnnouncerItem.REMOVED &&
                    		announcerItem.getStatus() != AnnouncerItem.REMOVED &&
                    		!announcerItem.getParent().contains(selection)) {
                    	// The new child's quantity follows the parent item's share of the combo.
                    	// Example: parent item 2, combo quantity 2 and selection absolute quantity
                    	// 3 give 2 * 3 / 2 = 3.
                    	announcerItem.getParent().add(selection, announcerItem.getParent().getQuantity() * selection.getAbsoluteQuantity() / comboParent.getQuantity(), AnnouncerItem.ADDED, updated, quantityChangeOnly);
                    	added = true;
                    }
                    
                    // Children are always searched too, and an earlier true result is kept.
                    added = processExistingAnnouncerItems(selection, item, announcerItem.getAnnouncerItems(), absoluteQuantity, updated, quantityChangeOnly, ignoreSeatChange, ignoreCourseChange, bumped, announcedOrderBackup) || added;
	                size--;
                }

                return added;
            }
	        
			/**
			 * One entry in an announcer's list: a selection, a quantity (REMOVED entries are added
			 * with negative values), a status, and child entries for combo parts.
			 * equivalentRemoteIds collects the remote ids of entries merged into this one.
			 */
			public class AnnouncerItem {
			    
			    public static final int REGULAR = 0;
			    public static final int ADDED = 1;
			    public static final int CHANGED = 2;
			    public static final int REMOVED = 3;
			    public static final int BUMPED = 4;
			    
			    protected Selection selection = null;
			    protected int quantity = 0;
			    protected int status = AnnouncerItem.REGULAR;
			    protected Vector<AnnouncerItem> announcerItems = new Vector<AnnouncerItem>(0);
			    protected AnnouncerItem parent = null;
			    protected boolean updated = false;
			    protected boolean quantityChangeOnly = false;
			    protected TreeSet<String> equivalentRemoteIds = new TreeSet<String>();
			    
			    public AnnouncerItem() {
			    }
			    
			    public AnnouncerItem(Selection selection, int quantity, int status, boolean updated, boolean quantityChangeOnly) {
			        this.selection = selection;
			        this.quantity = quantity;
			        this.status = status;
			        this.updated = updated;
			        this.quantityChangeOnly = quantityChangeOnly;
			    }
			    
			    public Selection getSelection() {
			        return selection;
			    }
			    
			    public void setSelection(Selection selection) {
			    	this.selection = selection;
			    }
	
			    public int getQuantity() {
			        return quantity;
			    }
			    
			    public void setQuantity(int quantity) {
			        this.quantity = quantity;
			    }
			    
			    public int getStatus() {
			        return status;
			    }
			    
			    public void setStatus(int status) {
			        this.status = status;
			    }
			    
			    public AnnouncerItem getParent() {
			    	return parent;
			    }
			    
			    public void setParent(AnnouncerItem announcerItem) {
			    	this.parent = announcerItem;
			    }
			    
			    public boolean isUpdated() {
			    	return updated;
			    }
			    
			    public void setUpdated(boolean updated) {
			    	this.updated = updated;
			    }

			    public boolean isQuantityChangeOnly() {
			    	return quantityChangeOnly;
			    }
			    
			    public void setQuantityChangeOnly(boolean quantityChangeOnly) {
			    	this.quantityChangeOnly = quantityChangeOnly;
			    }
			    
			    /**
			     * Merges another entry into this one: quantities add up, children are merged
			     * pairwise by position, and the other entry's remote id is recorded. The other
			     * entry therefore needs at least as many children, in the same order. Status moves
			     * from REGULAR to the other's status, or from CHANGED to ADDED. Example: REGULAR
			     * merged with ADDED gives ADDED; ADDED merged with CHANGED stays ADDED.
			     */
			    public void addEquivalentAnnouncerItem(AnnouncerItem announcerItem) {
			    	setQuantity(getQuantity() + announcerItem.getQuantity());
			    	
			    	for (int i = 0; i < announcerItems.size(); i++) {
			    		announcerItems.elementAt(i).addEquivalentAnnouncerItem(announcerItem.announcerItems.elementAt(i));
			    	}
			    	
			    	equivalentRemoteIds.add(announcerItem.getSelection().getRemoteId());
			    	
			    	if (getStatus() != announcerItem.getStatus() && (getStatus() == AnnouncerItem.REGULAR ||
			    			(getStatus() == AnnouncerItem.CHANGED && announcerItem.getStatus() == AnnouncerItem.ADDED))) {
			    		setStatus(announcerItem.getStatus());
			    	}
			    }
			    
			    public TreeSet<String> getEquivalentRemoteIds() {
			    	return equivalentRemoteIds;
			    }
			    
			    /**
			     * Depth-first search by Selection equality.
			     */
			    public boolean contains(Selection selection) {
			    	boolean found = this.selection.equals(selection);
			    	
			    	if (!found) {
				    	Enumeration e = announcerItems.elements();
				    	while(e.hasMoreElements() && !found) {
				    		found = ((AnnouncerItem)e.nextElement()).contains(selection);
				    	}
			    	}
			    	
			    	return found;
			    }
	
			    public boolean contains(String remoteId) {
			    	boolean found = selection.getRemoteId().equals(remoteId);
			    	
			    	if (!found) {
				    	Enumeration e = announcerItems.elements();
				    	while(e.hasMoreElements() && !found) {
				    		found = ((AnnouncerItem)e.nextElement()).contains(remoteId);
				    	}
			    	}
			    	
			    	return found;
			    }
			    
			    /**
			     * Sets the parent link, which processExistingAnnouncerItems uses to find combo
			     * parents.
			     */
			    public void add(AnnouncerItem announcerItem) {
			        announcerItems.addElement(announcerItem);
			        announcerItem.setParent(this);
			    }
			    
			    public AnnouncerItem add(Selection selection, int quantity, int status, boolean updated, boolean quantityChangeOnly) {
			    	AnnouncerItem item = new AnnouncerItem(selection, quantity, status, updated, quantityChangeOnly);
			        announcerItems.addElement(item);
			        item.setParent(this);
			        return item;
			    }
			    
			    public AnnouncerItem insert(Selection selection, int quantity, int status, boolean updated, boolean quantityChangeOnly, int index) {
			    	AnnouncerItem item = new AnnouncerItem(selection, quantity, status, updated, quantityChangeOnly);
			        announcerItems.insertElementAt(item, index);
			        item.setParent(this);
			        return item;
			    }
	
			    public boolean remove(AnnouncerItem announcerItem) {
			        return announcerItems.remove(announcerItem);
			    }
	
			    public Vector<AnnouncerItem> getAnnouncerItems() {
			        return announcerItems;
			    }
	
			    /**
			     * Counts this entry's quantity when it is not REMOVED and has the same remote id,
			     * plus the same count from every descendant, so a REMOVED entry's children still
			     * count.
			     */
			    public int getAnnouncedQuantity(Selection selection)
			    {
			        int q = 0;
			        if (status != AnnouncerItem.REMOVED && this.selection.getRemoteId().equals(selection.getRemoteId())) {
			            q += quantity;
			        }
	
		            Enumeration e = announcerItems.elements();
		            while(e.hasMoreElements()) {
		                q += ((AnnouncerItem)e.nextElement()).getAnnouncedQuantity(selection);
		            }
	
		            return q;
			    }
			}
			
			/**
			 * Merges equivalent entries into the first one. For each position, later entries are
			 * scanned from the end, so removals do not shift those still to be visited. Entries
			 * merge when their statuses match or, for announcers that are not changes-only, when
			 * the first entry is neither REMOVED nor BUMPED; an entry whose selection uses a scale
			 * never absorbs others. Example: three equivalent REGULAR entries of 1 become one
			 * entry of 3.
			 */
			public void aggregateItems() {
		        for (int i = 0; i < announcerItems.size(); i++) {
		            if (i + 1 < announcerItems.size()) {
		            	for (int j = announcerItems.size() - 1; j > i; j--) {
			                AnnouncerItem announcerItem = announcerItems.elementAt(i);
			                AnnouncerItem a = announcerItems.elementAt(j);
			                if ((announcerItem.getStatus() == a.getStatus() || 
			                			(!announcer.isChangesOnly() && (announcerItem.getStatus() != AnnouncerItem.REMOVED && announcerItem.getStatus() != AnnouncerItem.BUMPED))) && 
			                		!announcerItem.getSelection().usesScale(store) && 
			                		announcerItem.getSelection().isEquivalent(a.getSelection(), false, false, false, false, false, false, true, true, false)) {
			                	announcerItem.addEquivalentAnnouncerItem(a);
			                    announcerItems.remove(a);
			                }
		            	}
		            }
		        }
		    }
			
			/**
			 * Splits each entry whose quantity is neither 1 nor -1 into single units. Copies are
			 * inserted right after the entry and i moves past them, so they are not split again.
			 * Example: an entry of -3 gets two copies of -1 and is then set to -1 itself.
			 */
			public void separateItems(boolean showComboAbsoluteQuantities) {
		        for (int i = 0; i < announcerItems.size(); i++) {
		        	AnnouncerItem announcerItem = announcerItems.elementAt(i);
		        	if (announcerItem.getQuantity() != 1 && announcerItem.getQuantity() != -1) {
		        		boolean removed = announcerItem.getQuantity() < 0;
			            for (int j = 0; j < (removed ? -announcerItem.getQuantity() : announcerItem.getQuantity()) - 1; j++) {
			            	AnnouncerItem item = insert(announcerItem.getSelection(), removed ? -1 : 1, announcerItem.getStatus(), announcerItem.isUpdated(), announcerItem.isQuantityChangeOnly(), ++i);
			                Enumeration e = announcerItem.getAnnouncerItems().elements();
				            while (e.hasMoreElements()) {
				            	AnnouncerItem ai = (AnnouncerItem)e.nextElement();
				            	// Copies take their child quantities before the loop below divides the
				            	// originals, so both use the undivided values. Integer division
				            	// applies. Example: parent 3, child 6 gives each copy a child of
				            	// 2.
				            	item.add(ai.getSelection(), ai.getQuantity() / announcerItem.getQuantity(), ai.getStatus(), ai.isUpdated(), ai.isQuantityChangeOnly());
				            }
			            }
			            
		                Enumeration e = announcerItem.getAnnouncerItems().elements();
			            while (e.hasMoreElements()) {
			            	AnnouncerItem ai = (AnnouncerItem)e.nextElement();
			            	ai.setQuantity(ai.getQuantity() / announcerItem.getQuantity());
			            }
			            
			            announcerItem.setQuantity(removed ? -1 : 1);
		        	}
		        }
		    }
		}
	}
	
	/**
	 * Text to send to a set of announcers, optionally in bold. The constructor keeps the given
	 * vector itself as the announcer list, and contains tests membership with equals.
	 */
	public class KitchenInstruction {

		protected String instruction = null;
		protected Vector<Announcer> announcers = new Vector<Announcer>();
		protected boolean bold = false;
		
		public KitchenInstruction(String instruction, Vector<Announcer> announcers, boolean bold) {
			this.instruction = instruction;
			this.announcers = announcers;
			this.bold = bold;
		}
		
		public boolean contains(Announcer announcer) {
			return announcers.contains(announcer);
		}
		
		public String getInstruction() {
			return instruction;
		}
		
		public boolean isBold() {
			return bold;
		}
	}

	/**
	 * A failure with a numeric reason, carried as the message in decimal and parsed back by
	 * getReason. Callers record that reason for each announcer and use -1 for any other exception.
	 */
	protected class AnnouncerException extends Exception {
		public AnnouncerException(int reason) {
			super(Integer.toString(reason));
		}
		
		public int getReason() {
			return Integer.parseInt(getMessage());
		}
	}
}
