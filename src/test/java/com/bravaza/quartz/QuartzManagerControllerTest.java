package com.bravaza.quartz;

import static org.junit.jupiter.api.Assertions.*;
import static org.quartz.Trigger.TriggerState.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import com.bravaza.core.ht.HT;
import com.bravaza.core.ht.pojo.QP;
import com.jayway.jsonpath.JsonPath;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.quartz.CronTrigger;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

@SpringBootTest
@AutoConfigureMockMvc
class QuartzManagerControllerTest {
    static final String FAR = "0 0 0 1 1 ? 2099";
    @Autowired
    MockMvc mvc;
    @Autowired
    HT ht;
    @Autowired
    Scheduler scheduler;

    /** 运行时经ht读写自己的任务行 */
    public static class RunJob extends BaseJob {
        @Override
        public void doTask(JobExecutionContext context) {
            QuartzJobModel job = find(ht, getClass());
            job.setJobDesc("ran");
            ht.update(job);
        }
    }

    public static class EditJob extends RunJob {}

    public static class PauseJob extends RunJob {}

    public static class DelJob extends RunJob {}

    static QuartzJobModel find(HT ht, Class<?> job) {
        return ht.search(new QP("QuartzJobModel")).stream().map(QuartzJobModel.class::cast)
                .filter(m -> m.getTargetClassName().equals(job.getName())).findFirst().orElse(null);
    }

    ResultActions post(String path, String... params) throws Exception {
        MockHttpServletRequestBuilder request = MockMvcRequestBuilders.post("/quartz/" + path);
        for (int i = 0; i < params.length; i += 2) request.param(params[i], params[i + 1]);
        return mvc.perform(request);
    }

    QuartzJobModel add(Class<?> job, String cron) throws Exception {
        post("save", "id", "", "targetClassName", job.getName(), "cronExpression", cron, "jobDesc", "d")
                .andExpect(jsonPath("$.code").value(0));
        return find(ht, job);
    }

    QuartzJobModel row(QuartzJobModel job) {
        return ht.load(QuartzJobModel.class, job.getId());
    }

    TriggerKey key(Class<?> job) {
        return TriggerKey.triggerKey(job.getName(), "DEFAULT_TRIGGER_GROUP");
    }

    @Test
    void listOrdersByDescDescending() throws Exception {
        ht.save(new QuartzJobModel("x", FAR, "list1"));
        ht.save(new QuartzJobModel("x", FAR, "list2"));
        List<String> descs = JsonPath.read(
                mvc.perform(get("/quartz/list")).andReturn().getResponse().getContentAsString(), "$.data[*].jobDesc");
        assertTrue(descs.indexOf("list2") < descs.indexOf("list1") && descs.contains("list1"));
    }

    @Test
    void addSchedulesAndRunsJob() throws Exception {
        QuartzJobModel job = add(RunJob.class, "* * * * * ?");
        assertEquals(1, job.getJobStatus());
        for (int i = 0; i < 50 && !"ran".equals(row(job).getJobDesc()); i++) Thread.sleep(100);
        assertEquals("ran", row(job).getJobDesc());
        for (String target : new String[]{"java.lang.String", "no.Such"})
            post("save", "targetClassName", target, "cronExpression", FAR, "jobDesc", "d")
                    .andExpect(jsonPath("$.msg").value("找不到目标执行类，启动失败"));
    }

    @Test
    void editChangesCronAndPauses() throws Exception {
        QuartzJobModel job = add(EditJob.class, FAR);
        post("save", "id", job.getId(), "targetClassName", job.getTargetClassName(), "cronExpression", "0 0 1 1 1 ? 2099",
                "jobDesc", "e", "jobStatus", "0");
        assertEquals("0 0 1 1 1 ? 2099", ((CronTrigger) scheduler.getTrigger(key(EditJob.class))).getCronExpression());
        assertEquals(PAUSED, scheduler.getTriggerState(key(EditJob.class)));
        assertEquals("e", row(job).getJobDesc());
        assertEquals(0, row(job).getJobStatus());
    }

    @Test
    void pauseAndStart() throws Exception {
        QuartzJobModel job = add(PauseJob.class, FAR);
        post("pause", "id", job.getId());
        assertEquals(PAUSED, scheduler.getTriggerState(key(PauseJob.class)));
        assertEquals(0, row(job).getJobStatus());
        post("start", "id", job.getId());
        assertEquals(NORMAL, scheduler.getTriggerState(key(PauseJob.class)));
        assertEquals(1, row(job).getJobStatus());
    }

    @Test
    void delUnschedulesAndRemovesRow() throws Exception {
        QuartzJobModel job = add(DelJob.class, FAR);
        post("del", "id", job.getId());
        assertNull(scheduler.getTrigger(key(DelJob.class)));
        assertNull(row(job));
    }

    @Test
    void redirectsToAdminPage() throws Exception {
        mvc.perform(get("/quartz")).andExpect(redirectedUrl("/quartz/admin/index.html"));
        mvc.perform(get("/quartz/bg")).andExpect(redirectedUrl("/quartz/admin/index.html"));
    }
}
