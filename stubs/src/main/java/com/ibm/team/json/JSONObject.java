/*
 * Stand-in for the platform's JSON object: a thin subclass over json-simple.
 */
package com.ibm.team.json;

import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Map;

import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

@SuppressWarnings("serial")
public class JSONObject extends org.json.simple.JSONObject {

    /**
     * The compact form, which is the only one this stand-in writes.
     */
    public String toString(boolean format) {
        return toJSONString();
    }

    /**
     * Reads one JSON value; objects and arrays come back as this package's types.
     */
    public static Object parse(Reader reader) throws IOException {
        try {
            return new JSONParser().parse(reader, new ContainerFactory() {
                public Map createObjectContainer() {
                    return new JSONObject();
                }

                public List creatArrayContainer() {
                    return new JSONArray();
                }
            });
        } catch (ParseException e) {
            throw new IOException(e.toString(), e);
        }
    }
}
