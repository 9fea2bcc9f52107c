/*
 * Builds a titled block of kiosk buttons from one of three sources (a combo group's items, an
 * item's side items, or a preparation group's preparations), laid out in rows of cols buttons, and
 * tracks which of them are chosen. Toggle buttons send taps to setSelected, which enforces max by
 * dropping the lowest-positioned selection. Quantity buttons report through quantityChanged. Both
 * paths keep the shared selected list ordered by each button's index in its source list and notify
 * the Listener. selectPreparationList and selectSelectionList restore earlier choices, and min and
 * max hold the pick limits shown beside the title.
 */
package com.selnoto.one.ui.kiosk;

import com.codename1.components.SpanLabel;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.selnoto.db.Mappable;
import com.selnoto.one.ui.Notification;
import com.selnoto.touchscreen.ui.ComboGroup;
import com.selnoto.touchscreen.ui.Item;
import com.selnoto.touchscreen.ui.Preparation;
import com.selnoto.touchscreen.ui.PreparationGroup;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Group of selectable buttons with a title */
public class ButtonGroup extends Container {
	/**
	 * Spacing unit: every button gets m*2 top margin, and each button not in a row's first column
	 * also gets m*2 left margin.
	 */
	private final int m = Utilities.getMargin();

	private final Container titleBox = new Container(new FlowLayout());
	/**
	 * Chosen buttons, kept sorted by their buttonPos value through addSelected rather than by the
	 * order they were picked.
	 */
	private final ArrayList<SelectableButton> selected = new ArrayList<SelectableButton>();
	/**
	 * Keyed by item or preparation id; a duplicate id overwrites the earlier button here, while
	 * buttons and buttonPos still hold both.
	 */
	private final HashMap<Long, SelectableButton> buttonMap = new HashMap<Long, SelectableButton>();
	/**
	 * Index of each button in its source list, used only to order the selected list.
	 */
	private final HashMap<SelectableButton, Integer> buttonPos = new HashMap<SelectableButton, Integer>();
	/**
	 * Construction order; its indexOf result is the index handed to the Listener.
	 */
	private final ArrayList<SelectableButton> buttons = new ArrayList<SelectableButton>();
	private final Label required = new Label();
	private final Container grid = new Container(BoxLayout.y());
	private final SpanLabel title = new SpanLabel();
	/**
	 * A null max means setSelected never evicts a selection; both limits stay null unless a
	 * constructor sets them.
	 */
	private Integer max;
	private Integer min;
	private ComboGroup comboGroup;
	private PreparationGroup preparationGroup;
	private Item item;
	
	/**
	 * Null until setListener is called; both notification paths skip the callback while it is
	 * null.
	 */
	private Listener listener;
	
	/**
	 * Listens for select changes
	 */
	public interface Listener {
		
		/**
		 * When the select changes
		 * 
		 * @param selected
		 * @param index
		 * @param mappable
		 * @param quantity
		 * @param previous 
		 */
		public void selectChanged(ArrayList<Mappable> selected, int index, Mappable mappable, int quantity, Mappable previous);
	}
	
	/**
	 * Create a new button group.
	 * 
	 * @param buttonFont
	 * @param titleFont
	 * @param cols
	 * @param width
	 * @param height
	 * @param requiredFont
	 */
	public ButtonGroup(Font buttonFont, Font titleFont, int cols, int width, int height, Font requiredFont) {
		super(new BorderLayout());
		title.getTextAllStyles().setFont(titleFont);
		title.getTextAllStyles().setFgColor(0x0c0d34);
		
		required.getAllStyles().setFont(requiredFont);
		required.getAllStyles().setFgColor(0x50b9de);
		required.getAllStyles().setMarginLeft(m);
		// Shifts the required label down so it sits centred against the taller title, e.g. title
		// height 40 and label height 24 gives (40-24)/2 = 8.
		required.getAllStyles().setMarginTop((titleFont.getHeight()-requiredFont.getHeight())/2);

		titleBox.add(title);
		titleBox.add(required);
		add(BorderLayout.NORTH, titleBox);
		add(BorderLayout.SOUTH, grid);
	}
	

