package app.flow

import kotlin.test.Test
import kotlin.test.assertEquals

class StartTest {
    @Test
    fun `the start offers the three tools`() {
        assertEquals(listOf("trace_value", "show_value_path", "slice"), tools(BackendRunner(null)).map { it.name })
    }
}
