package com.selnoto.util;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.codename1.io.Properties;
import com.codename1.ui.Display;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Registry of loaded .lang property bundles with one bundle per locale key. The registry and the
 * current and default locales are static and shared by all instances.
 */
public class ResourceBundle extends MappableAdapter {
	/**
	 * Keyed by locale, so a later bundle for the same locale replaces the earlier one. Hashtable
	 * rejects null keys, so a bundle's locale must not be null.
	 */
	private static Hashtable <String,ResourceBundle> resources = new Hashtable <String,ResourceBundle> ();

	private static String currentLocale = null;
	private static String defaultLocale = "US";
	
	
    // Properties holding this ResourceBundle's strings
	//
    private Properties props = null;

	private String baseName = null;
	private String locale = null;
	
	private ResourceBundle() {}
	
	private ResourceBundle(String baseName, String locale) {
		this.baseName = baseName;
		this.locale = locale;
	}
	
	/**
	 * @param baseName
	 * @param locale
	 * @param defLocale
	 */
	private ResourceBundle(String baseName, String locale, String defLocale) {
		this(baseName, locale);
		// This changes the static default for every bundle before load runs, so load's fallback
		// uses the new value.
		defaultLocale = defLocale;
	}

	/**
	 * Returns current instance...
	 * 
	 * @return
	 */
	public static ResourceBundle getInstance() {
		ResourceBundle resource = null;

		// Returns null until a bundle has been added or a current locale has been set.
		if (currentLocale != null) {
			resource = resources.get(currentLocale);
		}
		
		return resource;
	}

	/**
	 * Returns default instance...
	 * 
	 * @return
	 */
	public static ResourceBundle getDefaultInstance() {
		ResourceBundle resource = null;
		
		if (defaultLocale != null) {
			resource = resources.get(defaultLocale);
		}
		
		return resource;
	}

	/* (non-Javadoc)
	 * @see com.selnoto.db.MappableAdapter#read(com.selnoto.db.MappingFactory, java.util.Map)
	 */
	public void read(MappingFactory factory, Map map) throws Exception {
		super.read(factory, map);

		// Each add below also sets the current locale, so the stored current locale is set after
		// the adds.
		setDefaultLocale(factory.getString(map, "defaultLocale"));


    	if (map.get("resources") != null) {
			for (Map.Entry <String, Map> entry : ((Map <String, Map>)map.get("resources")).entrySet()) {
				ResourceBundle resource = new ResourceBundle(
						factory.getString(entry.getValue(), "baseName"), 
						factory.getString(entry.getValue(), "locale"));
				add(resource);
				// props only exists after add has run load, so this must come after add. Stored
				// values overwrite same-key values read from the file.
				Map stored = (Map)entry.getValue().get("props");
				if (stored != null) {
					resource.props.putAll(stored);
				}
			}
		}

		setCurrentLocale(factory.getString(map, "currentLocale"));
	}

	/*
	 * (non-Javadoc)
	 *  
	 * @see com.selnoto.db.Mappable#write(com.selnoto.db.MappingFactory)
	 */
	public Map write(MappingFactory factory, boolean forStorage) {
		Map map = super.write(factory, forStorage);
		
		factory.put(map, "currentLocale", getCurrentLocale());
		factory.put(map, "defaultLocale", getDefaultLocale());

        
		if (!resources.isEmpty()) {
			HashMap m = new HashMap ();
			
			map.put("resources", m);
			for (Map.Entry <String, ResourceBundle> entry : resources.entrySet()) {
				HashMap resource = new HashMap ();
				m.put(entry.getKey(), resource);
				
				resource.put("baseName", entry.getValue().baseName);
				resource.put("locale", entry.getValue().locale);
				
				if (!entry.getValue().props.isEmpty()) {
					HashMap ps = new HashMap ();
					resource.put("props", ps);
					
					for (Map.Entry <String, String> p : entry.getValue().props.entrySet()) {
						ps.put(p.getKey().toString(), p.getValue().toString());
					}
				}
			}
		}
		
		return map;
	}

	public static String getCurrentLocale() {
		return currentLocale;
	}

	public static void setCurrentLocale(String _locale) {
		currentLocale = _locale;
	}

	/**
	 * Return specified instance, or the default if not specified..
	 * 
	 * @param _locale
	 * @return
	 */
	public static ResourceBundle getInstance(String _locale) {
		ResourceBundle resource = null;

		// A null or empty locale falls back to the current instance.
		if (_locale != null && _locale.length() != 0) {
			resource = resources.get(_locale);
		} else {
			resource = getInstance();
		}
		
		return resource;
	}

