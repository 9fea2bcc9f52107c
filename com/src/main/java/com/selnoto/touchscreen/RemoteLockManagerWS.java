/*
 * Shares locks with other terminals by handing lock events to the superclass event channel, and
 * mirrors the locks it knows of in local vectors and a flag. Each lock method stamps an event with
 * this terminal's id, its network name and the time, and passes it to super.start. It then records
 * the lock, unless an optional login check finds someone logged in, in which case it unlocks
 * again. Each unlock method calls shutdown and runs an unlock event through fireEvent, which
 * updates local state for every event it is given before passing it on. The lock queries count a
 * lock only while wasReceived reports a matching lock event within threshold, and drop stale
 * entries.
 */
package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.selnoto.event.EventClientEndPointProvider;
import com.selnoto.event.EventMessage;
import com.selnoto.net.RemoteLockManagerWSEvent;
import com.selnoto.util.Status;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

@SuppressWarnings("all")
public class RemoteLockManagerWS extends com.selnoto.net.RemoteLockManagerWS implements RemoteLockManager {
   /**
    * Lock event class names, registered in the constructor for monitoring and used as keys for
    * wasReceived; unlock events are not registered.
    */
   private static  String lockUserEventClassName = LockUserEvent.class.getName();
   private static  String lockSystemEventClassName = LockSystemEvent.class.getName();
   private static  String lockCashDrawerEventClassName = LockCashDrawerEvent.class.getName();

   /**
    * Field initializers run before the constructor body, so this uses the superclass's sleep
    * interval at construction, not the 2000 ms set below. The threshold is three times whatever
    * interval that was.
    */
   protected long threshold = getSleepInterval() * 3L;
   /**
    * Users this terminal treats as locked. lockUser or fireEvent add them; unlock events or stale
    * queries drop them.
    */
   protected Vector<User> lockedUsers = new Vector<>();
   protected boolean lockedSystem = false;
   protected Vector<CashDrawer> lockedCashDrawers = new Vector<>();
   
   public static class LockUserEvent extends RemoteLockManagerWSEvent {
      public LockUserEvent(long id) {
         super(id);
      }
   }
   
   public static class UnLockUserEvent extends RemoteLockManagerWSEvent {
      public UnLockUserEvent(long id) {
         super(id);
      }
   }
   
   /**
    * The system lock has no object, so its events carry id 0, and every LockSystemEvent built here
    * shares that id.
    */
   public static class LockSystemEvent extends RemoteLockManagerWSEvent {
      public LockSystemEvent() {
         super(0);
      }
   }
   
   public static class UnLockSystemEvent extends RemoteLockManagerWSEvent {
      public UnLockSystemEvent() {
         super(0);
      }
   }

   public static class LockCashDrawerEvent extends RemoteLockManagerWSEvent {
      public LockCashDrawerEvent(long id) {
         super(id);
      }
   }
   
   public static class UnLockCashDrawerEvent extends RemoteLockManagerWSEvent {
      public UnLockCashDrawerEvent(long id) {
         super(id);
      }
   }

   /**
    * Registers only the three lock event types and sets a 2000 ms sleep interval.
    */
   public RemoteLockManagerWS(EventClientEndPointProvider eventClientEndPointProvider) {
		super(eventClientEndPointProvider);
      addMonitoredEvent(lockUserEventClassName);
      addMonitoredEvent(lockSystemEventClassName);
      addMonitoredEvent(lockCashDrawerEventClassName);
      setSleepInterval(2*1000);
   }

   /**
    * The argument must be a RemoteLockManagerWSEvent. Any other type, like any other start
    * failure, is only logged.
    */
   public void start(Object event) {
      try {
         super.start("RemoteLockEventManagerWS", (RemoteLockManagerWSEvent)event);
      } catch (Exception e) {
         Log.e(e);
      }
   }
   
   public long getThreshold() {
      return threshold;
   }
   
   public void setThreshold(long threshold) {
      this.threshold = threshold;
   }
   
