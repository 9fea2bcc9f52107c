/*
 * Describes what a selection screen shows: the main buttons, the modifier entries, seat and course
 * view flags, an optional message, and the order and item being edited. read builds buttons,
 * modifiers, order and item through the factory from nested maps. write puts back the lists only
 * when non-empty and the order and item only when set.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.Mappable;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.ArrayList;
import java.util.Map;

public class SelectionMenu extends MappableAdapter {
    /**
     * Starts empty rather than null because write calls isEmpty without a null check; after
     * setMain or setModifiers is given null, write throws NullPointerException.
     */
    protected ArrayList<Button> main = new ArrayList<Button>();
    protected ArrayList<Mappable> modifiers = new ArrayList<Mappable>();
    protected boolean seatView = false;
    /**
     * seat and course are never read or written, so they live only in memory and are lost in a map
     * round trip.
     */
    protected Integer seat = null;
    protected boolean courseView = false;
    protected Integer course = null;
    protected Order order;
    protected Item item;
    protected String message;
    
    @Override
    public void read(MappingFactory factory, Map o) throws Exception {
        super.read(factory, o);
        setSeatView(factory.getBoolean(o, "seatView"));
        setCourseView(factory.getBoolean(o, "courseView"));
        // message is only replaced when the key is present, so an absent key keeps the current
        // value.
        if (o.get("message") != null) {
            setMessage(factory.getString(o, "message"));            
        }
        if (o.get("main") != null) {
            ArrayList<Button> a = new ArrayList();
            for (Map m : (ArrayList<Map>)o.get("main")) {
                a.add(factory.create(Button.class, m));
            }
            setMain(a);
        }
        if (o.get("modifiers") != null) {
            ArrayList<Mappable> a = new ArrayList();
            for (Map m : (ArrayList<Map>)o.get("modifiers")) {
                // Each modifier is requested as the Mappable interface, so its concrete class is
                // left to the factory.
                Mappable mappable = factory.create(Mappable.class, m);
                a.add(mappable);
            }
            setModifiers(a);
        }
        if (o.get("order") != null) {
            setOrder(factory.create(Order.class, (Map)o.get("order")));
        }
        if (o.get("item") != null) {
            setItem(factory.create(Item.class, (Map)o.get("item")));
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map o = super.write(factory, forStorage);
        if (!main.isEmpty()) {
            // Buttons and modifiers go through the static Mappable.write helper, which is not
            // passed forStorage, whereas order and item below are.
            o.put("main", Mappable.write(factory, getMain()));
        }
        if (!modifiers.isEmpty()) {
            o.put("modifiers", Mappable.write(factory, getModifiers()));
        }
        factory.put(o, "seatView", isSeatView());
        factory.put(o, "courseView", isCourseView());
        // message is put even when null, while order and item are skipped when null.
        factory.put(o, "message", getMessage());
        if (order != null) {
            o.put("order", order.write(factory, forStorage));
        }
        if (item != null) {
            o.put("item", item.write(factory, forStorage));
        }
        return o;
    }
    
    public ArrayList<Button> getMain() {
        return main;
    }

    public void setMain(ArrayList<Button> main) {
        this.main = main;
    }

    public ArrayList<Mappable> getModifiers() {
        return modifiers;
    }

    public void setModifiers(ArrayList<Mappable> modifiers) {
        this.modifiers = modifiers;
    }

    public boolean isSeatView() {
        return seatView;
    }

    public void setSeatView(boolean seatView) {
        this.seatView = seatView;
    }

    public Integer getSeat() {
        return seat;
    }

    public void setSeat(Integer seat) {
        this.seat = seat;
    }

    public boolean isCourseView() {
        return courseView;
    }

    public void setCourseView(boolean courseView) {
        this.courseView = courseView;
    }

    public Integer getCourse() {
        return course;
    }

    public void setCourse(Integer course) {
        this.course = course;
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public Item getItem() {
        return item;
    }

    public void setItem(Item item) {
        this.item = item;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
