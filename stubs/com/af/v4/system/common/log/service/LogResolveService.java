package com.af.v4.system.common.log.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the framework's operation log service: records each entry by writing it to its
 * logger.
 */
public class LogResolveService {
    private static final Logger LOGGER = LoggerFactory.getLogger(LogResolveService.class);

    public void resolveLog(String className, String methodName, String businessType, String title,
                           String operatorType, String operParams, long costTime, Throwable e) {
        String format = "操作日志 类:{} 方法:{} 业务类型:{} 标题:{} 操作类型:{} 参数:{} 耗时:{}ms";
        if (e == null) {
            LOGGER.info(format, className, methodName, businessType, title, operatorType, operParams, costTime);
        } else {
            LOGGER.error(format, className, methodName, businessType, title, operatorType, operParams, costTime, e);
        }
    }
}
