/*
 * Stand-in for the repository's JSON object: a thin subclass over json-simple.
 */
package com.ibm.team.repository.common.json;

@SuppressWarnings("serial")
public class JSONObject extends org.json.simple.JSONObject {
}
