/*
 * Lets the customer pick preparations and side items for one menu item and returns the result as a
 * Selection. The constructor measures the widest label to choose a shared grid of columns and
 * button sizes. It then builds one ButtonGroup per preparation group and one for the item's sides.
 * Group listeners feed side changes into selectionMap through changeSelectedItems and recheck the
 * Save button through updateSave. saveSelection applies the same checks as updateSave, builds the
 * Selection and closes; the static show opens the modal and returns savedSelection, which stays
 * null unless a save passed.
 */
package com.selnoto.one.ui.kiosk;

import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.db.Mappable;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SelnotoScrollable;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.ui.ComboGroup;
import com.selnoto.touchscreen.ui.Item;
import com.selnoto.touchscreen.ui.Preparation;
import com.selnoto.touchscreen.ui.PreparationGroup;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.HashMap;

public class ItemModal extends Container {

    private final int m = Utilities.getMargin();
    private final SelnotoScrollable container = new SelnotoScrollable();
    /**
     * One group per preparation group, in item order; both validation methods walk this list.
     */
    private final ArrayList<ButtonGroup> preparationButtonGroups = new ArrayList<>();
    /**
     * Side selections keyed by item id. getSideCount sums their quantities, and saveSelection
     * copies the values.
     */
    private final HashMap<Long, Selection> selectionMap = new HashMap<>();
    private final SelnotoButton save;
    private final Item item;
    private ButtonGroup sideButtonGroup;
    private Selection savedSelection;

    public ItemModal(Item item) {
        super(new BorderLayout());

        Font buttonFont = Utilities.font(Configuration.getKioskSelectionScreenButtonFontSize(), "MainBold");
        Font titleFont = Utilities.font(Configuration.getKioskSelectionScreenCategoryFontSize(), "MainBold");
        Font requiredFont = Utilities.font(Configuration.getKioskSelectionScreenRequiredFontSize(), "MainBold");
        Font optionalFont = Utilities.font(Configuration.getKioskSelectionScreenRequiredFontSize(), "MainRegular");
        Font descriptionFont = Utilities.font(Configuration.getKioskSelectionScreenSelDescFontSize(), "MainBold");

        // Grid width is 95% of the content width minus eight margins, matching the container's
        // padding of four margins on each side.
        int totalWidth = Modal.getContentWidthFromPercentage(.95f) - m * 8;
        // Label width of twelve wide letters plus one font height; it is used below as the divisor
        // for the line count.
        int minWidth = buttonFont.stringWidth("WWWWWWWWWWWW") + buttonFont.getHeight();
        int maxWidth = 0;

        save = new SelnotoButton.Builder()
                .setText(ResourceBundle.getInstance().getString("SAVE").toUpperCase())
                .setBgColor(5290462)
                .addActionListener(ev -> saveSelection())
                .setMargin(m, 0, m, 0)
                .setFont(buttonFont)
                .build();

        SelnotoButton cancel = new SelnotoButton.Builder()
                .setFontColor(Integer.valueOf(789812))
                .setBgColor(14079708)
                .setText(ResourceBundle.getInstance().getString("CANCEL").toUpperCase())
                .setMargin(m, 0, 0, m)
                .addActionListener(ev -> Utilities.close(this))
                .setFont(buttonFont)
                .setMinWidth(Math.round(Utilities.getMinSide() * 0.2f))
                .setMinHeight(Math.round(Utilities.getMinSide() * 0.075f))
                .build();

        container.getAllStyles().setPadding(m * 4, m * 4, m * 4, m * 4);
        container.getAllStyles().setPaddingUnit((byte) 0);

        setSameSize(cancel, save);

        add("Center", container);
        add("South", BoxLayout.encloseXCenter(cancel, save));

        if (item.getPreparationGroups() != null) {
            for (PreparationGroup preparationGroup : item.getPreparationGroups()) {
                for (Preparation preparation : preparationGroup.getPreparations()) {
                    String name = preparation.getName();
                    Long charge = preparation.getCharge();
                    // A label with a non-zero charge includes the formatted price, so the width is
                    // measured on the full text plus one font height.
                    String s = charge != null && charge != 0 ? name + " (" + Utilities.formatCurrency(charge) + ")" : name;
                    maxWidth = Math.max(maxWidth, buttonFont.stringWidth(s) + buttonFont.getHeight());
                }
            }
        }

        if (item.getItems() != null) {
            for (Item i : item.getItems()) {
                // Side labels are measured with a " - WW" suffix and six font heights of extra
                // room, so a side needs more space than a preparation label with the same text.
                maxWidth = Math.max(maxWidth, buttonFont.stringWidth((i.getPrice() != 0  ? i.getName() + " (" + Utilities.formatCurrency(Long.valueOf(i.getPrice())) + ")" : i.getName()) + " - WW" ) + buttonFont.getHeight() * 6);
            }
        }

        // There are at least two columns. For example, totalWidth 1000, m 10, maxWidth 280 and
        // minWidth 200 give cols = floor(1000/300) = 3, lines = ceil(1.4) = 2, width = (1000-40)/3
        // = 320 and a height of three font heights.
        int cols = Math.max(2, (int) Math.floor((double) totalWidth / (maxWidth + m * 2)));
        int lines = (int) Math.ceil((float) maxWidth / minWidth);
        int width = (int) ((float) (totalWidth - m * 2 * (cols - 1)) / cols);
        int height = (lines + 1) * buttonFont.getHeight();

        if (item.getPreparationGroups() != null) {
            for (PreparationGroup prepGroup : item.getPreparationGroups()) {
                // Preparation groups only need Save rechecked; their picks are read back from the
                // groups when saving.
                ButtonGroup.Listener listener = (selected, index, mappable, quantity, prevItem) -> updateSave();
                ButtonGroup prepButtonGroup = new ButtonGroup(prepGroup, item, buttonFont, titleFont, cols, width, height, requiredFont, optionalFont);
                prepButtonGroup.getAllStyles().setMarginBottom(m * 3);
                preparationButtonGroups.add(prepButtonGroup);
                container.add(prepButtonGroup);
                prepButtonGroup.setListener(listener);
            }
        }

        if (item.getItems() != null && !item.getItems().isEmpty()) {
            // Side picks go through changeSelectedItems with the clicked item, its quantity, and
            // the item the group reports as replaced, passed as prevItem.
            ButtonGroup.Listener listener = (selected, index, mappable, quantity, prevItem) -> changeSelectedItems(new ArrayList<>(item.getItems()), 1, (Item) mappable, null, quantity, (Item) prevItem, descriptionFont);
            sideButtonGroup = new ButtonGroup(item, buttonFont, titleFont, cols, width, height, requiredFont);
            sideButtonGroup.getAllStyles().setMarginBottom(m * 3);
            container.add(sideButtonGroup);
            sideButtonGroup.setListener(listener);
        }

        // Must be assigned before updateSave, which reads item; calling updateSave any earlier
        // would hit a null field.
        this.item = item;
        updateSave();
    }

