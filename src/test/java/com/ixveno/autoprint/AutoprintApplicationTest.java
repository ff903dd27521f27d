/*
 * Starts the full Spring context on the mock-server setup. It then checks the build version and
 * the registration of the scheduled token refresh.
 */
package com.ixveno.autoprint;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.info.BuildProperties;
import org.springframework.scheduling.config.ScheduledTaskHolder;

class AutoprintApplicationTest extends MockServerTest {

    @Autowired
    private ScheduledTaskHolder scheduledTasks;

    @Autowired
    private BuildProperties buildProperties;

    @Test
    void contextStartsWithTheBuildVersionAndTheScheduledTokenRefresh() {
        // BuildProperties comes from the build-info metadata, so this assertion follows the
        // version set by the build.
        assertThat(buildProperties.getVersion()).isEqualTo("1.0.0");
        assertThat(scheduledTasks.getScheduledTasks())
                .anyMatch(task -> task.getTask().toString().endsWith("UserService.autoRefreshTokens"));
    }
}
