/*
 * Integration tests drive the /quartz endpoints through MockMvc, then check both the stored
 * QuartzJobModel rows through HT and the live trigger state in the Quartz scheduler. Each test
 * uses its own job subclass, so trigger keys and row lookups never collide.
 */
package com.bravaza.quartz;

import static org.hamcrest.Matchers.stringContainsInOrder;
import static org.junit.jupiter.api.Assertions.*;
import static org.quartz.Trigger.TriggerState.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import com.bravaza.core.ht.HT;
import com.bravaza.core.ht.pojo.QP;

import org.junit.jupiter.api.Test;
import org.quartz.*;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.*;
import org.springframework.test.web.servlet.request.*;

@SpringBootTest
@AutoConfigureMockMvc
class QuartzManagerControllerTest {
    /**
     * Fires only at midnight on 1 January 2099, so jobs scheduled with it stay idle during the
     * tests.
     */
    static final String FAR = "0 0 0 1 1 ? 2099";
    @Autowired
    MockMvc mvc;
    @Autowired
    HT ht;
    @Autowired
    Scheduler scheduler;

    /**
     * Marks its own row's description as "ran" when it fires; being a static class, the ht it uses
     * comes through BaseJob, not from the test's field.
     */
    public static class RunJob extends BaseJob {
        @Override
        public void doTask(JobExecutionContext context) {
            QuartzJobModel job = find(ht, getClass());
            job.setJobDesc("ran");
            ht.update(job);
        }
    }

    /**
     * These empty subclasses only supply distinct class names, which key both the row and the
     * trigger.
     */
    public static class EditJob extends RunJob {}

    public static class NewJob extends RunJob {}

    public static class PauseJob extends RunJob {}

    public static class DelJob extends RunJob {}

    static QuartzJobModel find(HT ht, Class<?> job) {
        // Scans every row and returns the first whose target class matches, or null; the delete
        // and failed-save checks rely on that null.
        return ht.search(new QP("QuartzJobModel")).stream().map(QuartzJobModel.class::cast)
                .filter(m -> m.getTargetClassName().equals(job.getName())).findFirst().orElse(null);
    }

    ResultActions post(String path, String... params) throws Exception {
        MockHttpServletRequestBuilder request = MockMvcRequestBuilders.post("/quartz/" + path);
        // Params come as name, value pairs; an odd count throws on the missing value.
        for (int i = 0; i < params.length; i += 2) request.param(params[i], params[i + 1]);
        return mvc.perform(request);
    }

    String add(Class<?> job, String cron) throws Exception {
        // An empty id asks for a new row; the generated id is read back afterwards.
        post("save", "id", "", "targetClassName", job.getName(), "cronExpression", cron, "jobStatus", "0")
                .andExpect(jsonPath("$.code").value(0));
        return find(ht, job).getId();
    }

    TriggerKey key(Class<?> job) {
        return TriggerKey.triggerKey(job.getName(), "DEFAULT_TRIGGER_GROUP");
    }

    @Test
    void listOrdersByDescDescending() throws Exception {
        ht.save(new QuartzJobModel("x", FAR, "list1"));
        ht.save(new QuartzJobModel("x", FAR, "list2"));
        // The row saved second must appear first in the listing body.
        mvc.perform(get("/quartz/list")).andExpect(content().string(stringContainsInOrder("list2", "list1")));
    }

    @Test
    void addSchedulesAndRunsJob() throws Exception {
        add(RunJob.class, "* * * * * ?");
        // Although it was saved with jobStatus 0, a new job is expected to be stored as running
        // (1).
        assertEquals(1, find(ht, RunJob.class).getJobStatus());
        // Polls up to 50 times at 100 ms, about 5 s in all, for the every-second trigger to fire.
        for (int i = 0; i < 50 && find(ht, RunJob.class).getJobDesc() == null; i++) Thread.sleep(100);
        assertEquals("ran", find(ht, RunJob.class).getJobDesc());
        // Both a class that is not a job and a class that does not exist must be refused, leaving
        // no row.
        for (String target : new String[]{"java.lang.String", "no.Such"})
            post("save", "targetClassName", target).andExpect(jsonPath("$.msg").value("找不到目标执行类，启动失败"));
        assertNull(find(ht, String.class));
    }

    @Test
    void editChangesCronAndPauses() throws Exception {
        String cron = "0 0 1 1 1 ? 2099", id = add(EditJob.class, FAR);
        for (Class<?> job : new Class[]{EditJob.class, NewJob.class}) {
            // Saving the same id with NewJob changes the row's target, so its trigger moves to
            // NewJob's key, and jobStatus 0 leaves it paused.
            post("save", "id", id, "targetClassName", job.getName(), "cronExpression", cron, "jobStatus", "0");
            assertEquals(cron, ((CronTrigger) scheduler.getTrigger(key(job))).getCronExpression());
            assertEquals(PAUSED, scheduler.getTriggerState(key(job)));
            assertEquals(0, find(ht, job).getJobStatus());
        }
        // The original EditJob trigger must be gone after the target changed.
        assertEquals(NONE, scheduler.getTriggerState(key(EditJob.class)));
    }

    @Test
    void pauseAndStart() throws Exception {
        String id = add(PauseJob.class, FAR);
        post("pause", "id", id);
        assertEquals(PAUSED, scheduler.getTriggerState(key(PauseJob.class)));
        assertEquals(0, find(ht, PauseJob.class).getJobStatus());
        post("start", "id", id);
        assertEquals(NORMAL, scheduler.getTriggerState(key(PauseJob.class)));
        assertEquals(1, find(ht, PauseJob.class).getJobStatus());
    }

    @Test
    void delUnschedulesAndRemovesRow() throws Exception {
        post("del", "id", add(DelJob.class, FAR));
        assertEquals(NONE, scheduler.getTriggerState(key(DelJob.class)));
        assertNull(find(ht, DelJob.class));
    }

    @Test
    void redirectsToServedAdminPage() throws Exception {
        mvc.perform(get("/quartz")).andExpect(redirectedUrl("/quartz/admin/index.html"));
        mvc.perform(get("/quartz/bg")).andExpect(redirectedUrl("/quartz/admin/index.html"));
        mvc.perform(get("/quartz/admin/index.html")).andExpect(status().isOk())
                .andExpect(content().contentTypeCompatibleWith("text/html"));
    }
}
