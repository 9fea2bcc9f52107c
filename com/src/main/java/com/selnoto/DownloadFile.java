/*
 * Downloads one file from the store's download URL into local storage on whichever thread calls
 * run, and reports status and progress through property change events. run builds the request,
 * copies the response in 8 KB chunks into a ".tmp" file (or straight to the final name for ".exe"
 * files), checks the byte count against the content length, and then renames the temporary file.
 * Listeners get one start event, a "%" event per chunk, and one completed or failed event at the
 * end. Timeouts come from Configuration at construction and can be changed before run.
 */
package com.selnoto;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.codename1.io.URL;
import com.codename1.io.Util;
import com.selnoto.one.SelnotoOne;
import com.selnoto.ordyximpl.PropertyChangeEvent;
import com.selnoto.ordyximpl.PropertyChangeListener;
import com.selnoto.touchscreen.Storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class DownloadFile implements Runnable
{
	/**
	 * Each type is sent as the type query parameter of the download request.
	 */
	public static final int TYPE_SETUP = 0;
	public static final int TYPE_RECIPE_VIDEO = 1;
	public static final int TYPE_RECIPE_ICON = 2;
	public static final int TYPE_COMBO_ITEM_VIDEO = 3;
	public static final int TYPE_COMBO_ITEM_ICON = 4;
	public static final int TYPE_STORE_LOGO = 5;
	public static final int TYPE_STORE_RECEIPT_LOGO = 6;
	public static final int TYPE_MENU_ICON = 7;
	public static final int TYPE_MENU_OLO_ICON = 8;
	public static final int TYPE_RECIPE_OLO_ICON = 9;
	public static final int TYPE_COMBO_ITEM_OLO_ICON = 10;

    /**
     * These status codes are the old and new values of the events whose property name is the
     * source filename.
     */
    public static final int DOWNLOAD_REQUESTED = 0;
    public static final int DOWNLOAD_FAILED = 1;
    public static final int DOWNLOAD_IN_PROGRESS = 2;
    public static final int DOWNLOAD_COMPLETED = 3;

	protected String sourceFilename = null;
	protected String destinationFilename = null;
    protected int type = TYPE_SETUP;
    protected Store store = null;
    protected Vector propertyChangeListeners = new Vector();
    /**
     * A timeout of -1 leaves the connection's own default in place. The constructor replaces both
     * with Configuration values.
     */
    protected int connectTimeout = -1;
    protected int readTimeout = -1;

    /**
     * Uses the same name for the server file and the local file.
     */
    public DownloadFile(Store store, Terminal terminal, String filename, int type)
    {
        this(store, terminal, filename, filename, type);
    }

    public DownloadFile(Store store, Terminal terminal, String sourceFilename, String destinationFilename, int type)
    {
        this.store = store;
        this.sourceFilename = sourceFilename;
        this.destinationFilename = destinationFilename;
        this.type = type;
        setConnectTimeout(com.selnoto.touchscreen.Configuration.getSocketConnectTimeout());
        setReadTimeout(com.selnoto.touchscreen.Configuration.getSocketReadTimeout());
    }

    public int getConnectTimeout()
    {
        return connectTimeout;
    }

    public void setConnectTimeout(int timeout)
    {
        connectTimeout = timeout;
    }

    public int getReadTimeout()
    {
        return readTimeout;
    }

    public void setReadTimeout(int timeout)
    {
        readTimeout = timeout;
    }

    public void addPropertyChangeListener(PropertyChangeListener propertyChangeListener) 
    {
        // Duplicates are ignored, so a listener is notified once per event.
        if (!propertyChangeListeners.contains(propertyChangeListener)) {
        	propertyChangeListeners.addElement(propertyChangeListener);
        }
    }

	public void run()
	{
	    URL url = null;
        // Announces the start before any network work, so listeners see IN_PROGRESS even if the
        // request fails at once.
        firePropertyChange(new PropertyChangeEvent(this, sourceFilename, DOWNLOAD_REQUESTED, DOWNLOAD_IN_PROGRESS));
	    URL.URLConnection con = null;
        OutputStream out = null;
        InputStream in = null;
        boolean exception = false;
        try {
        	FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
        	// Every query value is URL-encoded. The store id goes as username and the device UDID
        	// as password.
        	String request = com.selnoto.touchscreen.Configuration.getDownloadFileUrl(store) + 
        	        "?filename=" + Util.encodeUrl(sourceFilename) + 
        	        "&type=" + Util.encodeUrl(Integer.toString(type)) + 
        	        "&username=" + Util.encodeUrl(Long.toString(store.getId())) + 
        	        "&password=" + Util.encodeUrl(SelnotoOne.getUdid());
            url = new URL(request);
            con = url.openConnection();
    	    byte [] buf = new byte [8192];
    	    int read = 0;
    	    int len = 0;
    	    int percentage = 0;
            if (connectTimeout != -1) {
            	con.setConnectTimeout(connectTimeout);
            }
            if (readTimeout != -1) {
            	con.setReadTimeout(readTimeout);
            }
            con.setDoInput(true);
            con.setDoOutput(true);
	        out = con.getOutputStream();
	        in = con.getInputStream();
	        // The content length is the only reference for the percentage and for the completeness
	        // check below.
	        int filesize = con.getContentLength();
	        // Non-executable downloads go to a ".tmp" file that is renamed afterwards
	        try (OutputStream outputStream = fileSystemStorage.openOutputStream(Storage.getPath(destinationFilename.endsWith(".exe") ? destinationFilename : (destinationFilename + ".tmp")))) {
	            while ((len = Util.readAll(in, buf)) > 0) {
	            	int oldPercentage = percentage;
	                read += len;
	            	// The long cast keeps read * 100 from overflowing int for files over about 21
	            	// MB. For example, 4096 of 16384 bytes gives 409600 / 16384 = 25.
	            	percentage = (int)(((long)read * 100) / filesize);
	                outputStream.write(buf, 0, len);
	    	        // Progress events use "%" as the property name, with the previous and current
	    	        // percentages.
	    	        firePropertyChange(new PropertyChangeEvent(this,"%", oldPercentage, percentage));
	            }
	            // An empty body or a byte count that differs from the content length counts as
	            // failure. The throw reaches the catch, which marks the exception.
	            if (read != filesize || read == 0) {
	    	        throw new IOException("Not all bytes were received (Read: " + read + ", Filesize: " + filesize + ").");
	            }
	            outputStream.flush();
	        }
        } catch (Exception e) {
        	Log.e(e);
            exception = true;
        } finally {
            try {
                // The rename runs only after a clean download. A failed one leaves the ".tmp" file
                // in place.
                if (!exception && !destinationFilename.endsWith(".exe")) {
	                int index = destinationFilename.lastIndexOf('/');
	            	String path = destinationFilename;
	            	// Passes only the last path segment as the new name. For example,
	            	// "img/logo.png.tmp" becomes "logo.png". A trailing '/' keeps the whole name.
	            	if (index != -1 && index + 1 < destinationFilename.length()) {
	            		path = destinationFilename.substring(index + 1);
	            	}
                    Storage.renameFile(destinationFilename + ".tmp", path);
                }
            } catch (Exception e) {
                Log.e(e);
            }
	        try {
	            if (in != null) {
	                in.close();
	            }
	            if (out != null) {
	                out.close();
	            }
	        } catch (IOException ioe) {
	            Log.e(ioe);
	            exception = true;
	        }

	        // A missing destination after the rename is also a failure, even when no exception was
	        // thrown.
	        if (exception || !Storage.exists(destinationFilename)) {
                Log.p("Download failed: " + sourceFilename);
                if (destinationFilename.endsWith(".exe") && Storage.exists(destinationFilename)) {
                	Storage.deleteObject(destinationFilename);
                }
		        firePropertyChange(new PropertyChangeEvent(this, sourceFilename, DOWNLOAD_IN_PROGRESS, DOWNLOAD_FAILED));
	        } else {
                Log.p("Download completed: " + sourceFilename);
		        firePropertyChange(new PropertyChangeEvent(this, sourceFilename, DOWNLOAD_IN_PROGRESS, DOWNLOAD_COMPLETED));
	        }
        }
    }

    public void firePropertyChange(PropertyChangeEvent event) 
    {
        // Iterates over a copy, so a listener that adds listeners during notification does not
        // disturb this loop.
        for (Enumeration e = new Vector(propertyChangeListeners).elements(); e.hasMoreElements();) {
        	PropertyChangeListener propertyChangeListener = (PropertyChangeListener)e.nextElement();
            propertyChangeListener.propertyChange(event);
        }
    }
}
