/*
 * Records the outcome of an operation as an error flag, an optional numeric code, a message, a
 * nested Mappable and an exception. read and write turn it into and out of a map through
 * MappingFactory. Only the exception's message is written, so read rebuilds it as a plain
 * Exception carrying that text.
 */
package com.selnoto.util;

import com.selnoto.db.Mappable;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

public class Status extends MappableAdapter {
	protected boolean error = false;
    protected Integer code;
    protected String message = null;
    protected Mappable status = null;
    protected Exception exception = null;

    public Status() {}
	
    /**
     * Copies references through copyProperties, so the nested status and the exception are shared
     * with the source.
     */
    public Status(Status _status) {
    	copyProperties(_status);
    }
    
    public Status(boolean error, String message, Mappable status) {
        this.error = error;
        this.message = message;
        this.status = status;
    }

	/**
	 * @param isError
	 * @param code
	 * @param message
	 */
	public Status(boolean isError, int code, String message) {
		this(isError, message, null);
		this.code = code;
	}
	
	/**
	 * @param isError
	 * @param code
	 * @param message
	 * @param status
	 */
	public Status(boolean isError, int code, String message, Mappable status) {
		this(isError, message, status);
		this.code = code;
	}
    
	/**
	 * @param isError
	 * @param message
	 * @param status
	 * @param exception
	 */
	public Status(boolean isError, String message, Mappable status, Exception exception) {
		this(isError, message, status);
		this.exception = exception;
	}
	
	/**
	 * @param isError
	 * @param code
	 * @param message
	 * @param status
	 * @param exception
	 */
	public Status(boolean isError, int code, String message, Mappable status, Exception exception) {
		this(isError, code, message, status);
		this.exception = exception;
	}
	
	/* (non-Javadoc)
	 * @see com.selnoto.db.MappableAdapter#read(com.selnoto.db.MappingFactory, java.util.Map)
	 */
	public void read(MappingFactory factory, Map map) throws Exception {
		super.read(factory, map);
		setError(factory.getBoolean(map,"error"));
		setCode(factory.getInteger(map,"code"));
		setMessage(factory.getString(map, "message"));
		if (map.get("status") != null) {
			// The nested map is rebuilt by the factory as a Mappable; this assumes the factory can
			// work out the concrete type.
			setStatus(factory.create(Mappable.class, (Map)map.get("status")));
		}
		
		if (map.get("exception") != null) {
			// The original exception class and stack trace do not survive a write and read.
			setException(new Exception(factory.getString(map, "exception")));
		}
	}
    
	/*
	 * (non-Javadoc)
	 *  
	 * @see com.selnoto.db.Mappable#write(com.selnoto.db.MappingFactory)
	 */
	public Map write(MappingFactory factory, boolean forStorage) {
		Map map = super.write(factory, forStorage);
		
		factory.put(map, "error", isError());
		factory.put(map, "code", getCode());
		factory.put(map, "message", getMessage());
		
		if (status != null) {
			map.put("status", this.status.write(factory, forStorage));
		}
		
		if (exception != null) {
			factory.put(map, "exception", exception.getMessage());
		} 
		
		return map;
	}
	
	/**
	 * Goes through getMessage, so if the source has no message but does have an exception, the
	 * copy gets the exception text as an explicit message.
	 */
	public void copyProperties(Status status) {
		error = status.isError();
		code = status.getCode();
		message = status.getMessage();
		this.status = status.getStatus();
		exception = status.getException();
	}

	public void reset() {
		error = false;
		code = null;
		message = null;
		status = null;
		exception = null;
	}
	
    /**
     * Reflects only the error flag; the code and the exception are ignored.
     */
    public boolean isSuccess() {
		return !error;
	}

	public boolean isError() {
        return error;
    }

	public void setError(boolean error) {
		this.error = error;
	}

    
    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
		this.code = code;
	}
    
    public String getMessage() {
        // Falls back in order: the stored message, then null if there is no exception, then the
        // exception's message, then its toString. For example, a null message with new Exception()
        // gives "java.lang.Exception".
        return message == null ? exception == null ? null : exception.getMessage() == null ? exception.toString() : exception.getMessage() : message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void appendMessage(String message) {
    	// Reads the field, not getMessage, so exception text is never merged in. Appending "B" to
    	// "A" gives "A\n\nB"; a null or empty message is replaced.
    	if (this.message != null && !this.message.isEmpty()) {
        	this.message += "\n\n" + message; 
    	} else {
    		this.message = message;
    	}
    }

	public Mappable getStatus() {
		return status;
	}

	public void setStatus(Mappable status) {
		this.status = status;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}
}
