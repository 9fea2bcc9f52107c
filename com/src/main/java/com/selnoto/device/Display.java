/*
 * Commands for a character display device: cursor movement and visibility, scrolling and overwrite
 * modes, clearing, brightness, character set, and text output. Every operation can fail with
 * IOException. init is the setup call an implementation provides.
 */
package com.selnoto.device;

import java.io.IOException;

public interface Display {
    public void init() throws IOException;
    public void cursorRight() throws IOException;
    public void cursorLeft() throws IOException;
    public void cursorUp() throws IOException;
    public void cursorDown() throws IOException;
    public void cursorHome() throws IOException;
    public void cursorLeftMost() throws IOException;
    public void cursorRightMost() throws IOException;
    public void cursorBottom() throws IOException;
    public void cursor(boolean visible) throws IOException;
    /**
     * Moves the cursor to the given row and column; the valid ranges depend on the implementation.
     */
    public void cursor(int row, int column) throws IOException;
    public void scrollVertical() throws IOException;
    public void scrollHorizontal() throws IOException;
    public void overwrite() throws IOException;
    public void clearDisplay() throws IOException;
    public void clearCursor() throws IOException;
    public void brightness(int level) throws IOException;
    public void setIntCharSet(int charSet) throws IOException;
    public void scroll(String data) throws IOException;
    public void write(String data) throws IOException;
    public void writeUp(String data) throws IOException;
    public void writeDown(String data) throws IOException;
    public void time() throws IOException;
}
