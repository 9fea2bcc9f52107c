/*
 * Touchscreen menu that checks its sections, side items and additional ingredients against the ids
 * in an incoming map before the shared read runs. Any item not listed in the map is detached and
 * deleted along with its related store data. Once the store is loaded, it also deletes old icon
 * files whose paths change. It reads the menu's allowed order types from store parameters, and it
 * builds icon paths under ./icons/ for file size and modification-time lookups.
 */
package com.selnoto.touchscreen;

import com.selnoto.db.MappingFactory;
import com.selnoto.one.Log;
import com.selnoto.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class Menu extends com.selnoto.Menu {
    
    protected Menu(long id) {
        this.id = id;
    }
    
    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        // Each entry in sections is a map whose "id" is a string. It is parsed to a long so that
        // contains() can match section ids.
        ArrayList<Long> sectionIds = new ArrayList();
        // A missing sections key counts as an empty list, so every current section is then
        // removed.
        List<Map> sectionList = (List<Map>)(map.get("sections") == null ? new ArrayList<>() : map.get("sections"));
        // Items to remove are gathered first and removed in a second loop, so the sections
        // collection is not changed while it is being iterated.
        ArrayList<com.selnoto.Section> removableSections = new ArrayList();
        for(Map m : sectionList) {
            sectionIds.add(Long.parseLong((String)m.get("id")));
        }

        for (com.selnoto.Section section : sections) {
            if (!sectionIds.contains(section.getId())) {
                removableSections.add(section);
            }
        }

        for(com.selnoto.Section section : removableSections) {
            remove(section);
            // Only deletable sections have their store items and sections removed and their row
            // deleted. Sections that are not deletable are just detached from this menu.
            if(section.getSerializer(Factory.getInstance()).isDeletable()) {
                Store.removeItems((Section)section);
                Store.removeSections((Section)section);
                try {
                    section.getSerializer(Factory.getInstance()).delete();
                } catch (Exception e){
                    Log.e(e);
                }

            }
        }

        List<String> sideItemList = (List<String>)(map.get("sideItems") == null ? new ArrayList<>() : map.get("sideItems"));
        ArrayList<com.selnoto.SideItem> removablesideItems = new ArrayList();
        for (com.selnoto.SideItem sideItem : sideItems) {
            // Side items are listed as plain id strings, not maps. For example, side item 42 is
            // kept only if "42" is in the list.
            if (!sideItemList.contains(Long.toString(sideItem.getId()))) {
                removablesideItems.add(sideItem);
            }
        }

        for(com.selnoto.SideItem sideItem : removablesideItems) {
            remove(sideItem);
            // The recipe is taken before any delete. If deleting the side item throws, the recipe
            // delete is skipped and the error is logged.
            com.selnoto.Recipe recipe = sideItem.getRecipe();
            Store.removeTaxes(sideItem);
            try {
                sideItem.getSerializer(Factory.getInstance()).delete();
                recipe.getSerializer(Factory.getInstance()).delete();
            } catch (Exception e){
                Log.e(e);
            }
        }

        List<String> additionalIngredientList = (List<String>)(map.get("additionalIngredients") == null ? new ArrayList<>() : map.get("additionalIngredients"));
        ArrayList<com.selnoto.AdditionalIngredient> removableAdditionalIngredients = new ArrayList();
        for (com.selnoto.AdditionalIngredient additionalIngredient : additionalIngredients) {
            if (!additionalIngredientList.contains(Long.toString(additionalIngredient.getId()))) {
                removableAdditionalIngredients.add(additionalIngredient);
            }
        }

        for(com.selnoto.AdditionalIngredient additionalIngredient : removableAdditionalIngredients) {
            remove(additionalIngredient);
            Recipe recipe = (Recipe)additionalIngredient.getRecipe();
            // The recipe's group is found before the deletes, so the recipe can be removed from it
            // after the ingredient is deleted and before the recipe itself is deleted.
            RecipeGroup group = (RecipeGroup)Manager.getStore().getRecipeGroup(recipe);
            Store.removeTaxes(additionalIngredient);
            try {
                additionalIngredient.getSerializer(Factory.getInstance()).delete();
                if(group != null) {
                    group.remove(recipe);
                }
                recipe.getSerializer(Factory.getInstance()).delete();
            } catch (Exception e){
                Log.e(e);
            }
        }

        // Icon files are only touched once the store has finished loading.
        if(Manager.getStore().isLoaded()) {
            // The current path still holds the old value at this point, because super.read runs
            // last. A map with no iconPath also counts as a change, so the existing file is
            // deleted.
            if (getIconPath() != null && getIconPath().length() > 0 && !getIconPath().equals((String)map.get("iconPath"))) {
                try {
                    Selnoto.deleteFile(getIconFullPath());
                } catch (Exception e){
                    Log.e(e);
                }
            }
            if (getOloIconPath() != null && getOloIconPath().length() > 0 && !getOloIconPath().equals((String)map.get("oloIconPath"))) {
                try {
                    Selnoto.deleteFile(getOloIconFullPath());
                } catch (Exception e){
                    Log.e(e);
                }
            }
        }

        // The shared read runs last, so the checks above compare the new data with the menu's old
        // state.
        super.read(factory, map);

    }

    protected void add(Section section) {
        super.add(section);
    }

    protected void remove(Section section) {
        super.remove(section);
    }
    
    protected void add(SideItem sideItem) {
        super.add(sideItem);
    }

    protected void remove(SideItem sideItem) {
        super.remove(sideItem);
    }

    protected void add(AdditionalIngredient additionalIngredient) {
        super.add(additionalIngredient);
    }

    protected void remove(AdditionalIngredient additionalIngredient) {
        super.remove(additionalIngredient);
    }

    public int getOrderTypeCount(Store store){
        // The result is 0 when MENU_ORDER_TYPES is not true or this menu has no list. For example,
        // "1,3" gives 2.
        String orderTypes = (Boolean.parseBoolean(store.getParam("MENU_ORDER_TYPES")) ? store.getParam("MENU_ORDER_TYPES_" + getId()) : null);
        return orderTypes == null ? 0 : StringUtils.split(orderTypes, ",").size();        
    }

    public boolean isOrderTypeSupported(Store store, int type){
        boolean isSupported = true;
        if(Boolean.parseBoolean(store.getParam("MENU_ORDER_TYPES"))) {
            String orderTypes = store.getParam("MENU_ORDER_TYPES_" + getId());
            ArrayList<String> types = (orderTypes == null? null : StringUtils.split(orderTypes, ","));
            // Every type is supported unless the feature is on and the list exists without it. For
            // example, type 3 is supported with "1,3" and not with "1,2".
            isSupported = (types == null ? true : types.contains(Integer.valueOf(type).toString()));
        }
        return isSupported;
    }

    public Iterable<Integer> getOrderTypes(Store store){
        // TreeSet returns the types sorted and without duplicates, so "3,1,3" gives [1, 3]. An
        // entry that is not a number makes parseInt throw.
        TreeSet<Integer> typeSet = new TreeSet<Integer>();
        if(Boolean.parseBoolean(store.getParam("MENU_ORDER_TYPES"))) {
            String orderTypes = store.getParam("MENU_ORDER_TYPES_" + getId());
            ArrayList<String> types = (orderTypes == null? null : StringUtils.split(orderTypes, ","));
            if (types != null) {
                for (String t : types) {
                    typeSet.add(Integer.parseInt(t));
                }
            }
        }
        return typeSet;
    }

    public long getIconSize(){
        // -1 means the menu has no icon path, and the file system is not queried.
        return getIconPath() == null || getIconPath().isEmpty() ? -1 : Selnoto.getFileSize(getIconFullPath());
    }

    public long getIconLastModified(){
        return getIconPath() == null || getIconPath().isEmpty() ? -1 : Selnoto.getFileLastModified(getIconFullPath());
    }

    public String getIconFullPath() {
        // The path is relative to the working directory.
        return getIconPath() == null || getIconPath().isEmpty() ? null : "./icons/"+getIconPath();
    }

    public long getOloIconSize(){
        return getOloIconPath() == null || getOloIconPath().isEmpty() ? -1 : Selnoto.getFileSize(getOloIconFullPath());
    }

    public long getOloIconLastModified(){
        return getOloIconPath() == null || getOloIconPath().isEmpty() ? -1 : Selnoto.getFileLastModified(getOloIconFullPath());
    }

    public String getOloIconFullPath() {
        return getOloIconPath() == null || getOloIconPath().isEmpty() ? null : "./icons/"+getOloIconPath();
    }

}
