package com.selnoto;

import com.selnoto.db.SerializableAdapter;

public class Store extends SerializableAdapter {
    public Store() {
        super();
    }
}