   public void fireEvent(EventMessage event) {
      try {
         User user = null;
         CashDrawer cashDrawer = null;
         // A user lock is not recorded while that user is logged in on this terminal.
         if(event instanceof LockUserEvent) {
            user = Manager.getStore().getUser(((LockUserEvent)event).getId());
            if(!lockedUsers.contains(user) && !Selnoto.isLoggedIn(user)) {
               lockedUsers.addElement(user);
            }
         } else if(event instanceof UnLockUserEvent) {
            user = Manager.getStore().getUser(((UnLockUserEvent)event).getId());
            lockedUsers.remove(user);
         } else if(event instanceof LockSystemEvent) {
            if(!lockedSystem && !Selnoto.isLoggedIn()) {
               lockedSystem = true;
            }
         } else if(event instanceof UnLockSystemEvent) {
            if(lockedSystem) {
               lockedSystem = false;
            }
         } else if(event instanceof LockCashDrawerEvent) {
            cashDrawer = (CashDrawer)Manager.getStore().getCashDrawer(((LockCashDrawerEvent)event).getId());
            if(!lockedCashDrawers.contains(cashDrawer) && (!Manager.getTerminal().contains(cashDrawer) || !Selnoto.isLoggedIn())) {
               lockedCashDrawers.addElement(cashDrawer);
            }
         } else if(event instanceof UnLockCashDrawerEvent) {
            cashDrawer = (CashDrawer)Manager.getStore().getCashDrawer(((UnLockCashDrawerEvent)event).getId());
            lockedCashDrawers.remove(cashDrawer);
         }
      } catch (Exception e) {
         Log.e(e);
      }
		super.fireEvent(event);
   }

   public boolean lockUser(User user, boolean checkLoggedIn, boolean checkHandhelds, Status status) {
      boolean locked = false;
		
      try {
         LockUserEvent event = new LockUserEvent(user.getId());
         event.setSourceId(Manager.getTerminal().getId());
         event.setHostAddress(Manager.getTerminal().getNetworkName());
         event.setDate(new Date());
			
         super.start("RemoteLockEventManagerWS", event);
         // A user already recorded locally counts as locked without repeating the login check.
         // Otherwise, if checkLoggedIn is set and the store manager reports the user logged in,
         // unLockUser reverses the start above and false is returned.
         if(!lockedUsers.contains(user)) {
            if(checkLoggedIn && Manager.getStoreManager().isLoggedIn(user, checkHandhelds, status)) {
               event = null;
               unLockUser(user);
            } else {
               lockedUsers.addElement(user); 
               locked = true;
            }
         } else {
            locked = true;
         }
      } catch (Exception e) {
         // On failure the error goes into status and false is returned, because locked is set only
         // after the lock is recorded.
         Log.e(e);
         status.setError(true);
         status.setMessage(e.getMessage());
      }
      return locked;  
   }
   
   /**
    * shutdown takes no argument, so it stops the superclass task whatever lock it was started for.
    * The unlock event then goes through fireEvent, which removes the user locally.
    */
   public void unLockUser(User user) {
      shutdown();
      try {
         UnLockUserEvent event = new UnLockUserEvent(user.getId());
         event.setSourceId(Manager.getTerminal().getId());
         event.setHostAddress(Manager.getTerminal().getNetworkName());
         event.setDate(new Date());

         fireEvent(event);
      } catch (Exception e) {
         Log.e(e);
      }
   }
   
   public boolean isUserLocked(User user) {
      boolean locked = false;
      // If the user is listed but wasReceived finds no matching lock event within threshold, the
      // user is removed here and reported unlocked. A lock therefore expires once its events stop
      // arriving.
      if(lockedUsers.contains(user) && wasReceived(lockUserEventClassName, new LockUserEvent(user.getId()), threshold)) {
         locked = true;
      } else {
         lockedUsers.remove(user);
      }
      return locked;
   }

