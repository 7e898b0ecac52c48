/*
 * Runs a scheduled task inside one transaction that rolls back on any exception. Quartz calls
 * executeInternal, which hands control to the subclass's doTask; subclasses can use the injected
 * HT for persistence.
 */
package com.bravaza.quartz;

import com.bravaza.core.ht.HT;

import javax.persistence.MappedSuperclass;
import javax.transaction.Transactional;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * 定时计划任务
 */
@MappedSuperclass
public abstract class BaseJob extends QuartzJobBean {
    @Autowired
    protected HT ht;

    /**
     * Any exception thrown by doTask, checked or not, rolls back the database work done during
     * that run.
     */
    @Override
    @Transactional(rollbackOn = Exception.class)
    protected void executeInternal(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        doTask(jobExecutionContext);
    }

    /**
     * 执行任务
     *
     * @param jobExecutionContext 任务参数
     */
    public abstract void doTask(JobExecutionContext jobExecutionContext) throws JobExecutionException;
}
