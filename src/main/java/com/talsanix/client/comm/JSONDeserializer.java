package com.talsanix.client.comm;

import org.json.JSONObject;

/**
 * BlockingRequest creates implementations through Class.newInstance, so they need an accessible
 * no-arg constructor.
 */
public interface JSONDeserializer <T> {

    // load an object of type T from json - doesnt use static meth since it will be used in generics with reflection which doesn't allow
    // this type of action with static methods...
    public T selfLoadFromJSON(JSONObject json) ;

}
