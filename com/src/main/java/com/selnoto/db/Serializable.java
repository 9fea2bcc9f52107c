/*
 * Contract for a stored entity: id, name, description, created, updated and disabled dates, new
 * and dirty state, a parent link and serializers chosen by key. It also receives write and delete
 * callbacks and is mappable.
 */
package com.selnoto.db;

import java.util.Date;

public interface Serializable extends WriteListener, DeleteListener, Mappable {
    public void setDisabled(Date disabled);
    public Date getDisabled();
    public long getId();
    public String getName();
    public String getDescription();
    public Serializer getSerializer();
    public Serializer getSerializer(Object key);
    public Serializer getSerializer(Object key, Serializable parent);
    public void resetSerializer();
    public boolean isNew();
    public boolean isUpdated();
    public boolean isDisabled();
    public void setParent(Serializable parent);
    public Serializable getParent();
    public Date getDateCreated();
    public Date getDateUpdated();
    public void release();
}
