/*
 * Base for stored entities: an id that is -1 until the first write, a name, description, created,
 * updated and disabled dates, a parent link, and an updated dirty flag that the setters raise only
 * on real change. read and write copy these fields to and from a map through a MappingFactory. The
 * written and deleted callbacks, raised by a serializer whose event source is this object, clear
 * the dirty flag and assign or reset the id. Serializers come from FactoryManager for a key, are
 * cached in one field until resetSerializer, and fall back to a SerializerAdapter; saved objects
 * are equal by id and unsaved ones by name.
 */
package com.selnoto.db;

import com.selnoto.ordyximpl.JsonIgnore;
import com.selnoto.ordyximpl.JsonInclude;
import com.selnoto.ordyximpl.JsonProperty;
import com.selnoto.ordyximpl.JsonTypeInfo;
import com.selnoto.ordyximpl.XmlAccessType;
import com.selnoto.ordyximpl.XmlAccessorType;
import com.selnoto.util.EventObject;

import java.util.Date;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
@XmlAccessorType(XmlAccessType.NONE)
public abstract class SerializableAdapter extends MappableAdapter implements Comparable, Serializable, DeleteListener, WriteListener {
    /**
     * -1 means not yet stored; isNew, equals, hashCode and write all test for it.
     */
    protected long id = -1;
    protected String name = null;
    protected String description = null;
    /**
     * Both dates start at construction time, and their setters ignore null, so the setters never
     * make them null.
     */
    protected Date dateCreated = new Date();
    protected Date dateUpdated = new Date();
    protected Date disabled = null;
    /**
     * Dirty flag: raised by setters on change, cleared by written and deleted.
     */
    protected boolean updated = false;
    protected Serializable parent = null;
    protected Serializable root = null;

