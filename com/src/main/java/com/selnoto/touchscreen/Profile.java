/*
 * Keeps named profiles, each a map of string settings, in one lazily created shared instance that
 * is loaded from a JSON file in the app home directory. getInstance parses that file when it
 * exists and falls back to an empty instance when reading fails. read and write convert between
 * the instance and a plain map, and save passes the instance to Storage.saveObject under the same
 * file name. Methods without a profile argument act on currentProfile, which defaults to the first
 * profile name in sorted order.
 */
package com.selnoto.touchscreen;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.JSONParser;
import com.codename1.io.Log;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

@SuppressWarnings("all")
public class Profile extends MappableAdapter {
   /**
    * Shared instance. It is null until getInstance first runs and again after delete, so the next
    * getInstance reloads from disk.
    */
   private static Profile profile = null;
   
   private static final String filename = "profile.dat";
   /**
    * Maps each profile name to its settings. The TreeMap keeps names sorted, so firstKey in
    * getInstance picks the alphabetically first profile, e.g. "bar" before "foo". Because TreeMap
    * uses natural ordering, a null profile name makes get or put throw NullPointerException.
    */
   private TreeMap<String,HashMap<String,String>> profiles = new TreeMap<>();
   private String currentProfile = null;
   
   private Profile() {
   }
   
   public static boolean exists() {
      FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
      String file = fileSystemStorage.getAppHomePath() + filename;
      return fileSystemStorage.exists(file);
   }
   
   public static String getNativePath() {
      FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
      String file = fileSystemStorage.getAppHomePath() + filename;
      return Storage.getNativePath(file);
   }

   public static String getPath() {
      FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
      return fileSystemStorage.getAppHomePath() + filename;
   }

   /**
    * Clears the data of the live instance before dropping it, so callers still holding the old
    * reference see no profiles. It then removes the file, so the next getInstance starts empty. If
    * no instance exists yet, the getInstance call here first loads the file only to clear it.
    */
   public static synchronized void delete() {
      FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
      Profile.getInstance().profiles.clear();
      Profile.getInstance().currentProfile = null;
      profile = null;
      fileSystemStorage.delete(fileSystemStorage.getAppHomePath() + filename);
   }
   
   public static synchronized Profile getInstance() {
      if(profile == null) {
         // Factory built with all-null arguments, used here only to drive read and write.
         MappingFactoryAdapter factory = new MappingFactoryAdapter(null,null,null);
         FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
         String file = fileSystemStorage.getAppHomePath() + filename;
         if(fileSystemStorage.exists(file)) {
            try(InputStream inputStream = fileSystemStorage.openInputStream(file)) {
               JSONParser jsonParser = ObjectMapperProvider.getJSONParser();
               Map<String,Object> map = jsonParser.parseJSON(new InputStreamReader(inputStream));
               profile = new Profile();
               profile.read(factory, map);
            } catch (Exception e) {
               Log.e(e);
               profile = new Profile();
               try {
                  profile.write(factory, false);
               } catch (Exception ex) {
                  Log.e(ex);
               }
            }
         } else {
            profile = new Profile();
         }
         // Chooses a default only when the file named no current profile; with no profiles at all
         // it stays null.
         if(profile.currentProfile == null && profile.profiles.size() > 0) {
            profile.currentProfile = profile.profiles.firstKey();
         }
      }
      return profile;
   }
   
   public void save() throws IOException {
      Storage.saveObject(this, filename);
   }
   
   @Override
   public void read(MappingFactory factory, Map map) throws Exception {
      // The stored current profile name is read first, then the profiles. Each profile is copied
      // into a HashMap so its value matches the field's type.
      super.read(factory, map);
      setCurrentProfile(factory.getString(map, "currentProfile"));
      if(map.get("profiles") != null) {
         for(Map.Entry<String,Map<String,String>> entry : ((Map<String,Map<String,String>>)map.get("profiles")).entrySet()) {
            put(entry.getKey(), new HashMap<String,String>(entry.getValue()));
         }
      }
   }
   