	/**
	 * Add combo items
	 * 
	 * @param comboGroup
	 * @param combo
	 * @param buttonFont
	 * @param titleFont
	 * @param cols
	 * @param width
	 * @param height
	 * @param requiredFont
	 */
	public ButtonGroup(ComboGroup comboGroup, Item combo, Font buttonFont, Font titleFont, int cols, int width, int height, Font requiredFont) {
		this(buttonFont, titleFont, cols, width, height, requiredFont);
		List<Item> items = comboGroup.getItems();
		Container row = new Container(BoxLayout.x());
		title.setText(comboGroup.getName());

		// An item count of exactly one uses single-choice toggle buttons; any other count uses
		// quantity buttons so one item can be counted several times.
		if(comboGroup.getItemCount() == 1) {
			for (int i = 0; i < items.size(); i++) {
				Item item = items.get(i);
				String name = item.getName();

				final SelnotoSpanButton itemButton = new SelnotoSpanButton.Builder().
						setText(name).
						setFont(buttonFont).
						setBgColor(0xffffff).
						setFontColor(0x0c0d34).
						setPressedBgColor(0x0c0d34).
						setPressedFontColor(0xffffff).
						build();

				itemButton.setMappable(item);
				itemButton.setFixedWidth(width);
				itemButton.setActionListener(ev -> {
					setSelected(itemButton);
				});
				itemButton.getAllStyles().setMarginTop(m*2);

				// Only the first button of each row skips the left margin; with cols 3 that is i =
				// 0, 3, 6.
				if (i%cols != 0) {
					itemButton.getAllStyles().setMarginLeft(m*2);
				}
				row.add(itemButton);
				
				buttonMap.put(item.getId(), itemButton);
				buttons.add(itemButton);
				buttonPos.put(itemButton, i);
				// Re-equalises sizes over every button built so far on each pass, so the last pass
				// covers the whole group.
				SelnotoSpanButton[] a = new SelnotoSpanButton[buttonMap.size()];
				setSameSize(buttonMap.values().toArray(a));
				
				// Closes a row after every cols buttons (with cols 3, after i = 2 and 5); a partly
				// filled last row is added after the loop.
				if ((i+1)%cols == 0) {
					grid.add(row);
					row = new Container(BoxLayout.x());
				}
				
				// Disabled when the item is invalid or has exactly zero available; a null
				// availability leaves the button enabled.
				if(!item.isValid() || (item.getAvailable() != null && item.getAvailable().intValue() == 0)) {
					itemButton.setEnabled(false);
				}
			}	
		} else {
			// Every quantity button is added to this one group, built with the combo's item count;
			// adjustMaximums runs once after all buttons are added.
			com.selnoto.one.ui.kiosk.QuantitySpanButton.Group group = new com.selnoto.one.ui.kiosk.QuantitySpanButton.Group(comboGroup.getItemCount());
			for (int i = 0; i < items.size(); i++) {
				Item item = items.get(i);
				String name = item.getName();

				final QuantitySpanButton itemButton = new QuantitySpanButton.Builder().
						setText(name).
						setFont(buttonFont).
						setBgColor(0xffffff).
						setFontColor(0x0c0d34).
						setPressedBgColor(0x0c0d34).
						setPressedFontColor(0xffffff).
						build();

				itemButton.setMappable(item);
				itemButton.setFixedWidth(width);
				itemButton.addListener((oldQuantity, newQuantity) -> {
					quantityChanged(itemButton, newQuantity);
				});
				itemButton.getAllStyles().setMarginTop(m*2);

				if (i%cols != 0) {
					itemButton.getAllStyles().setMarginLeft(m*2);
				}
				row.add(itemButton);
				
				buttonMap.put(item.getId(), itemButton);
				buttons.add(itemButton);
				buttonPos.put(itemButton, i);
				QuantitySpanButton[] a = new QuantitySpanButton[buttonMap.size()];
				setSameSize(buttonMap.values().toArray(a));
				
				if ((i+1)%cols == 0) {
					grid.add(row);
					row = new Container(BoxLayout.x());
				}
				group.add(itemButton);
				
				// An invalid item gets a maximum of 0 and shows an unavailable notification when
				// tapped while disabled.
				if (!item.isValid()) {
					itemButton.setDisabledListener(ev -> {
						new Notification(ResourceBundle.getInstance().getString("ERROR"), ResourceBundle.getInstance().getString("ITEM_UNAVAILABLE")).show();
					});
					itemButton.setAbsoluteMax(0);
				} else if (item.getAvailable() != null) {

					if (item.getAvailable() == 0) {
						itemButton.setDisabledListener(ev -> {
							new Notification(ResourceBundle.getInstance().getString("ERROR"), ResourceBundle.getInstance().getString("ITEM_UNAVAILABLE")).show();
						});
					}
					// Caps the button at the stock on hand only when stock is below the item
					// count, e.g. count 3 and stock 2 gives cap 2, while stock 5 leaves it
					// uncapped.
					if (item.getAvailable() < comboGroup.getItemCount()) {
						itemButton.setAbsoluteMax(item.getAvailable());
					}
				}
			}
			group.adjustMaximums();
		}

		if (row.getComponentCount() > 0) {
			grid.add(row);
		}

		// The localized count text has its periods stripped and is wrapped in parentheses; a combo
		// requires exactly its item count, so min and max are equal.
		String[] params = new String[1];
		params[0] = Integer.toString(comboGroup.getItemCount());
		required.setText("(" +StringUtils.replace(ResourceBundle.getInstance().getString("COMBO_GROUP_ITEMS_INCLUDED", params), ".", "") + ")");

		max = comboGroup.getItemCount();
		min = comboGroup.getItemCount();
		this.comboGroup = comboGroup;
	}

