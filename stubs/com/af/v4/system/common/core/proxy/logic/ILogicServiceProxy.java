package com.af.v4.system.common.core.proxy.logic;

import org.json.JSONObject;

/**
 * Stand-in for the framework's business logic entry: runs the logic of the given name. The
 * application hands in its implementation as a Spring bean.
 */
public interface ILogicServiceProxy {

    Object run(String logicName, JSONObject params);
}
