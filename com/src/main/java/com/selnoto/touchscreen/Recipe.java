/*
 * Extends the shared Recipe for the touchscreen. When new data is read into an already loaded
 * store, it deletes the local icon, OloIcon and video files whose stored paths are about to
 * change. It maps those paths to files under ./icons/ and ./videos/ for size and timestamp
 * queries. It also decides isCompable from NonCompableRecipeGroups rules and vetoes deleting an
 * ingredient it uses.
 */
package com.selnoto.touchscreen;

import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.MappingFactory;
import com.selnoto.one.Log;
import com.selnoto.rule.NonCompableRecipeGroups;
import com.selnoto.util.EventObject;

import java.util.Enumeration;
import java.util.Map;

@SuppressWarnings("all")
public class Recipe extends com.selnoto.Recipe {
   public Recipe() {
   }
   
   protected Recipe(long id) {
      this.id = id;
   }

   @Override
   public void read(MappingFactory factory, Map map) throws Exception {
      // Runs before super.read so the getters still return the old paths, and is skipped while the
      // store is still loading. A file is deleted only when its old path is non-empty and differs
      // from the incoming one, e.g. old iconPath "a.png" and new "b.png" removes ./icons/a.png. A
      // failed deletion is logged and reading goes on.
      if(Manager.getStore().isLoaded()) {
         if(getIconPath() != null && getIconPath().length() > 0 && !getIconPath().equals((String)map.get("iconPath"))) {
            try {
               Selnoto.deleteFile(getIconFullPath());
            } catch (Exception e) {
               Log.e(e);
            }
         }
         if(getOloIconPath() != null && getOloIconPath().length() > 0 && !getOloIconPath().equals((String)map.get("oloIconPath"))) {
            try {
               Selnoto.deleteFile(getOloIconFullPath());
            } catch (Exception e) {
               Log.e(e);
            }
         }
         if(getVideoPath() != null && getVideoPath().length() > 0 && !getVideoPath().equals((String)map.get("videoPath"))) {
            try {
               Selnoto.deleteFile(getVideoFullPath());
            } catch (Exception e) {
               Log.e(e);
            }
         }
      }
      super.read(factory, map);
   }
   
   /**
    * Passes null as the second argument of the base add.
    */
   public void add(Ingredient ingredient, boolean required, boolean modifiable) {
      super.add(ingredient, null, required, modifiable);
   }
   
   public long getVideoSize() {
      // Returns -1 when no video path is set, which callers can tell apart from a real file size.
      return getVideoPath() != null && !getVideoPath().isEmpty() ? Selnoto.getFileSize(getVideoFullPath()) : -1;
   }

   public long getVideoLastModified() {
      return getVideoPath() != null && !getVideoPath().isEmpty() ? Selnoto.getFileLastModified(getVideoFullPath()) : -1;
   }
   
   public String getVideoFullPath() {
      // The path is relative to the working directory. It is null when no path is set, which is
      // why the size and date methods check the path before calling this.
      return getVideoPath() != null && !getVideoPath().isEmpty() ? "./videos/" + getVideoPath() : null;
   }

   public long getIconSize() {
      return getIconPath() != null && !getIconPath().isEmpty() ? Selnoto.getFileSize(getIconFullPath()) : -1;
   }

   public long getIconLastModified() {
      return getIconPath() != null && !getIconPath().isEmpty() ? Selnoto.getFileLastModified(getIconFullPath()) : -1;
   }
   
   public String getIconFullPath() {
      return getIconPath() != null && !getIconPath().isEmpty() ? "./icons/" + getIconPath() : null;
   }
   
   public long getOloIconSize() {
      return getOloIconPath() != null && !getOloIconPath().isEmpty() ? Selnoto.getFileSize(getOloIconFullPath()) : -1;
   }

   public long getOloIconLastModified() {
      return getOloIconPath() != null && !getOloIconPath().isEmpty() ? Selnoto.getFileLastModified(getOloIconFullPath()) : -1;
   }
   
   public String getOloIconFullPath() {
      return getOloIconPath() != null && !getOloIconPath().isEmpty() ? "./icons/" + getOloIconPath() : null;
   }

   public String toString() {
      return name;
   }
   
   /**
    * Gives false as soon as any NonCompableRecipeGroups rule lists this recipe's group, and the
    * loop stops at that first match. It gives true when no rule matches or none exist.
    */
   public boolean isCompable(Store store) {
      boolean isCompable = true;
      RecipeGroup group = (RecipeGroup)store.getRecipeGroup(this);
      Enumeration e = store.getRules("com.selnoto.touchscreen.rule.NonCompableRecipeGroups").elements();
      while(e.hasMoreElements() && isCompable) {
         NonCompableRecipeGroups rule = (NonCompableRecipeGroups)e.nextElement();
         if(rule.getRecipeGroups(store).contains(group)) {
            isCompable = false;
         }
      }
      return isCompable;
   }
   
   @Override
   public void deleting(EventObject event) throws DeleteVetoException {
      Object obj = event.getSource();
      if(obj instanceof Ingredient && contains((Ingredient)obj)) {
         String parms[] = { ((Ingredient)obj).getName(),getName() };
         throw new DeleteVetoException(this,Selnoto.getResourceBundle().getString("RECIPE_INGRED_X_IS_PART_OF_RECIPE_Y",parms));
      }
      super.deleting(event);
   }   
}
