package com.af.v4.system.common.log.enums;

/**
 * Stand-in for the framework's operation log operator types.
 */
public enum OperatorType {
    SYSTEM
}