	/**
	 * Return specified instance, creating and loading it if not present.
	 * 
	 * @param _baseName
	 * @param _locale
	 * @return
	 */
	public static ResourceBundle getInstance(String _baseName, String _locale) {
		// _locale must not be null, because Hashtable.get rejects null keys.
		ResourceBundle resource = resources.get(_locale);
		
		if (resource == null) {
			// As a side effect, init makes this locale the current one.
			init(_baseName, _locale);
			resource = resources.get(_locale);
		}
		
		return resource;
	}

	/**
	 * Create a resource bundle with the given baseName property file, and load
	 * matching properties for the given locale.
	 * 
	 *   baseName  Base name of properties file to load.
	 *   locale    The locale specifier to append to the properties file name.
	 */
	public static void init(String baseName, String _locale) {
		add(new ResourceBundle(baseName, _locale));
	}
	
	/**
	 * Create a resource bundle with the given baseName property file, and load matching
	 * properties for the given locale. If no properties match for the given
	 * locale initialize using the default locale.
	 * 
	 *   baseName  Base name of properties file to load.
	 *   locale    The locale specifier to append to the properties file name.
	 *   defaultlocale    The default locale specifier to append to the properties file name.
	 */
	public static void init(String baseName, String _locale, String _defLocale) {
		add(new ResourceBundle(baseName, _locale, _defLocale));
    }

	private static void add(ResourceBundle resource) {
		// The order is register, load, then make current. Every added bundle becomes the current
		// locale.
		resources.put(resource.locale, resource);
		resource.load();
		currentLocale = resource.locale;
	}
    
	public static void setDefaultLocale(String defLocale) {
		defaultLocale = defLocale;
	}
	
	public static String getDefaultLocale() {
		return defaultLocale;
	}

	private synchronized void load() {
		FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
		InputStream is = null;

		props = new Properties();

		try {
			String filename = null;
			// Files are tried in this order: baseName_locale.lang, then
			// baseName_defaultLocale.lang, then baseName.lang, each under the file-system
			// separator. For example, "app" with "FR" and default "US" tries app_FR.lang,
			// app_US.lang and then app.lang. If baseName or locale is null, props stays empty.
			if (baseName != null && locale != null) {
				filename = baseName + "_" + locale + ".lang";
				is = Display.getInstance().getResourceAsStream(getClass(),  fileSystemStorage.getFileSystemSeparator() + filename);

				if (is == null) {
					filename = baseName + "_" + defaultLocale + ".lang";
					is = Display.getInstance().getResourceAsStream(getClass(),  fileSystemStorage.getFileSystemSeparator() + filename);

					if (is == null) {
						filename = baseName + ".lang";
						is = Display.getInstance().getResourceAsStream(getClass(),  fileSystemStorage.getFileSystemSeparator() + filename);
						
						if (is == null) {
							filename = null;
						}
					}
				}
			}

			if (is != null) {
				props.load(is);
			}
		} catch(Exception e) {
			// Read errors are logged and whatever props holds is kept, so missing keys then return
			// "".
			Log.e(e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch(IOException e) {
					Log.e(e);
				}
			}
		}
	}
	
	/**
	 * Returns a matching property string or an empty string if not found
	 * 
	 * @param key
	 * @return
	 */
	public String getString(String key) {
		// An empty key returns "" without a lookup. A null key is not accepted.
		String value = key.length() == 0 ? "" : props.get(key);
		value = value == null ? "" : value;
		    
		return value;
	}

	/**
	 * Returns a matching property string or an empty string if not found
	 * 
	 * @param key
	 * @param parms
	 * @return
	 */
	public String getString(String key, Vector parms) {
		String value = getString(key);
		
		if (value != null) {
			for (int i = 0; i < parms.size(); i++) {
				// Markers are 1-based: "%1%" takes parms element 0. Every occurrence is replaced.
				// Vector elements must be Strings.
				String marker = "%" + (i + 1) + "%";
				int pos = value.indexOf(marker);
				
				while (pos != -1) {
					String head = value.substring(0, pos) + (String)parms.elementAt(i);
					value = head + value.substring(pos + marker.length());
	
					pos = value.indexOf(marker, head.length()); 
				}
			}
		}
			
		return value;
	}
	
	/**
	 * Returns a matching property string or an empty string if not found
	 * 
	 * @param key
	 * @param parms
	 * @return
	 */
	public String getString(String key, String[] parms) {
		String value = getString(key);
		
		if (value != null) {
			for (int i = 0; i < parms.length; i++) {
				// Same replacement rules as the Vector overload: "%1%" takes parms[0].
				String marker = "%" + (i + 1) + "%";
				int pos = value.indexOf(marker);
				
				while (pos != -1) {
					String head = value.substring(0, pos) + parms[i];
					value = head + value.substring(pos + marker.length());
	
					pos = value.indexOf(marker, head.length()); 
				}
			}
		}
			
		return value;
	}
}
