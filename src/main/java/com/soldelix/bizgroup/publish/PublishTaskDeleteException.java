package com.soldelix.bizgroup.publish;

/**
 * 用于中断任务，不用重试。
 */
public class PublishTaskDeleteException extends java.lang.IllegalStateException {
}
