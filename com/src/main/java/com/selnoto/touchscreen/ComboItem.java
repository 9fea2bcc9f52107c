/*
 * Combo item that manages local media files. Before a reread it deletes the icon, Olo icon and
 * video files whose stored path is changing. It maps each stored path to a file under ./icons/ or
 * ./videos/ and reads that file's size and timestamp.
 */
package com.selnoto.touchscreen;

import com.selnoto.db.MappingFactory;
import com.selnoto.one.Log;

import java.util.Map;

public class ComboItem extends com.selnoto.ComboItem {

    protected ComboItem(long id) {
        super();
        this.id = id;
    }

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        // Old files are removed only once the store is loaded. A changed, cleared or missing key
        // in the map counts as different and deletes the file. Delete failures are logged and the
        // read continues.
        if (Manager.getStore().isLoaded()) {
            if (this.getIconPath() != null 
            && !this.getIconPath().isEmpty() 
            && !this.getIconPath().equals((String)map.get("iconPath"))
            ) {
                try {
                    Selnoto.deleteFile(this.getIconFullPath());
                } catch (Exception ex) {
                    Log.e(ex);
                }
            }

            if (this.getOloIconPath() != null 
            && !this.getOloIconPath().isEmpty() 
            && !this.getOloIconPath().equals((String)map.get("oloIconPath"))
            ) {
                try {
                    Selnoto.deleteFile(this.getOloIconFullPath());
                } catch (Exception ex) {
                    Log.e(ex);
                }
            }

            if (this.getVideoPath() != null 
            && !this.getVideoPath().isEmpty() 
            && !this.getVideoPath().equals((String)map.get("videoPath"))
            ) {
                try {
                    Selnoto.deleteFile(this.getVideoFullPath());
                } catch (Exception ex) {
                    Log.e(ex);
                }
            }

        }

        // The parent read runs after the cleanup, because the checks above need the old paths.
        super.read(factory, map);        
    }
    
    @Override
    public String toString(){
        return name;
    }

    /**
     * Returns -1 without a video path; otherwise Selnoto.getFileSize of the full path. The
     * last-modified and icon getters below follow the same pattern.
     */
    public long getVideoSize() {
        return ((this.getVideoPath() != null && !this.getVideoPath().isEmpty())? Selnoto.getFileSize(this.getVideoFullPath()):-1);
    }

    public long getVideoLastModified() {
        return ((this.getVideoPath() != null && !this.getVideoPath().isEmpty())? Selnoto.getFileLastModified(this.getVideoFullPath()):-1);
    }

    /**
     * For example, video path "intro.mp4" gives "./videos/intro.mp4"; a null or empty path gives
     * null.
     */
    public String getVideoFullPath() {
        return ((this.getVideoPath() != null && !this.getVideoPath().isEmpty())? "./videos/" + this.getVideoPath():null);
    }

    public long getIconSize() {
        return ((this.getIconPath() != null && !this.getIconPath().isEmpty())? Selnoto.getFileSize(this.getIconFullPath()):-1);
    }

    public long getIconLastModified() {
        return ((this.getIconPath() != null && !this.getIconPath().isEmpty())? Selnoto.getFileLastModified(this.getIconFullPath()):-1);
    }

    public String getIconFullPath() {
        return ((this.getIconPath() != null && !this.getIconPath().isEmpty())? "./icons/" + this.getIconPath():null);
    }

    public long getOloIconSize() {
        return ((this.getOloIconPath() != null && !this.getOloIconPath().isEmpty())? Selnoto.getFileSize(this.getOloIconFullPath()):-1);
    }

    public long getOloIconLastModified() {
        return ((this.getOloIconPath() != null && !this.getOloIconPath().isEmpty())? Selnoto.getFileLastModified(this.getOloIconFullPath()):-1);
    }

    /**
     * The Olo icon shares the ./icons/ directory with the regular icon.
     */
    public String getOloIconFullPath() {
        return ((this.getOloIconPath() != null && !this.getOloIconPath().isEmpty())? "./icons/" + this.getOloIconPath():null);
    }

}