    /**
     * Finds the changed item, and the previous item if one is given, by id among items. A positive
     * quantity does one of three things: it updates an existing selection, opens a nested
     * ItemModal for an item with its own preparations or sides, or creates a plain Selection with
     * quantity 1. A zero quantity drops the selection and clears the button's description. Save is
     * rechecked at the end.
     */
    private void changeSelectedItems(ArrayList<Item> items, int num, Item changedItem, ComboGroup comboGroup, int quantity, Item prevItem, Font descriptionFont) {
        for (Item item : items) {
            if (item.getId() == changedItem.getId()) {
                if (quantity > 0) {
                    Selection s = selectionMap.get(item.getId());
                    // An existing entry only has its quantity changed, so a nested choice made
                    // earlier is kept.
                    if (s != null) {
                        s.setQuantity(quantity);
                    } else if ((item.getPreparationGroups() != null) || ((item.getSideCount() != null && item.getItems() != null && !item.getItems().isEmpty()))) {
                        // Items with their own preparations or sides open a nested selection modal
                        Selection newSelection = show(item);
                        // A null result means the nested modal closed without a passing save, so
                        // the side button is deselected to match selectionMap.
                        if (newSelection != null) {
                            newSelection.setName(item.getName());
                            newSelection.setMenu(item.getMenu());
                            newSelection.setItem(item.getId());
                            newSelection.setQuantity(1);
                            selectionMap.put(item.getId(), newSelection);
                            SelectableButton button = sideButtonGroup.getButton(item.getId());
                            button.setDescription(new SelectionDescription(newSelection, descriptionFont, 16777215));
                        } else {
                            sideButtonGroup.deselectItem(item.getId());
                        }
                        revalidate();
                    } else {
                        Selection newSelection = new Selection();
                        newSelection.setName(item.getName());
                        newSelection.setMenu(item.getMenu());
                        newSelection.setItem(item.getId());
                        newSelection.setQuantity(1);
                        // refId links the selection to a combo group when one is passed.
                        if (comboGroup != null) {
                            newSelection.setRefId(comboGroup.getId());
                        }
                        SelectableButton button = sideButtonGroup.getButton(item.getId());
                        button.setDescription(new SelectionDescription(newSelection, descriptionFont, 16777215));
                        selectionMap.put(item.getId(), newSelection);
                        revalidate();
                    }
                } else {
                    SelectableButton button = sideButtonGroup.getButton(item.getId());
                    button.setDescription(null);
                    selectionMap.remove(item.getId());
                }
            } else if (prevItem != null && item.getId() == prevItem.getId()) {
                SelectableButton button = sideButtonGroup.getButton(item.getId());
                selectionMap.remove(prevItem.getId());
                button.setDescription(null);
            }
            num++;
        }
        updateSave();
    }

