/*
 * Writes an event as its name, then a count, then each name and value as modified UTF-8 through
 * DataOutputStream. It carries those bytes in a single intent extra and reads them back in the
 * same order.
 */
package com.redbend.app;

import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in (stubs/) for the event of the device-management client library, which no registry
 * serves: a name with named text values, serialized to travel in an intent.
 */
public class Event {
    /** The action of an event's intent. */
    public static final String INTENT_ACTION = "com.redbend.app.EVENT";
    private static final String EXTRA_EVENT = "event";

    private final String name;
    private final Map<String, String> vars = new LinkedHashMap<String, String>();

    public Event(String name) {
        this.name = name;
    }

    public Event(byte[] buffer) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer));
        name = in.readUTF();
        for (int count = in.readInt(); count > 0; count--) {
            vars.put(in.readUTF(), in.readUTF());
        }
    }

    public static Event fromIntent(Intent intent) throws IOException {
        byte[] buffer = intent.getByteArrayExtra(EXTRA_EVENT);
        if (buffer == null) {
            throw new IOException("intent carries no event");
        }
        return new Event(buffer);
    }

    public String getName() {
        return name;
    }

    public Event addVar(String varName, String value) {
        vars.put(varName, value);
        return this;
    }

    public String getVar(String varName) {
        return vars.get(varName);
    }

    public byte[] toByteArray() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeUTF(name);
        out.writeInt(vars.size());
        for (Map.Entry<String, String> var : vars.entrySet()) {
            out.writeUTF(var.getKey());
            out.writeUTF(var.getValue());
        }
        return buffer.toByteArray();
    }

    public Intent createIntent() {
        try {
            return new Intent(INTENT_ACTION).putExtra(EXTRA_EVENT, toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
