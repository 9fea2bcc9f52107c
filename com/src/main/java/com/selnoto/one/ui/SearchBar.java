/*
 * Shows a modal prompt with one text input hinted with the bar code label and a search button.
 * Pressing the button sets submitted and closes the modal, and show then returns the entered text,
 * or null if the modal was closed any other way.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Container;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.util.ResourceBundle;

public class SearchBar extends Container {
    private final int margin = Utilities.getMargin();
    private SelnotoInput input;
    private SelnotoButton search;
    private boolean submitted;

    public SearchBar() {
        super(BoxLayout.xCenter());

        input = new SelnotoInput(SelnotoInput.STRING, "", ResourceBundle.getInstance().getString("BAR_CODE"), null, null);
        search = new SelnotoButton.Builder().setIcon("search").setSquare().setMargin(0, 0, margin, 0).addActionListener(new ActionListener<ActionEvent>() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                submit();
            }
        }).build();
        
        input.getAllStyles().setMargin(0, 0, 0, 0);
        
        addAll(input, search);
    }
    
    public void submit() {
        submitted = true;
        Utilities.close(this);
    }

    public boolean isSubmitted() {
        return submitted;
    }
    
    public String getText() {
        return input.getText();
    }

    /**
     * Returns the input text only after the search button was pressed; any other close gives null.
     */
    public static String show(String titleText) {
        SearchBar searchBar = new SearchBar();
        new Modal(titleText, searchBar).show();
        if (searchBar.isSubmitted()) {
            return searchBar.getText();
        }
        return null;
    }
}