	/**
	 * Create a new button group for side items.
	 * 	
	 * @param item
	 * @param buttonFont
	 * @param titleFont
	 * @param cols
	 * @param width
	 * @param height
	 * @param requiredFont
	 */
	public ButtonGroup(Item item, Font buttonFont, Font titleFont, int cols, int width, int height, Font requiredFont) {  
		this(buttonFont, titleFont, cols, width, height, requiredFont);
		List<Item> sides = item.getItems();
		Container row = new Container(BoxLayout.x());
		title.setText(ResourceBundle.getInstance().getString("SIDES"));

		for (int i = 0; i < sides.size(); i++) {
			Item side = sides.get(i);
			// The price is appended only when it is nonzero.
			String name = side.getPrice() != 0? side.getName() + " (" + Utilities.formatCurrency(side.getPrice()) + ")" : side.getName();

			final QuantitySpanButton sideButton = new QuantitySpanButton.Builder().
					setText(name).
					setFont(buttonFont).
					setBgColor(0xffffff).
					setFontColor(0x0c0d34).
					setPressedBgColor(0x0c0d34).
					setPressedFontColor(0xffffff).
					build();

			sideButton.setMappable(side);
			sideButton.setFixedWidth(width);
			sideButton.addListener((oldQuantity, newQuantity) -> {
				quantityChanged(sideButton, newQuantity);
			});
			sideButton.getAllStyles().setMarginTop(m*2);

			if (i%cols != 0) {
				sideButton.getAllStyles().setMarginLeft(m*2);
			}
			row.add(sideButton);

			buttonMap.put(side.getId(), sideButton);
			buttons.add(sideButton);
			buttonPos.put(sideButton, i);
			if ((i+1)%cols == 0) {
				grid.add(row);
				row = new Container(BoxLayout.x());
			}
		}
			
		if (row.getComponentCount() > 0) {
			grid.add(row);
		}

		// With no side count, min and max stay null and the sides have no pick limit.
		if (item.getSideCount() > 0) {
			String[] params = new String[1];
			params[0] = Integer.toString(item.getSideCount());
			required.setText("(" +StringUtils.replace(ResourceBundle.getInstance().getString("SIDE_ITEMS_INCLUDED", params), ".", "") + ")");  
			min = item.getSideCount();
			max = item.getSideCount();
		}
		QuantitySpanButton[] a = new QuantitySpanButton[buttonMap.size()];
		setSameSize(buttonMap.values().toArray(a));
		this.item = item;
		this.listener = listener;
	}
	
