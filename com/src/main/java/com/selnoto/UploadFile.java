/*
 * Uploads a file from the app's home storage to the store's upload URL as a multipart form,
 * sending the store id, device UDID, terminal id and type along with the file. run() takes one of
 * two paths. On iOS it queues a MultipartRequest and waits for it. Elsewhere it builds the
 * multipart body by hand, streams it over a URLConnection and reports status and percentage events
 * through firePropertyChange. Before building that body, generateBoundary scans the file and
 * lengthens the boundary whenever it finds the boundary text after two hyphens. The filename is
 * kept relative to the app home path, and the file may be deleted after the upload.
 */
package com.selnoto;

import com.codename1.io.BufferedInputStream;
import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.codename1.io.MultipartRequest;
import com.codename1.io.NetworkManager;
import com.codename1.io.URL;
import com.codename1.io.Util;
import com.selnoto.one.SelnotoOne;
import com.selnoto.ordyximpl.PropertyChangeEvent;
import com.selnoto.ordyximpl.PropertyChangeListener;
import com.selnoto.touchscreen.Storage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Uploads a local file to the Selnoto server
 * 
 *
 */
public class UploadFile implements Runnable {

    /**
     * Default value for the "type" field, which is sent as a decimal string with each upload.
     */
    public static final int TYPE_LOG = 0; 

    /**
     * Status codes used as the old and new values of the filename-keyed PropertyChangeEvents fired
     * by the non-iOS upload path.
     */
    public static final int UPLOAD_REQUESTED = 0;
    public static final int UPLOAD_FAILED = 1;
    public static final int UPLOAD_IN_PROGRESS = 2;
    public static final int UPLOAD_COMPLETED = 3;
    
    
    /**
     * Path relative to the app home path once the constructor has run; each upload path puts the
     * home path back in front of it to open the file.
     */
    protected String filename = null;
    /**
     * When true the uploaded file is deleted from Storage once the upload finishes; the two paths
     * differ in when that happens.
     */
    protected boolean removeFile = false;
    protected int type = TYPE_LOG;
    protected Store store = null;
    protected Terminal terminal = null;
    /**
     * Listeners notified by firePropertyChange; addPropertyChangeListener keeps out entries that
     * are equal to ones already held.
     */
    protected Vector propertyChangeListeners = new Vector();
    /**
     * A value of -1 leaves the connection's default in place; these timeouts are applied only on
     * the non-iOS path.
     */
    protected int connectTimeout = -1;
    protected int readTimeout = -1;
    
    /**
     * @param filename
     */
    public UploadFile(Store store, Terminal terminal, String filename, int type){
    	// Delegates with removeFile false, so the file is kept after upload.
    	this(store, terminal, filename, type, false);
    }

    /**
     * @param filename
     * @param removeFile 
     */
    public UploadFile(Store store, Terminal terminal, String filename, int type, boolean removeFile){
        
    	FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
    	
    	this.store = store;
    	this.terminal = terminal;
    	this.filename = filename;
        this.type = type;
        this.removeFile = removeFile;
        
        if(this.filename.startsWith(fileSystemStorage.getAppHomePath())){
            this.filename = this.filename.substring(fileSystemStorage.getAppHomePath().length());
        }
        
        // Timeouts come from the configuration and can still be overridden with the setters before
        // run() is called.
        setConnectTimeout(com.selnoto.touchscreen.Configuration.getSocketConnectTimeout());
        setReadTimeout(com.selnoto.touchscreen.Configuration.getSocketReadTimeout());
    }
    
    /**
     * Get connect timeout
     * 
     * @return 
     */
    public int getConnectTimeout() {
    	
    	return connectTimeout;
    }

    /**
     * Set connect timeout 
     * 
     * @param timeout
     */
    public void setConnectTimeout(int timeout) {

    	this.connectTimeout = timeout;
    }

    /**
     * Get read timeout 
     * 
     * @return 
     */
    public int getReadTimeout() {
    	
    	return readTimeout;
    }

    /**
     * Set read timeout 
     * 
     * @param timeout
     */
    public void setReadTimeout(int timeout) {

    	this.readTimeout = timeout;
    }

    
    /**
     * @param propertyChangeListener 
     */
    public void addPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
     
