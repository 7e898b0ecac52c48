/*
 * Exposes HTTP endpoints that keep QuartzJobModel rows and the Quartz schedule in step, saving
 * each row through HT and mirroring the change through QuartzManager. A job is keyed by its target
 * class name, used as both job and trigger name, in fixed default groups, so every call must pass
 * those same four values. The class-level transaction rolls back database writes when any
 * exception escapes a handler.
 */
package com.bravaza.quartz;

import cn.hutool.core.util.StrUtil;

import com.bravaza.core.ht.HT;
import com.bravaza.core.ht.pojo.QP;
import com.bravaza.core.model.R;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.Transactional;

import org.quartz.Job;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api("定时计划任务")
@RestController
@RequestMapping("quartz")
@Transactional(rollbackOn = Exception.class)
public class QuartzManagerController {
    @Autowired
    private HT ht;
    @Autowired
    private QuartzManager quartzManager;

    /**
     * Redirects to the static admin page, which JobViewConfig serves from the view_quartz folder
     * on the classpath.
     */
    @GetMapping
    public void home(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.sendRedirect(request.getContextPath() + "/quartz/admin/index.html");
    }

    @GetMapping(value = "/bg")
    public void index(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.sendRedirect(request.getContextPath() + "/quartz/admin/index.html");
    }

    @ApiOperation("定时任务列表")
    @RequestMapping(path = "list", method = {RequestMethod.POST, RequestMethod.GET})
    public R<List> list() {
        // Returns every job row, ordered descending by jobDesc and then by createTime.
        QP qp = new QP("QuartzJobModel");
        qp.desc("jobDesc");
        qp.desc("createTime");
        return R.ok(ht.search(qp));
    }

    @ApiOperation("定时任务保存")
    @PostMapping(path = "save")
    public R save(QuartzJobModel jobModel, HttpServletRequest request) throws Exception {
        // A non-blank id means an existing row is edited; a blank id means a new job is added.
        if (StrUtil.isNotBlank(jobModel.getId())) {
            //edit
            QuartzJobModel old = ht.load(QuartzJobModel.class, jobModel.getId());
            String oldName = old.getTargetClassName();
            old.setTargetClassName(jobModel.getTargetClassName());
            old.setCronExpression(jobModel.getCronExpression());
            old.setJobDesc(jobModel.getJobDesc());
            old.setJobStatus(jobModel.getJobStatus());
            ht.update(old);
            // A new class name means a new Quartz key, so the job is scheduled again under that
            // name; with the same name, only the cron expression is replaced.
            if (!oldName.equals(jobModel.getTargetClassName())) {
                // The new job is added before the old one is removed, so a missing or non-Job
                // class throws first, which leaves the old schedule in place and rolls back the
                // update.
                quartzManager.addJob(jobModel.getTargetClassName(), "DEFAULT_JOB_GROUP", jobModel.getTargetClassName(),
                        "DEFAULT_TRIGGER_GROUP", Class.forName(jobModel.getTargetClassName()).asSubclass(Job.class),
                        jobModel.getCronExpression());
                quartzManager.removeJob(oldName, "DEFAULT_JOB_GROUP", oldName, "DEFAULT_TRIGGER_GROUP");
            } else quartzManager.modifyJobTime(jobModel.getTargetClassName(), "DEFAULT_JOB_GROUP",
                    jobModel.getTargetClassName(), "DEFAULT_TRIGGER_GROUP", jobModel.getCronExpression());
            // This runs after the rescheduling above, so an edited row whose status is 0 ends up
            // paused.
            if (0 == old.getJobStatus()) quartzManager.pause(jobModel.getTargetClassName(), "DEFAULT_JOB_GROUP",
                    jobModel.getTargetClassName(), "DEFAULT_TRIGGER_GROUP");
        } else {
            //add
            jobModel.setJobStatus(1);
            try {
                // The class is loaded without being initialized, so its static code doesn't run
                // just for this check.
                Class<?> jobClass = Class.forName(jobModel.getTargetClassName(), false,
                        QuartzManagerController.class.getClassLoader());
                // A class that isn't a Quartz job is rejected before anything is saved, with the
                // same message as a missing class.
                if (!Job.class.isAssignableFrom(jobClass)) {
                    return R.fail("找不到目标执行类，启动失败");
                }
                // The row is saved first; if addJob then throws, the transaction rolls the new row
                // back.
                ht.save(jobModel);
                quartzManager.addJob(jobModel.getTargetClassName(), "DEFAULT_JOB_GROUP", jobModel.getTargetClassName(),
                        "DEFAULT_TRIGGER_GROUP", jobClass.asSubclass(Job.class),
                        jobModel.getCronExpression());
            } catch (ClassNotFoundException e) {
                return R.fail("找不到目标执行类，启动失败");
            }
        }
        return R.ok();
    }

    @ApiOperation("定时任务删除")
    @PostMapping(path = "del")
    public R del(@RequestParam @ApiParam("编号") String id) {
        QuartzJobModel jobModel = ht.load(QuartzJobModel.class, id);
        // The scheduler entry is removed before the row is deleted, both keyed by the row's class
        // name.
        quartzManager.removeJob(jobModel.getTargetClassName(), "DEFAULT_JOB_GROUP",
                jobModel.getTargetClassName(), "DEFAULT_TRIGGER_GROUP");
        ht.delete(jobModel);
        return R.ok();
    }

    @ApiOperation("暂停任务")
    @PostMapping(path = "pause")
    public R pause(@RequestParam @ApiParam("编号") String id) {
        QuartzJobModel jobModel = ht.load(QuartzJobModel.class, id);
        quartzManager.pause(jobModel.getTargetClassName(), "DEFAULT_JOB_GROUP",
                jobModel.getTargetClassName(), "DEFAULT_TRIGGER_GROUP");
        // Storing 0 is what the edit path later checks to pause the job again.
        jobModel.setJobStatus(0);
        ht.update(jobModel);
        return R.ok();
    }

    @ApiOperation("启动任务")
    @PostMapping(path = "start")
    public R start(@RequestParam @ApiParam("编号") String id) {
        QuartzJobModel jobModel = ht.load(QuartzJobModel.class, id);
        quartzManager.start(jobModel.getTargetClassName(), "DEFAULT_JOB_GROUP",
                jobModel.getTargetClassName(), "DEFAULT_TRIGGER_GROUP");
        // Stores 1 once quartzManager.start has been called for this key.
        jobModel.setJobStatus(1);
        ht.update(jobModel);
        return R.ok();
    }
}
