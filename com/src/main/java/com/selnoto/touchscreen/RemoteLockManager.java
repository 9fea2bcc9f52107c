/*
 * Contract for locks shared across terminals on users, the whole system and cash drawers. It has a
 * threshold for how long a lock counts, and start, shutdown and release for its lifecycle.
 */
package com.selnoto.touchscreen;

import com.selnoto.util.Status;

public interface RemoteLockManager {
   public long getThreshold();
   public void setThreshold(long threshold);

   /**
    * In RemoteLockManagerWS the check flags refuse the lock while someone relevant is logged in,
    * and status receives any error message.
    */
   public boolean lockUser(User user, boolean checkLoggedIn, boolean checkHandhelds, Status status);
   public void unLockUser(User user);
   public boolean isUserLocked(User user);

   public boolean lockSystem(boolean checkAnybodyLoggedIn, boolean checkHandhelds, Status status);
   public void unLockSystem();
   public boolean isSystemLocked();

   public boolean lockCashDrawer(CashDrawer cashDrawer, boolean checkAnybodyLoggedIn, boolean checkHandhelds, Status status);
   public void unLockCashDrawer(CashDrawer cashDrawer);
   public boolean isCashDrawerLocked(CashDrawer cashDrawer);

   public void start(Object gateway);
	public void shutdown();
   public void release();
}