        // Vector.contains compares with equals, so registering the same listener twice still gives
        // only one notification per event.
        if(!this.propertyChangeListeners.contains(propertyChangeListener)){
        	
            this.propertyChangeListeners.addElement(propertyChangeListener);
        }
    }
    
    /**
     * @see java.lang.Runnable#run()
     */
    public void run() {
  
        // iOS goes through the Codename One network queue; other platforms stream the body
        // manually, and only that path fires status and progress events.
        if(com.selnoto.touchscreen.Configuration.isIOS()){
            
            FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
            String file = this.filename;
            
            if(file.startsWith(fileSystemStorage.getAppHomePath())){
                
                file = file.substring(fileSystemStorage.getAppHomePath().length());
            }
            
            // Log which file is being uploaded
            Log.p("uploadFile: " + file);
            
            try {

                // Captured as a final local so the anonymous request can see it; null means the
                // file is kept.
                final String remove = this.removeFile ? file : null;
                
                MultipartRequest request = new MultipartRequest() {
                
                	@Override
                	protected void readResponse(InputStream input) throws IOException {
                        
                		// Deletion happens only when the response is handed to readResponse, so
                		// the file stays in place if the request never reaches that point; the
                		// response body itself is not read.
                		if(remove != null){
                            
                            Storage.deleteObject(remove);  
                        }
                	}
                };
                
                // The store id serves as the username and the device UDID as the password, the
                // same values the other path sends as form fields, but here they travel in the
                // query string.
                request.setUrl(com.selnoto.touchscreen.Configuration.getUploadFileUrl(this.store) + "?terminalId=" + this.terminal.getId() + "&type=" + Util.encodeUrl(Integer.toString(this.type)) + "&username=" + this.store.getId() + "&password=" + Util.encodeUrl(SelnotoOne.getUdid()));
                // The part is named "storeId-terminalId-file" and read from the absolute path
                // formed by prepending the home path again.
                request.addData(this.store.getId() + "-" + this.terminal.getId() + "-" + file, fileSystemStorage.getAppHomePath() + file,"text/plain");
                // Errors are only logged; no status event reaches the listeners on this path.
                request.addExceptionListener((ev) -> {
                    
                    if(ev.getError() != null){

                        Log.e(ev.getError());
                    }
                });
                        
                // Blocks the calling thread until the request completes, so run() returns only
                // after the upload has finished or failed.
                NetworkManager.getInstance().addToQueueAndWait(request);
                
            } catch(Exception e){

                Log.e(e);
            }
            
        } else {
            
            OutputStream out = null;
            DataOutputStream dout = null;
            BufferedInputStream bin = null;
            InputStream in = null;
            
            // Update the upload status
            int finalStatus = -1;
            
            // The header and footer are built in memory first so their sizes are known before the
            // connection is opened.
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            ByteArrayOutputStream footer = new ByteArrayOutputStream();
            
            try {
                
                FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
                
                // First status event, keyed by the filename: the status moves from
                // UPLOAD_REQUESTED to UPLOAD_IN_PROGRESS.
                firePropertyChange(new PropertyChangeEvent(this, this.filename, new Integer(UploadFile.UPLOAD_REQUESTED), new Integer(UploadFile.UPLOAD_IN_PROGRESS)));
                
                URL url = new URL(com.selnoto.touchscreen.Configuration.getUploadFileUrl(this.store));
                URL.URLConnection con = url.openConnection();
                
                int b = -1;
                byte[] buf = new byte[8192];
                int len = 0;
                int fileSize = 0;
                int totalSize = 0;
                int read = 0;
                int percentage = 0;
                
                String lineEnd = "\r\n";
                String twoHyphens = "--";
                // Reads the whole file once before upload; if the file cannot be opened, the
                // exception reaches the catch below and the upload is marked UPLOAD_FAILED.
                String boundary = generateBoundary(this.filename);
  
                if(Storage.exists(this.filename)){
                
                    // Upload the username
                        
                    header.write((twoHyphens + boundary + lineEnd).getBytes());
                    // Each form field is written the same way: a delimiter line, a disposition
                    // line, a blank line, the value, then CRLF.
                    header.write(("Content-Disposition: form-data; name=\"username\"" + lineEnd).getBytes());
                    header.write(lineEnd.getBytes());
                    header.write((Long.toString(this.store.getId())).getBytes());
                    header.write(lineEnd.getBytes());
                    
                    // Upload the password
                        
                    header.write((twoHyphens + boundary + lineEnd).getBytes());
                    header.write(("Content-Disposition: form-data; name=\"password\"" + lineEnd).getBytes());
                    header.write(lineEnd.getBytes());
                    // String concatenation turns a null UDID into the text "null" instead of
                    // throwing.
                    header.write(("" + SelnotoOne.getUdid()).getBytes());
                    header.write(lineEnd.getBytes());
      
                    header.write((twoHyphens + boundary + lineEnd).getBytes());
                    header.write(("Content-Disposition: form-data; name=\"terminalId\"" + lineEnd).getBytes());
                    header.write(lineEnd.getBytes());
                    header.write(Long.toString(this.terminal.getId()).getBytes());
                    header.write(lineEnd.getBytes());
                        
                    header.write((twoHyphens + boundary + lineEnd).getBytes());
                    header.write(("Content-Disposition: form-data; name=\"type\"" + lineEnd).getBytes());
                    header.write(lineEnd.getBytes());
                    header.write(Integer.toString(this.type).getBytes());
                    header.write(lineEnd.getBytes());
                        
                    header.write((twoHyphens + boundary + lineEnd).getBytes());
                    // The file part has no Content-Type line, so the blank line written next
                    // immediately precedes the raw file bytes.
                    header.write(("Content-Disposition: form-data; name=\"upload\"; filename=\"" + this.store.getId() + "-" + this.terminal.getId() + "-" + this.filename + "\"" + lineEnd).getBytes());
                    header.write(lineEnd.getBytes());

                    // Send a termination message
                    footer.write(lineEnd.getBytes());
                    // The leading CRLF ends the file content and "--boundary--" closes the
                    // multipart body.
                    footer.write((twoHyphens + boundary + twoHyphens + lineEnd).getBytes());
                
                    // The length is cast to int and used as the divisor for percentage; an empty
                    // file never enters the read loop, so there is no division by zero.
                    fileSize = (int) Storage.getLength(this.filename);
                    totalSize = fileSize + header.size() + footer.size();
 
                    if(this.connectTimeout != -1){
                    	con.setConnectTimeout(this.connectTimeout); 
                    }
                
                    if(this.readTimeout != -1){
                    	con.setReadTimeout(this.readTimeout); 
                    }
                
                    // Output must be enabled before getOutputStream, and input before
                    // getInputStream reads the server's reply.
                    con.setDoInput(true);
                    con.setDoOutput(true);
                    con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                    con.connect();
                    out = con.getOutputStream();
                    dout = new DataOutputStream(out);

                    try(InputStream inputStream = fileSystemStorage.openInputStream(fileSystemStorage.getAppHomePath() + this.filename)) {
                        
                        bin = new BufferedInputStream(inputStream);
                        
                        dout.write(header.toByteArray());
                
                        // Upload the data of the file
                        while((len = bin.read(buf, 0, buf.length)) > 0){

                            int oldPercentage = percentage;
                            read += len;
                            // The long cast keeps read*100 from overflowing for files over about
                            // 21 MB; for example, with fileSize 20000 the first 8192-byte chunk
                            // gives 819200/20000 = 40.
                            percentage = (int) (((long) read * 100) / fileSize);

                            dout.write(buf, 0, len);

                            // Fires once per chunk, even when the percentage has not changed, with
                            // "%" as the property name.
                            firePropertyChange(new PropertyChangeEvent(this, "%", new Integer(oldPercentage), new Integer(percentage)));
                        }
            
                        dout.write(footer.toByteArray());
                    
                        // The body must be flushed before the response is requested below.
                        dout.flush();
                
                        // Update the upload status, we will be done with this after we close in the finally block
                        finalStatus = UploadFile.UPLOAD_COMPLETED;
                        
                        in = con.getInputStream();
                    }
                } else {
                    
                    // A missing file is reported as an exception whose message is the filename,
                    // which leads to UPLOAD_FAILED.
                    throw new Exception(this.filename);
                }
                
            } catch(Exception e){

                // Update the upload status
                finalStatus = UploadFile.UPLOAD_FAILED;
 
                // Any failure, including one from getInputStream after finalStatus was set to
                // UPLOAD_COMPLETED, overwrites the status with UPLOAD_FAILED.
                Log.e(e);
                
            } finally {

                // An exception while closing is ignored but skips the remaining closes in this
                // block.
                try {
                    
                    if(dout != null){
                        dout.close();
                    }
                    
                    if(out != null){
                        out.close();
                    }
                    
                    if(bin != null){
                        bin.close();
                    }
                    
                    if(in != null){
                        in.close();
                    }

                } catch(Exception e){}
                
                // On this path the file is deleted whether the upload succeeded or failed.
                if(this.removeFile){

                    Storage.deleteObject(this.filename);                    
                }

                // The status stays -1 only if a Throwable that is not an Exception escapes the
                // try, in which case no final event is fired.
                if(finalStatus != -1){
                    
                    firePropertyChange(new PropertyChangeEvent(this, this.filename, new Integer(UploadFile.UPLOAD_IN_PROGRESS), new Integer(finalStatus)));
                }
            }
        }
    }

    /** 
     * @param propertyChangeEvent 
     */
    public void firePropertyChange(PropertyChangeEvent propertyChangeEvent){
        
        // Enumerates a copy, so a listener that registers another listener during a callback does
        // not disturb this pass; listeners run on the caller's thread in registration order.
        for(Enumeration l = new Vector(this.propertyChangeListeners).elements(); l.hasMoreElements();){
            
            PropertyChangeListener listener = (PropertyChangeListener)l.nextElement();
            
            listener.propertyChange(propertyChangeEvent);
        }
    }
    
    /**
     * Simply make sure the boundary is not found in the document and if so we
     * extend it until it is also not found.
     * 
     * @param filename
     * @return
     * @throws Exception 
     */
    private String generateBoundary(String filename) throws Exception {
        
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
        BufferedInputStream bin = null;
        // The boundary is a run of asterisks that only grows, by one asterisk at a time, while the
        // file is scanned.
        String boundary = "*****";
        int b = -1;

        // Only the first byte is compared, which works because every character of the boundary is
        // the same.
        int boundaryByte = boundary.getBytes()[0];
        int hyphenByte = "-".getBytes()[0];

        int boundaryLength = boundary.length();
        int numberOfHyphens = 0;
        int boundaryLengthFound = 0;
        
        // If the file cannot be opened the exception propagates to the caller; the finally block
        // below still closes the buffered stream.
        try (InputStream inputStream = fileSystemStorage.openInputStream(fileSystemStorage.getAppHomePath() + filename)) {
            bin = new BufferedInputStream(inputStream);
            
            while((b = bin.read()) != -1){
                
                if(b == hyphenByte){
                     
                    // We can have our boundary at the start of the document or after
                    // a \r\n but either way it is always preceded by a double hyphen.
                    if(numberOfHyphens == 0 || numberOfHyphens == 1){
                        numberOfHyphens++;
                    }
                } else {
                    
                    // Asterisks count toward a match only after two hyphens; a hyphen seen during
                    // a match neither resets nor advances the counts.
                    if(numberOfHyphens == 2 && b == boundaryByte){
                        boundaryLengthFound++;
                      
                        // boundaryLengthFound is not reset after a match, so a longer run keeps
                        // growing the boundary: "--*******" yields lengths 6, 7 and then 8, which
                        // is one longer than the run.
                        if(boundaryLengthFound == boundaryLength){
                        
                            // Since we know we have reached the end of this match
                            // we can extend the boundary and be sure not to be
                            // matching on the extension
                            boundary = boundary + boundary.substring(0,1);
                            
                            // We want to extend the match length so we use the same
                            // number we have found which is boundaryLength + 1.
                            boundaryLength++;
                        }
                    } else {
                    
                        // Reset the counter since we didn't find the end or the beginning.
                        numberOfHyphens = 0;
                        // Any other byte starts the search over, so a boundary must begin again
                        // with two hyphens.
                        boundaryLengthFound = 0;
                    }
                }
            }
        } finally {
            
            try {
                
                if(bin != null){
                    bin.close();
                }

            } catch(Exception e){}
        }
        
        // With no matching run in the file, the initial five asterisks are returned unchanged.
        return boundary;
    }
}