	/**
	 * Create a new Button Group
	 * @param preparationGroup
	 * @param item
	 * @param buttonFont
	 * @param titleFont
	 * @param cols
	 * @param width
	 * @param height
	 * @param requiredFont
	 * @param optionalFont
	 */
	public ButtonGroup(PreparationGroup preparationGroup, Item item, Font buttonFont, Font titleFont, int cols, int width, int height, Font requiredFont, Font optionalFont) {  
		this(buttonFont, titleFont, cols, width, height, requiredFont);
		List<Preparation> preps = preparationGroup.getPreparations();
		Container row = new Container(BoxLayout.x());
		title.setText(preparationGroup.getName());  
		
		// A non-required group shows an extra optional label after the required label in the title
		// row.
		if(!preparationGroup.isRequired()) {
			Label optional = new Label(ResourceBundle.getInstance().getString("OPTIONAL"));
		
			optional.getAllStyles().setFont(optionalFont);
			optional.getAllStyles().setFgColor(0x50b9de);
			optional.getAllStyles().setMarginLeft(m);
			optional.getAllStyles().setMarginTop((titleFont.getHeight()-optionalFont.getHeight())/2);
			titleBox.add(optional);
		}

		for (int i = 0; i < preps.size(); i++) {
			Preparation prep = preps.get(i);
			// The charge is shown only when it is present and nonzero.
			String name = prep.getCharge() != null && prep.getCharge() != 0? prep.getName() + " (" + Utilities.formatCurrency(prep.getCharge()) + ")" : prep.getName();

			final SelnotoSpanButton prepButton = new SelnotoSpanButton.Builder().
					setText(name).
					setFont(buttonFont).
					setBgColor(0xffffff).
					setFontColor(0x0c0d34).
					setPressedBgColor(0x0c0d34).
					setPressedFontColor(0xffffff).
					build();

			prepButton.setMappable(prep);
			prepButton.setFixedWidth(width);
			prepButton.setActionListener(ev -> {
				setSelected(prepButton);
			});
			prepButton.getAllStyles().setMarginTop(m*2);

			if (i%cols != 0) {
				prepButton.getAllStyles().setMarginLeft(m*2);
			}
			row.add(prepButton);
			buttonMap.put(prep.getId(), prepButton);
			buttons.add(prepButton);
			buttonPos.put(prepButton, i);
			if ((i+1)%cols == 0) {
				grid.add(row);
				row = new Container(BoxLayout.x());
			}
		}
			
		if (row.getComponentCount() > 0) {
			grid.add(row);
		}

		// Picks the hint from the limits: both positive and different gives a range. A positive
		// min alone (or equal to max) gives PICK_X, with max kept only if positive, e.g. min 1 and
		// max 0 gives max null. Max alone gives PICK_UP_TO_X with min left null. Neither leaves no
		// text and no limits.
		if(preparationGroup.getMinAllowed() > 0 && preparationGroup.getMaxAllowed() > 0 && preparationGroup.getMinAllowed() != preparationGroup.getMaxAllowed()) {
			String[] params = new String[2];
			params[0] = Integer.toString(preparationGroup.getMinAllowed());
			params[1] = Integer.toString(preparationGroup.getMaxAllowed());
			required.setText("(" +StringUtils.replace(ResourceBundle.getInstance().getString("PICK_AT_LEAST_X_UP_TO_Y", params), ".", "") + ")");  
			min = preparationGroup.getMinAllowed(); 
			max = preparationGroup.getMaxAllowed();
		} else if(preparationGroup.getMinAllowed() > 0) {
			String[] params = new String[1];
			params[0] = Integer.toString(preparationGroup.getMinAllowed());
			required.setText("(" +StringUtils.replace(ResourceBundle.getInstance().getString("PICK_X", params), ".", "") + ")"); 
			min = preparationGroup.getMinAllowed(); 
			max = preparationGroup.getMaxAllowed() > 0 ? Integer.valueOf(preparationGroup.getMaxAllowed()) : null;
		} else if(preparationGroup.getMaxAllowed() > 0) {
			String[] params = new String[1];
			params[0] = Integer.toString(preparationGroup.getMaxAllowed());
			required.setText("(" +StringUtils.replace(ResourceBundle.getInstance().getString("PICK_UP_TO_X", params), ".", "") + ")"); 
			max = preparationGroup.getMaxAllowed();
		}
		SelnotoSpanButton[] a = new SelnotoSpanButton[buttonMap.size()];
		setSameSize(buttonMap.values().toArray(a));
		this.preparationGroup = preparationGroup;
	}
	
	/**
	 * Get the preparation group.
	 * 
	 * @return preparation group
	 */
	public PreparationGroup getPreparationGroup() {
		return preparationGroup;
	}
	

	/**
	 * Get the combo group.
	 * 
	 * @return combo group
	 */
	public ComboGroup getComboGroup() {
		return comboGroup;
	}

	/**
	 * Set the listener.
	 * 
	 * @param listener
	 */
	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Get the selected objects.
	 * 
	 * @return items
	 */
	public ArrayList<Mappable> getSelected() {
		// Builds a new list of the selected buttons' objects in selected-list order on each call.
		ArrayList<Mappable> selectedObjs = new ArrayList<Mappable>();
		for (SelectableButton button : selected) {
			selectedObjs.add(button.getMappable());
		}
		return selectedObjs;
	}
	
	/**
	 * Get the button for the item id.
	 * 
	 * @param itemId
	 * @return button
	 */
	public SelectableButton getButton(long itemId) {
		// Returns null for an id with no button.
		return buttonMap.get(itemId);
	}
	
	/**
	 * Get the buttons.
	 * 
	 * @return buttons
	 */
	public ArrayList<SelectableButton> getButtons() {
		// Returns the internal list itself, so changes made by callers change this group's button
		// list.
		return buttons;
	}

