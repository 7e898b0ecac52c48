/*
 * Drives the injected Quartz scheduler. addJob registers a job together with its cron trigger.
 * Later calls find that trigger by name and group to reschedule, pause or resume it, and removeJob
 * drops the job. SneakyThrows lets SchedulerException escape unchecked.
 */
package com.bravaza.quartz;

import lombok.SneakyThrows;

import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Quartz任务管理
 */
@Component
public class QuartzManager {
    @Autowired
    private Scheduler scheduler;

    @SneakyThrows
    public void addJob(String jobName, String jobGroup, String triggerName, String triggerGroup,
                       Class<? extends Job> jobClass, String cron) {
        // Scheduling fails if a job or trigger with the same identity already exists.
        scheduler.scheduleJob(JobBuilder.newJob(jobClass).withIdentity(jobName, jobGroup).build(),
                trigger(triggerName, triggerGroup, cron));
    }

    @SneakyThrows
    public void modifyJobTime(String jobName, String jobGroup, String triggerName, String triggerGroup, String cron) {
        // The new trigger reuses the old key, so pause and start keep finding it.
        scheduler.rescheduleJob(TriggerKey.triggerKey(triggerName, triggerGroup), trigger(triggerName, triggerGroup, cron));
    }

    @SneakyThrows
    public void pause(String jobName, String jobGroup, String triggerName, String triggerGroup) {
        scheduler.pauseTrigger(TriggerKey.triggerKey(triggerName, triggerGroup));
    }

    @SneakyThrows
    public void start(String jobName, String jobGroup, String triggerName, String triggerGroup) {
        scheduler.resumeTrigger(TriggerKey.triggerKey(triggerName, triggerGroup));
    }

    @SneakyThrows
    public void removeJob(String jobName, String jobGroup, String triggerName, String triggerGroup) {
        // Deleting the job also unschedules all of its triggers.
        scheduler.deleteJob(JobKey.jobKey(jobName, jobGroup));
    }

    private Trigger trigger(String name, String group, String cron) {
        // An invalid cron string makes cronSchedule throw before the scheduler is touched.
        return TriggerBuilder.newTrigger().withIdentity(name, group)
                .withSchedule(CronScheduleBuilder.cronSchedule(cron)).build();
    }
}
