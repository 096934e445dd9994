/*
 * Writes org.json trees as two-space-indented UTF-8 JSON to an OutputStream through Android's
 * JsonWriter. writeObject and writeArray open a scope and pass each child to writeValue, which may
 * call back into them for nested containers. The public methods return this so calls can be
 * chained. Manual callers must balance begin and end calls and then call close so the buffered
 * text reaches the stream. streamJson wraps the one-shot case: build, write one object, close.
 */
package com.talsanix.support;

import android.util.JsonWriter;

import com.talsanix.client.PlacerLogger;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonStreamer
{
    JsonWriter writer;

    /**
     * Text passes through a BufferedWriter, so nothing is guaranteed to reach out until close.
     * Closing the JsonWriter also closes the writer chain and out itself.
     */
    public JsonStreamer(OutputStream out) throws UnsupportedEncodingException
    {
        OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
        BufferedWriter bufferedWriter = new BufferedWriter(writer);
        this.writer = new JsonWriter(bufferedWriter);
        this.writer.setIndent("  ");
    }

    /**
     * Any failure is printed and thrown to the caller as an IOException. If writing throws, close
     * is skipped.
     */
    public static void streamJson(OutputStream out, JSONObject json) throws IOException
    {
        JsonStreamer jsonStreamer;
        try
        {
            // The start time is used only for the elapsed-milliseconds debug log.
            long begin = System.currentTimeMillis();
            PlacerLogger.d("PlacerJsonStreamer: streamJson: start streaming");
            jsonStreamer = new JsonStreamer(out);
            jsonStreamer.writeObject(json);
            jsonStreamer.close();
            PlacerLogger.d("PlacerJsonStreamer: streamJson: finish streaming took: " + (System.currentTimeMillis() - begin));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new IOException(e);
        }
    }

    public JsonStreamer beginArray() throws IOException
    {
        writer.beginArray();
        return this;
    }

    public JsonStreamer writeValue(Object value) throws IOException, JSONException
    {
        // Containers are checked first. Java null and JSONObject.NULL both become JSON null, and
        // numbers and booleans are written natively. Anything else is written as its toString
        // text, so a Character becomes a one-character string.
        if (value instanceof JSONArray)
        {
            writeArray((JSONArray) value);
        }
        else if (value instanceof JSONObject)
        {
            writeObject((JSONObject) value);
        }
        else if ((value == null) || (value == JSONObject.NULL))
        {
            writer.nullValue();
        }
        else if (value instanceof Number)
        {
            writer.value((Number) value);
        }
        else if (value instanceof Boolean)
        {
            writer.value((Boolean) value);
        }
        else
        {
            writer.value(value.toString());
        }
        return this;
    }

    public JsonStreamer writeName(String name) throws IOException, JSONException
    {
        if (name == null)
        {
            // A null name is reported as JSONException before JsonWriter is touched.
            throw new JSONException("Names must be non-null");
        }
        writer.name(name);
        return this;
    }

    protected void writeArray(JSONArray value) throws IOException, JSONException
    {
        beginArray();

        for (int i = 0; i < value.length(); i++)
        {
            writeValue(value.get(i));
        }

        endArray();
    }


    protected void writeObject(JSONObject value) throws IOException, JSONException
    {
        beginObject();

        // Keys are written in whatever order the JSONObject's key iterator returns them.
        for (Iterator<String> i = value.keys(); i.hasNext(); )
        {
            String name = i.next();
            writeName(name).writeValue(value.get(name));
        }

        endObject();
    }

    public void close() throws IOException
    {
        writer.close();
    }

    public JsonStreamer endArray() throws IOException
    {
        writer.endArray();
        return this;
    }

    public JsonStreamer endObject()
    {
        try
        {
            // An IOException here is printed and not rethrown, which is why this method declares
            // no checked exception.
            writer.endObject();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return this;
    }

    public JsonStreamer beginObject() throws IOException
    {
        writer.beginObject();
        return this;
    }
}
