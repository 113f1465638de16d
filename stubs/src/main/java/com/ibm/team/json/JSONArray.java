/*
 * Stand-in for the platform's JSON array: a thin subclass over json-simple.
 */
package com.ibm.team.json;

@SuppressWarnings("serial")
public class JSONArray extends org.json.simple.JSONArray {
}
