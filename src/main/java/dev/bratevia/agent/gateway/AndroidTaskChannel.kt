package dev.bratevia.agent.gateway

/**
 * The gateway's side of task delivery; every call takes the session returned by connect.
 */
interface AndroidTaskChannel {
    fun pollTasks(state: EnrollmentState, session: DeviceSession, max: Int): List<AndroidTaskOffer>

    fun acceptTask(state: EnrollmentState, session: DeviceSession, taskId: String)

    fun completeTask(state: EnrollmentState, session: DeviceSession, taskId: String, terminal: AndroidTaskTerminal)

    fun rejectTask(
        state: EnrollmentState,
        session: DeviceSession,
        taskId: String,
        code: String,
        message: String,
        retryable: Boolean,
    )
}
