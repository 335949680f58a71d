package com.branoza.phonebreak

class Challenge {

    var stage: Stage = Stage.READY
        private set

    var deadline: Long = 0L
        private set

    private var pendingDuration: Long = 0L

    var reason: String = ""
        private set

    /**
     * 启动专注：准备期 SETTLING（10 秒）→ RUNNING（真正开始计时）。
     * 单位：分钟。
     */
    fun start(now: Long, minutes: Int) {
        // Long multiply avoids Int overflow; 25 minutes gives 1,500,000 ms.
        pendingDuration = minutes * 60_000L
        stage = Stage.SETTLING
        deadline = now + 10_000L
        reason = ""
    }

    /**
     * tick() 负责两个时间节点：
     * 1. SETTLING 到期 → 切 RUNNING，deadline 换成 now + pendingDuration
     * 2. RUNNING 到期 → SUCCESS
     */
    fun tick(now: Long) {
        if (stage == Stage.SETTLING && now >= deadline) {
            stage = Stage.RUNNING
            deadline = now + pendingDuration
        }
        // Not else-if: with a zero duration, one tick can go from SETTLING through RUNNING to
        // SUCCESS.
        if (stage == Stage.RUNNING && now >= deadline) {
            stage = Stage.SUCCESS
        }
    }

    /**
     * SETTLING 和 RUNNING 都能被打断。
     * 其他阶段调用 no-op（避免覆盖第一次失败原因）。
     */
    fun fail(message: String) {
        if (stage == Stage.RUNNING || stage == Stage.SETTLING) {
            stage = Stage.FAILED
            reason = message
        }
    }

    /**
     * 触屏即失败；不在 SETTLING 阶段触发，所以手动加 stage 检查。
     */
    fun touch() {
        if (stage == Stage.RUNNING) {
            fail("触碰了屏幕")
        }
    }

    /**
     * Deadline and pendingDuration keep their old values; start overwrites both.
     */
    fun reset() {
        stage = Stage.READY
        reason = ""
    }
}