    /**
     * Cached serializer, built lazily by getSerializer and cleared by resetSerializer.
     */
    protected Serializer serializer = null;
    
    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        // A missing id keeps the current value, which is -1 for a fresh object.
        if(map.get("id") != null) {
            id = factory.getLong(map, "id");
        }
        setName(factory.getString(map, "name"));
        setDescription(factory.getString(map, "description"));
        // The date setters ignore null from the map, so creation and update times keep their
        // current values; name, description and disabled do accept null.
        setDateCreated(factory.getDate(map, "dateCreated"));
        setDateUpdated(factory.getDate(map, "dateUpdated"));
        setDisabled(factory.getDate(map, "disabled"));
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        // Unsaved ids, null names, empty descriptions and null dates are left out of the map.
        if(getId() != -1) {
            factory.put(map, "id", getId());
        }
        if(getName() != null) {
            factory.put(map, "name", getName());
        }
        if(getDescription() != null && getDescription().isEmpty() == false) {
            factory.put(map, "description", getDescription());
        }
        if(getDateCreated() != null) {
            factory.put(map, "dateCreated", getDateCreated());
        }
        if(getDateUpdated() != null) {
            factory.put(map, "dateUpdated", getDateUpdated());
        }
        if(getDisabled() != null) {
            factory.put(map, "disabled", getDisabled());
        }
        return map;
    }
    
    @Override
    public void written(final EventObject event) {
        // Only events about this object count. For an object that is still new, the text of the
        // event data becomes the id, so data "42" gives id 42 and isNew turns false; non-numeric
        // data throws NumberFormatException.
        if(event.getSource() == this) {
            updated = false;
            if(isNew()) {
                if(event.getData() != null) {
                    id = Long.parseLong(event.getData().toString());
                }
            } 
        }
    }

    @Override
    public void deleted(EventObject event) {
        if(event.getSource() == this) {
            Date date = new Date();
            updated = false;
            // Back to -1, so the object counts as new again; both dates get the same fresh time.
            id = -1;
            dateCreated = date;
            dateUpdated = date;
        }
    }


	@JsonProperty
    public void setName(final String name) {
        // Null-aware change test, the same pattern that setDescription and setDisabled use.
        if((this.name == null && name != null) || (this.name != null && name == null) || (this.name != null && name != null && !this.name.equals(name))) {
            this.name = name;
            updated = true;
        }
    }
    
	@JsonProperty
    public void setDescription(final String description) {
        if((this.description == null && description != null) || (this.description != null && description == null) || (this.description != null && description != null && !this.description.equals(description))) {
            this.description = description;
            updated = true;
        }
    }    

	@Override
	@JsonProperty
    public void setDisabled(final Date disabled) {
        if((this.disabled == null && disabled != null) || (this.disabled != null && disabled == null) || (this.disabled != null && disabled != null && !this.disabled.equals(disabled))) {
            this.disabled = disabled;
            updated = true;
        }
    }     

	@JsonProperty
    public void setDateCreated(final Date dateCreated) {
        // Null is ignored, and an equal date leaves the dirty flag alone.
        if(dateCreated != null && (this.dateCreated == null || this.dateCreated.equals(dateCreated) == false)) {
            this.dateCreated = dateCreated;
            updated = true;
        }
    }  

    @JsonIgnore
    public void setDateUpdated(final Date dateUpdated) {
        if(dateUpdated != null && (this.dateUpdated == null || this.dateUpdated.equals(dateUpdated) == false)) {
            this.dateUpdated = dateUpdated;
            updated = true;
        }
    }   
    
	@Override
	@JsonProperty
    public Date getDisabled() {
        return disabled;
    }
    
	@Override
	@JsonProperty
    public String getName() {
        return name;
    }

	@Override
	@JsonProperty    
    public String getDescription() {
        return description;
    }
    
	@Override
	@JsonProperty    
    public Date getDateCreated() {
        return dateCreated;
    }

	@Override
	@JsonProperty    
    public Date getDateUpdated() {
        return dateUpdated;
    }    
    
	@Override
	@JsonProperty
    public long getId() {
        return id;
    }

    @JsonIgnore
    @Override
    public synchronized Serializer getSerializer() {
        return getSerializer(null);
    }

    @Override
    public synchronized Serializer getSerializer(Object key) {
        // && binds before ||, so a NonCachingSerializer key or a runtime class named
        // com.selnoto.User gets a new, uncached serializer on every call.
        if(key != null && key instanceof NonCachingSerializer || this.getClass().getName().equals("com.selnoto.User")) {
            Serializer s = null;
            Factory factory = FactoryManager.getFactory(key);
            if(factory != null) {
                s = factory.getSerializer(this);
            }
            if(s == null) {
                s = new SerializerAdapter(this);
            }
            return s;

        }
        // The factory is only asked when nothing is cached, so the key passed on later calls is
        // ignored until resetSerializer.
        if(serializer == null) {
            Factory factory = FactoryManager.getFactory(key);
            if(factory != null) {
                serializer = factory.getSerializer(this);
            }
        }
        if(serializer == null) {
            serializer = new SerializerAdapter(this);
        }
        return serializer;
    }

    @Override
    public synchronized Serializer getSerializer(Object key, Serializable parent) {
        // Unlike the one-argument form there is no class-name exception here; the parent is handed
        // to the factory, but a SerializerAdapter fallback does not receive it.
        if(key != null && key instanceof NonCachingSerializer) {
            Serializer s = null;
            Factory factory = FactoryManager.getFactory(key);
            if(factory != null) {
                s = factory.getSerializer(parent, this);
            }
            if(s == null) {
                s = new SerializerAdapter(this);
            }
            return s;

        }
        // Shares the cached field with getSerializer(Object), so whichever variant runs first
        // decides the serializer that both return.
        if(serializer == null) {
            Factory factory = FactoryManager.getFactory(key);
            if(factory != null) {
                serializer = factory.getSerializer(parent, this);
            }
        }
        if(serializer == null) {
            serializer = new SerializerAdapter(this);
        }
        return serializer;
    }

    @Override
    public void resetSerializer() {
        // The next getSerializer call asks the factory again.
        serializer = null;
    }

	@Override
    @JsonIgnore
    public boolean isNew() {
        return id == -1;
    }

	@Override
	@JsonIgnore
    public boolean isUpdated() {
        return updated;
    }
    
    @JsonIgnore
    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

	@Override
	@JsonIgnore
    public boolean isDisabled() {
        return disabled != null;
    }
    
    @Override
    public boolean equals(Object o) {

        if (this == o)
            return true;

        boolean equal = false;
        if (o != null && (this.getClass().isInstance(o) || o.getClass().isInstance(this))) {
            // When both are saved, the ids decide. Otherwise, including a saved object against an
            // unsaved one, non-null names decide, and two unsaved objects without names are equal
            // only when they are the same instance.
            if(!isNew() && !((SerializableAdapter)o).isNew()) {
                if(getId() == ((SerializableAdapter)o).getId()) {
                    equal = true;
                }
            } else if(name != null && ((SerializableAdapter)o).getName() != null) {
                if( name.equals(((SerializableAdapter)o).getName())) {
                    equal = true;
                }
            }
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // As equals matches: saved objects by id, unsaved ones by name, or by identity without one.
        return !isNew() ? Long.hashCode(id) : name != null ? name.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        // The runtime class followed by the id, which is -1 while unsaved.
        return getClass().toString() + ":" + id;
    }

	@Override
	public void release() {
            // Every call ends here unless a subclass overrides release.
            throw new RuntimeException("release() not implemented");
	}

	@Override
	public int compareTo(Object o) {
		int result = 0;
		if(!equals(o)) {
			// Orders case-insensitively by name and then by id, joined by ten spaces, so "box"
			// with id 7 sorts before "Crate" with id 2. Ties fall back to hash codes, and o must
			// be a SerializableAdapter or the cast throws.
			result = (getName() + "          " + getId()).toUpperCase().compareTo((((SerializableAdapter)o).getName() + "          " + ((SerializableAdapter)o).getId()).toUpperCase());
			if(result == 0) {
				result = hashCode() < o.hashCode() ? -1 : hashCode() == o.hashCode() ? 0 : 1;
			}
		}
		return result;
	}

    @Override
    @JsonIgnore
    public void setParent(Serializable parent) {
        // Null is ignored, so this setter cannot clear a parent; setting an equal parent leaves
        // the dirty flag alone.
        if(parent != null && (this.parent == null || this.parent.equals(parent) == false)) {
            this.parent = parent;
            updated = true;
        }
    }

    @Override
    @JsonIgnore
    public Serializable getParent() {
        return parent;
    }
}