   @Override
   public Map write(MappingFactory factory, boolean forStorage) {
      Map map = super.write(factory, forStorage);
      factory.put(map, "currentProfile", currentProfile);
      // The profiles key is left out when there are none, and read treats a missing key the same
      // way, so an empty set round-trips.
      if(!profiles.isEmpty()) {
         Map<String,Map> m = new HashMap<>();
         map.put("profiles", m);
         for(Map.Entry<String,HashMap<String,String>> entry : profiles.entrySet()) {
            // Each settings map is copied so the returned map shares no mutable maps with this
            // instance.
            m.put(entry.getKey(), new HashMap<>(entry.getValue()));
         }         
      }
      return map;
   }

   /**
    * Stores under currentProfile and replaces any settings map already held for that name.
    */
   public void put(HashMap<String,String> config) {
      put(currentProfile, config);
   }

   public void put(String profile, HashMap<String,String> config) {
      profiles.put(profile, config);      
   }

   public void put(String key, String value) {
      put(currentProfile, key, value);
   }

   /**
    * Creates the profile's map on first use, so setting a key on an unknown profile name adds that
    * profile.
    */
   public void put(String profile, String key, String value) {
      HashMap<String,String> config = profiles.get(profile);
      if(config == null) {
         config = new HashMap<>();
         put(profile, config); 
      }
      config.put(key, value);
   }
   
   /**
    * Returns null without a lookup when no profile is current; null also means the key or the
    * profile is missing.
    */
   public String get(String key) {
      String value = null;
      if(currentProfile != null) {
         value = get(currentProfile, key);
      }
      return value;
   }

   public String get(String profile, String key) {
      String value = null;
      HashMap<String,String> config = profiles.get(profile);
      if(config != null) {
         value = config.get(key);
      }
      return value;
   }

   public String getCurrentProfile() {
      return currentProfile;
   }

   public void setCurrentProfile(String profile) {
      this.currentProfile = profile;
   }

   public boolean contains(String value) {
      return contains(currentProfile, value);
   }
   
   /**
    * Searches the settings' values, not their keys, and gives false for an unknown profile.
    */
   public boolean contains(String profile, String value) {
      boolean result = false;
      HashMap<String,String> config = profiles.get(profile);
      if(config != null) {
         result = config.containsValue(value);
      }
      return result;
   }

   public boolean containsKey(String key) {
      return containsKey(currentProfile, key);
   }
   
   public boolean containsKey(String profile, String key) {
      boolean result = false;
      HashMap<String,String> config = profiles.get(profile);
      if(config != null) {
         result = config.containsKey(key);
      }
      return result;
   }

   /**
    * Returns the live settings map, not a copy, or null for an unknown name.
    */
   public Map<String,String> getProfile(String profile) {
      return profiles.get(profile);
   }

   public Set<String> profiles() {
      return profiles.keySet();
   }
   
   public Set<String> keys() {
      return keySet(currentProfile);
   }

   /**
    * An unknown profile yields a new empty set. A known one yields the live key view, so removing
    * from it removes settings.
    */
   public Set<String> keySet(String profile) {
      Set<String> keySet = null;
      HashMap<String,String> config = profiles.get(profile);
      if(config == null) {
        keySet = new HashSet<>();
      } else {
        keySet = config.keySet();
      }
      return keySet;
   }


   public String remove(String key) {
      return remove(currentProfile, key);
   }

   public String remove(String profile, String key) {
      String value = null;
      HashMap<String,String> config = profiles.get(profile);
      if(config != null) {
         value = config.remove(key);
      }
      return value;
   }

   /**
    * Removes the current profile's settings but leaves currentProfile naming it, so a later put
    * recreates that profile.
    */
   public HashMap<String,String> removeProfile() {
      return removeProfile(currentProfile);
   }

   public HashMap<String,String> removeProfile(String profile) {
      return profiles.remove(profile);
   }

   public int size() {
      return size(currentProfile);
   }

   /**
    * Zero for an unknown profile, the same as for an empty one.
    */
   public int size(String profile) {
      int size = 0;
      HashMap<String,String> config = profiles.get(profile);
      if(config != null) {
         size = config.size();
      }
      return size;
   }
}