	/**
	 * Add to the selected list, keeping button order.
	 * 
	 * @param button
	 */
	private void addSelected(SelectableButton button) {
		// Inserts before the first selected button at or after this position, e.g. positions [1,
		// 4] plus 3 gives [1, 3, 4]. Unboxing fails with an exception for a button not built by
		// this group.
		int pos = buttonPos.get(button);
		int i = 0;
		for (; i < selected.size(); i++) {
			if (buttonPos.get(selected.get(i))>=pos) {
				break;
			}
		}
		selected.add(i, button);
	}
	
	/**
	 * Get the selected buttons.
	 * 
	 * @return selected buttons
	 */
	public ArrayList<SelectableButton> getSelectedButtons() {
		return selected;
	}

	/**
	 * Set the selected button.
	 * 
	 * @param button
	 */
	public void setSelected(SelectableButton button) {
		Mappable previous = null;
		// Toggles: an unselected button is added, and a selected one is removed.
		if (!selected.contains(button)) {
			// At the limit, the first entry (the lowest-positioned selection, not the oldest) is
			// deselected and reported as previous. With max 1, tapping B while A is chosen swaps A
			// for B.
			if (max != null && selected.size() == max) {
				previous = selected.get(0).getMappable();
				selected.get(0).setSelected(false);
				selected.remove(0);
			}
			button.setSelected(true);
			addSelected(button);
		} else {
			button.setSelected(false);
			selected.remove(button);
		}
		if (listener != null) {
			// Reports quantity 1 when the button ended up selected and 0 when it was just
			// deselected.
			listener.selectChanged(getSelected(), buttons.indexOf(button), button.getMappable(), selected.contains(button) ? 1 : 0, previous);
		}

		revalidate(); 
	}
	
	/**
	 * Select the buttons for the preparations.
	 * 
	 * @param preparationList
	 */
	public void selectPreparationList(ArrayList<Preparation> preparationList) {
		// Goes through setSelected, so each match toggles, obeys max and fires the Listener; a
		// preparation already selected is deselected by this call.
		for (Preparation preparation : preparationList) {
			SelectableButton button = buttonMap.get(preparation.getId());
			if (button != null) {
				setSelected(button);
			}
		}
	}
	
	/**
	 * Select the buttons for the selections.
	 * 
	 * @param selectionList
	 */
	public void selectSelectionList(ArrayList<Selection> selectionList) {
		for (Selection selection : selectionList) {
			// Looks up the button by the selection's item value.
			SelectableButton button = buttonMap.get(selection.getItem());
			if (button instanceof QuantitySpanButton) {
				QuantitySpanButton quantityButton = (QuantitySpanButton)button;
				// Raises a cap that is below the restored quantity by that quantity, e.g. cap 1
				// and quantity 2 gives cap 3, so the earlier choice can be restored.
				if (quantityButton.getAbsoluteMax() != null && quantityButton.getAbsoluteMax() < selection.getQuantity()) {
					quantityButton.setAbsoluteMax(quantityButton.getAbsoluteMax() + selection.getQuantity());
				}
				quantityButton.setQuantity(selection.getQuantity(), true); 
			} else if(button != null) {
				// Toggle buttons are marked directly, with no max check and no Listener call.
				button.setSelected(true); 
				addSelected(button);
			}
		}
	}

	/**
	 * Deselect the button.
	 * 
	 * @param itemId
	 */
	public void deselectItem(long itemId) {
		// An unknown id does nothing. A toggle button is dropped quietly, with no Listener call or
		// revalidate.
		SelectableButton button = buttonMap.get(itemId);
		if(button instanceof QuantitySpanButton) {
			((QuantitySpanButton)button).setQuantity(0, false);
		} else if(button != null) {
			button.setSelected(false);
			selected.remove(button);
		}
	}
	
	/**
	 * When the quantity changes.
	 * 
	 * @param button
	 * @param quantity
	 */
	private void quantityChanged(QuantitySpanButton button, int quantity) {
		// A quantity button joins the list on its first positive quantity and leaves it when the
		// quantity reaches zero. Any other change only notifies.
		if (selected.contains(button)) {
			if(quantity == 0) {
				selected.remove(button);
			}
		} else if(quantity > 0) {
			addSelected(button);
		}
		if (listener != null) {
			// Passes the new quantity through unchanged and never reports a previous object.
			listener.selectChanged(getSelected(), buttons.indexOf(button), button.getMappable(), quantity, null);
		}
	}
	
	@Override
	protected void initComponent() {
		// Relayouts once the container is initialised, so rows added in the constructor are
		// measured.
		revalidate();
	}
	
}