    /**
     * Checks preparations first and sides only if the preparations pass. On failure it shows one
     * error notification and leaves the modal open; only when both checks pass is savedSelection
     * set and the modal closed.
     */
    private void saveSelection() {
        Selection selection = new Selection();
        boolean error = false;
        if (item.getPreparationGroups() != null) {
            PreparationGroup unsatisfiedPreparationGroup = getUnsatisfiedPreparationGroup();
            if (unsatisfiedPreparationGroup == null) {
                ArrayList<Long> preparationGroups = new ArrayList<>();
                ArrayList<Preparation> preparations = new ArrayList<>();
                for (ButtonGroup buttonGroup : preparationButtonGroups) {
                    PreparationGroup preparationGroup = buttonGroup.getPreparationGroup();
                    // Required groups with a minimum of zero are listed by id whether or not
                    // anything was picked in them.
                    if (preparationGroup.isRequired() && preparationGroup.getMinAllowed() == 0) {
                        preparationGroups.add(preparationGroup.getId());
                    }
                    // Picks from every group, required or not, go into one flat preparation list.
                    for (Mappable selected : buttonGroup.getSelected()) {
                        preparations.add((Preparation) selected);
                    }
                }
                selection.setPreparationGroups(preparationGroups);
                selection.setPreparations(preparations);
            } else {
                String[] params = {unsatisfiedPreparationGroup.getName()};
                new Notification(ResourceBundle.getInstance().getString("ERROR"), ResourceBundle.getInstance().getString("NOT_ENOUGH_SELECTED_MSG", params)).show();
                error = true;
            }
        }
        if (!error && item.getItems() != null) {
            // The side count is the sum of quantities: two of one side and one of another give 3,
            // which is compared with the item's side count.
            if (item.getSideCount() != null && getSideCount() < item.getSideCount()) {
                new Notification(ResourceBundle.getInstance().getString("ERROR"), ResourceBundle.getInstance().getString("NOT_ENOUGH_SIDES_MSG")).show();
                error = true;
            } else {
                selection.setSelections(new ArrayList<>(selectionMap.values()));
            }
        }
        if (!error) {
            savedSelection = selection;
            Utilities.close(this);
        }
    }

    private int getSideCount() {
        int sideCount = 0;
        for (Selection s : selectionMap.values()) {
            sideCount += s.getQuantity();
        }
        return sideCount;
    }

    /**
     * Returns the first required group, in list order, with fewer picks than its minimum, such as
     * a minimum of 2 with 1 picked. Returns null when every minimum is met or there are no groups.
     */
    private PreparationGroup getUnsatisfiedPreparationGroup() {
        PreparationGroup unsatisfiedPreparationGroup = null;
        for (ButtonGroup buttonGroup : preparationButtonGroups) {
            PreparationGroup preparationGroup = buttonGroup.getPreparationGroup();
            if (preparationGroup.isRequired() && preparationGroup.getMinAllowed() > buttonGroup.getSelected().size()) {
                unsatisfiedPreparationGroup = buttonGroup.getPreparationGroup();
                break;
            }
        }
        return unsatisfiedPreparationGroup;
    }

    /**
     * Mirrors the checks in saveSelection, so Save is enabled only when saving would pass; a null
     * side count means the number of sides doesn't matter.
     */
    private void updateSave() {
        if (getUnsatisfiedPreparationGroup() == null && (item.getSideCount() == null || getSideCount() >= item.getSideCount())) {
            save.setEnabled(true);
        } else {
            save.setEnabled(false);
        }
    }

    private Selection getSavedSelection() {
        return savedSelection;
    }

    /**
     * Opens the modal at 95 and returns the saved selection, which is null if the modal closed
     * through Cancel or without a passing save.
     */
    public static Selection show(Item item) {
        ItemModal itemModal = new ItemModal(item);
        new Modal(item.getName(), itemModal).show(95, true);
        return itemModal.getSavedSelection();
    }

}
