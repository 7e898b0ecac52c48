/*
 * Stores one row per scheduled job: the class Quartz runs, its cron timetable, a description and a
 * run or paused flag. The controller reads and writes these rows and mirrors each change into the
 * scheduler.
 */
package com.bravaza.quartz;

import com.bravaza.core.entity.BaseEntity;

import io.swagger.annotations.ApiModelProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.DynamicUpdate;

/**
 * Quartz定时计划任务数据模型
 *
 */
@Entity
@Table(name = "t_quartz_job")
@DynamicUpdate
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class QuartzJobModel extends BaseEntity {
	/**
	 * The fully qualified class name; the controller also uses it as both the job name and the
	 * trigger name.
	 */
	@ApiModelProperty(value = "目标类",required = true)
	private String targetClassName;

	@ApiModelProperty(value = "cron表达式",required = true)
	@Column(length = 50)
	private String cronExpression;

	/**
	 * 0 means paused and 1 means running; the controller writes exactly these two values.
	 */
	@ApiModelProperty("任务状态 0暂停 1运行 默认0")
	@Column(length = 1)
	private Integer jobStatus = 1;

	@ApiModelProperty(value = "任务描述", required = true)
	private String jobDesc;

	/**
	 * jobStatus keeps its field initializer of 1 here, so a job built this way starts out as
	 * running.
	 */
	public QuartzJobModel(String targetClassName, String cronExpression, String jobDesc) {
		this.targetClassName = targetClassName;
		this.cronExpression = cronExpression;
		this.jobDesc = jobDesc;
	}
}