   /**
    * Unlike lockUser and lockCashDrawer, there is no already-locked shortcut, so the requested
    * login check runs on every call.
    */
   public boolean lockSystem(boolean checkAnybodyLoggedIn, boolean checkHandhelds, Status status) {
      try {
         LockSystemEvent event = new LockSystemEvent();
         event.setSourceId(Manager.getTerminal().getId());
         event.setHostAddress(Manager.getTerminal().getNetworkName());
         event.setDate(new Date());

         super.start("RemoteLockEventManagerWS", event);
         if(checkAnybodyLoggedIn && Manager.getStoreManager().isAnybodyLoggedIn(checkHandhelds, status)) {
            lockedSystem = false;
            event = null;
            unLockSystem();
         } else {
            lockedSystem = true;
         }
      } catch (Exception e) {
         Log.e(e);
         status.setError(true);
         status.setMessage(e.getMessage());
      }
      // Returns the field, so after an exception the result is whatever system state held before
      // the call.
      return lockedSystem;
   }
   
   public void unLockSystem() {
      shutdown();
      try {
         UnLockSystemEvent event = new UnLockSystemEvent();
         event.setSourceId(Manager.getTerminal().getId());
         event.setHostAddress(Manager.getTerminal().getNetworkName());
         event.setDate(new Date());

         fireEvent(event);
      } catch (Exception e) {
         Log.e(e);
      }
   }
   
   public boolean isSystemLocked() {
      boolean locked = false;
      // Same expiry rule as isUserLocked, matched against id 0 events.
      if(lockedSystem && wasReceived(lockSystemEventClassName, new LockSystemEvent(), threshold)) {
         locked = true;
      } else {
         lockedSystem = false;
      }
      return locked;
   }

   public boolean lockCashDrawer(CashDrawer cashDrawer, boolean checkAnybodyLoggedIn, boolean checkHandhelds, Status status) {
      boolean locked = false;
		
      try {
         LockCashDrawerEvent event = new LockCashDrawerEvent(cashDrawer.getId());
         event.setSourceId(Manager.getTerminal().getId());
         event.setHostAddress(Manager.getTerminal().getNetworkName());
         event.setDate(new Date());
			
         super.start("RemoteLockEventManagerWS", event);
         if(!lockedCashDrawers.contains(cashDrawer)) {
            // Only terminals that contain this drawer are checked for logged-in users, so logins
            // at other terminals in the store do not block the lock.
            Vector terminals = new Vector();
            Enumeration e = Manager.getStore().getTerminals();
            while(e.hasMoreElements()) {
               Terminal terminal = (Terminal)e.nextElement();
               if(terminal.contains(cashDrawer)) {
                  terminals.addElement(terminal);
               }
            }                        
            if(checkAnybodyLoggedIn && Manager.getStoreManager().isAnybodyLoggedIn(terminals.elements(), checkHandhelds, status)) {
               event = null;
               unLockCashDrawer(cashDrawer);
            } else {
               lockedCashDrawers.addElement(cashDrawer); 
               locked = true;
            }
         } else {
            locked = true;
         }
      } catch (Exception e) {
         Log.e(e);
         status.setError(true);
         status.setMessage(e.getMessage());
      }
      return locked;  
   }
   
   /**
    * Works like unLockUser: it stops the superclass task, then fireEvent drops the drawer from
    * lockedCashDrawers.
    */
   public void unLockCashDrawer(CashDrawer cashDrawer) {
      shutdown();
      try {
         UnLockCashDrawerEvent event = new UnLockCashDrawerEvent(cashDrawer.getId());
         event.setSourceId(Manager.getTerminal().getId());
         event.setHostAddress(Manager.getTerminal().getNetworkName());
         event.setDate(new Date());
			
         fireEvent(event);
      } catch (Exception e) {
         Log.e(e);
      }
   }
   
   public boolean isCashDrawerLocked(CashDrawer cashDrawer) {
      boolean locked = false;
      // The drawer counts as locked only while it is listed locally and a matching lock event
      // arrived within threshold; otherwise it is removed from the list.
      if(lockedCashDrawers.contains(cashDrawer) && wasReceived(lockCashDrawerEventClassName, new LockCashDrawerEvent(cashDrawer.getId()), threshold)) {
         locked = true;
      } else {
         lockedCashDrawers.remove(cashDrawer);
      }
      return locked;
   }
   
}
