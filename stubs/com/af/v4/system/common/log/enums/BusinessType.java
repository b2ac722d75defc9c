package com.af.v4.system.common.log.enums;

/**
 * Stand-in for the framework's operation log business types.
 */
public enum BusinessType {
    LOGIC
}
